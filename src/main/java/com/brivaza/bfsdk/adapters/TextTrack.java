/*
 * Represents one subtitle track, identified by a renderer index and a track group index, and
 * switches it on or off through the player's DefaultTrackSelector. getEnabled reads the player's
 * current selection, while setEnabled rewrites the selector parameters. A change therefore shows
 * in getEnabled only after the selector has applied the new parameters.
 */
package com.brivaza.bfsdk.adapters;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;

public class TextTrack {
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private int rendererId;
    private int trackGroupId;
    private Format trackInfo;

    public TextTrack(SimpleExoPlayer player, DefaultTrackSelector trackSelector, int rendererId, int trackGroupId, Format trackInfo) {
            this.player = player;
            this.trackSelector = trackSelector;
            this.rendererId = rendererId;
            this.trackGroupId = trackGroupId;
            this.trackInfo = trackInfo;
        }

    public String getDisplayName() {
        return trackInfo.label;
    }

    public String getLanguage() {
        return trackInfo.language;
    }

    /**
     * Compares the first format of the renderer's current selection by reference, so the result is
     * true only when that selection holds this exact Format object.
     */
    public boolean getEnabled() {
        TrackSelection trackSelection = player.getCurrentTrackSelections().get(rendererId);
        if (trackSelection != null && trackSelection.getFormat(0) == trackInfo ) {
            return true;
        }
        else
            return false;
    }

    /**
     * Enabling sets an override for track 0 of this track group. Disabling turns off the whole
     * renderer, which hides every text track it handles. The mapped track info must exist when
     * enabling, because getTrackGroups is called on it.
     */
    public void setEnabled(boolean enabled ) {
        MappingTrackSelector.MappedTrackInfo currentMappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

        DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.getParameters().buildUpon();

        // Clearing the renderer's overrides first keeps an override chosen earlier for another
        // group from staying in effect.
        parametersBuilder.clearSelectionOverrides(rendererId);
        if (enabled) {
            parametersBuilder
                    .setRendererDisabled(rendererId, false)
                    .setSelectionOverride(rendererId, currentMappedTrackInfo.getTrackGroups(rendererId),
                            new DefaultTrackSelector.SelectionOverride(trackGroupId, 0));
        } else {
            parametersBuilder
                    .setRendererDisabled(rendererId, true);
        }
        trackSelector.setParameters(parametersBuilder);
    }
}
