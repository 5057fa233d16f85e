/*
 * Wraps one SimpleExoPlayer per instance, records it in a static id-keyed registry, and turns
 * ExoPlayer callbacks into the SDK's PlayerState values and listener events. setSource can queue a
 * network-id clip ahead of the content. onMediaItemTransition then uses each item's tag to toggle
 * seeking, apply a one-time start position and turn off video for audio-only playback. A Handler
 * loop, started and stopped from onIsPlayingChanged, pushes the position to time listeners about
 * every 500 ms while playing. Ad breaks mute the player and hold the state at AdPlaying until they
 * end, and dispose stops the loop, releases the player and drops the registry entry.
 */
package com.brivaza.bfsdk.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.brivaza.bfsdk.player.BFPlayer;
import com.brivaza.bfsdk.player.BFTextTrack;
import com.brivaza.bfsdk.player.MetadataListener;
import com.brivaza.bfsdk.player.PlayStateChangeListener;
import com.brivaza.bfsdk.player.StateChangeListener;
import com.brivaza.bfsdk.player.TimeChangeListener;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor registers this object with the player for all three callback interfaces, so
 * every playback, metadata and analytics event arrives here.
 */
public class PlayerInstance implements Player.EventListener, MetadataOutput, AnalyticsListener
{
    private static final String TAG = "PlayerInstance";
    /**
     * setSource attaches these strings as MediaItem tags, and onMediaItemTransition compares them
     * against the tag's toString, so the two values must stay distinct.
     */
    private static final String KEY_SOURCE_CONTENT_TAG = "source_content";
    private static final String KEY_NETWORK_ID_TAG = "network_id";

    /**
     * The registry holds a strong reference to each instance until dispose removes it.
     */
    private static SparseArray<PlayerInstance> playerInstances = new SparseArray<>();
    /**
     * Incremented once per construction and never decremented, so an id is not reused within the
     * process even after dispose.
     */
    private static int playerInstanceId = 0;

    /**
     * Ensures the audio-only renderer change is applied at most once per instance.
     */
    private boolean videoHasBeenDisabled = false;
    /**
     * C.TIME_UNSET means no start seek. onMediaItemTransition consumes any other value once,
     * guarded by seekedToStartPosition.
     */
    private long sourceStartPositionMs = C.TIME_UNSET;
    private boolean seekedToStartPosition = false;
    private BFPlayer.MediaType mediaType = BFPlayer.MediaType.Nothing;

    private DataSource.Factory dataSourceFactory;
    private DefaultTrackSelector trackSelector;
    private SimpleExoPlayer internalPlayer;
    private PlayerState state;
    private ControlDispatcher controlDispatcher;
    private boolean audioOnly;

    /**
     * Both seek steps are 30000 ms, so fast forward and rewind move 30 seconds per call through
     * controlDispatcher.
     */
    private final long fastForwardRate = 30000;
    private final long rewindRate = 30000;
    /**
     * Every add method inserts at index 0, so each list notifies its newest listener first.
     */
    private final List<PlayStateChangeListener> playStateChangeListeners = new ArrayList<>();
    private final List<TimeChangeListener> timeChangeListeners = new ArrayList<>();
    private final List<StateChangeListener> stateChangeListeners = new ArrayList<>();
    private final List<MetadataListener> metadataListeners = new ArrayList<>();
    private final List<com.brivaza.bfsdk.player.AnalyticsListener> analyticsListeners = new ArrayList<>();

    private int id;
    private boolean seekingEnabled;
    /**
     * Captured when an ad break starts and restored when it ends.
     */
    private float preAdVolume;
    private PlayerState preAdState;

    /**
     * Handler() with no argument binds to the constructing thread's Looper. The instance must
     * therefore be built on a thread that has one, and progress ticks run on that thread.
     */
    private Handler actionHandler;
    private Runnable updateProgressAction;

    public PlayerInstance(BFPlayer player)
    {
        // Builds a chain of data source factory, media source factory and player; the track
        // selector is kept as a field so text tracks and renderers can be queried later.
        Context context = player.getContext();
        dataSourceFactory = new DefaultDataSourceFactory(context);

        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        trackSelector = new DefaultTrackSelector(context);
        internalPlayer = new SimpleExoPlayer.Builder(context).setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(trackSelector).build();

        internalPlayer.addAnalyticsListener(this);
        internalPlayer.addListener(this);
        internalPlayer.addMetadataOutput(this);

        updateProgressAction =  () -> updateProgress();
        actionHandler = new Handler();

        // Post-increment gives the first instance id 0, the next id 1, and so on.
        id = playerInstanceId++;
        playerInstances.put(id, this);

        state = PlayerState.Idle;
        seekingEnabled = true;
        // Repeat is turned off, so playback of the item list ends with STATE_ENDED after the
        // content instead of looping.
        controlDispatcher = new DefaultControlDispatcher(fastForwardRate, rewindRate);
        controlDispatcher.dispatchSetRepeatMode(internalPlayer, Player.REPEAT_MODE_OFF);
    }

    /**
     * SparseArray.get returns null for an id that was never assigned or has been disposed; a null
     * Integer throws when it is unboxed.
     */
    public static PlayerInstance getInstance(Integer id)
    {
        return playerInstances.get(id);
    }

    public int getId()
    {
        return id;
    }

    /**
     * A null or empty content URL is ignored. Otherwise playback stops, the items are replaced and
     * preparation starts with playWhenReady set, so playback begins automatically. For example,
     * ("a.m3u8", "id.mp4") queues [id.mp4, a.m3u8], while a null networkIdUrl queues only
     * [a.m3u8].
     */
    public void setSource(String contentUrl, String networkIdUrl)
    {
        if(contentUrl != null && !contentUrl.isEmpty()) {
            Log.debug(TAG, "Setting source: " + contentUrl);
            Uri videoUri = Uri.parse(contentUrl);
            // Used only for the debug log: a path of "/v/clip.mp4" logs ".mp4", and a path without
            // a dot logs nothing.
            String videoPath = videoUri.getPath();
            if (videoPath != null && videoPath.lastIndexOf(".") >= 0) {
                Log.debug(TAG, "EXTENSION: " + videoPath.substring(videoPath.lastIndexOf(".")));
            }
            internalPlayer.stop();
            List<MediaItem> mediaItems = new ArrayList<>();
            MediaItem contentMedia = MediaItem.fromUri(Uri.parse(contentUrl)).buildUpon().setTag(KEY_SOURCE_CONTENT_TAG).build();

            if (networkIdUrl != null) {
                MediaItem networkIdMedia = MediaItem.fromUri(Uri.parse(networkIdUrl)).buildUpon().setTag(KEY_NETWORK_ID_TAG).build();
                mediaItems.add(networkIdMedia);
            }

            mediaItems.add(contentMedia);
            internalPlayer.setMediaItems(mediaItems);
            internalPlayer.setPlayWhenReady(true);
            internalPlayer.prepare();
        }
    }

    public void play()
    {
        Log.debug(TAG, "Playing");
        internalPlayer.setPlayWhenReady(true);
    }

    public void pause()
    {
        Log.debug(TAG, "Pausing");
        internalPlayer.setPlayWhenReady(false);
    }

    public void stop()
    {
        Log.debug(TAG, "Stopping");
        internalPlayer.stop();
    }

    public boolean isPlaying()
    {
        return internalPlayer.isPlaying();
    }

    /**
     * Converts milliseconds to seconds, so 90500 ms becomes 90.5. While the duration is unknown,
     * ExoPlayer returns C.TIME_UNSET and the result is a very large negative number.
     */
    public float getDuration()
    {
        return (float)(internalPlayer.getDuration() / 1000.0);
    }

    /**
     * Returns raw milliseconds, unlike getDuration and getCurrentTime, which return seconds.
     */
    public long getContentDuration()
    {
        return internalPlayer.getContentDuration();
    }

    /**
     * Converts milliseconds to seconds, so 1500 ms becomes 1.5.
     */
    public float getCurrentTime()
    {
        return (float)(internalPlayer.getCurrentPosition() / 1000.0);
    }

    /**
     * Does nothing while seeking is disabled. The immediate updateProgress call reports the new
     * position without waiting for the next 500 ms tick.
     */
    public void fastForward()
    {
        if(seekingEnabled) {
            controlDispatcher.dispatchFastForward(internalPlayer);
            updateProgress();
        }
    }

    public void rewind()
    {
        if(seekingEnabled) {
            controlDispatcher.dispatchRewind(internalPlayer);
            updateProgress();
        }
    }

    /**
     * The position is in milliseconds within the current media item, so during the network-id clip
     * no seek happens because seeking is off.
     */
    public void seekTo(long position)
    {
        if(seekingEnabled) {
            controlDispatcher.dispatchSeekTo(internalPlayer, internalPlayer.getCurrentWindowIndex(), position);
            updateProgress();
        }
    }

    public void setVolume(float volume)
    {
        internalPlayer.setVolume(volume);
    }

    public float getVolume()
    {
        return internalPlayer.getVolume();
    }

    /**
     * Read only when the content item becomes current, and honoured only once per instance because
     * seekedToStartPosition is never reset; it must be set before that transition.
     */
    public void setStartTimeMs(long startTimeMs)
    {
        sourceStartPositionMs = startTimeMs;
    }

    /**
     * Position in milliseconds within the content, as reported by ExoPlayer.
     */
    public long getContentPosition()
    {
        return internalPlayer.getContentPosition();
    }

    /**
     * Walks every text-type renderer and each of its track groups, keeping only groups whose first
     * format is WebVTT. Before tracks are mapped, mappedTrackInfo is null and the list comes back
     * empty. The renderer index i and group index j are passed to TextTrack so it can select that
     * group later.
     */
    public List<BFTextTrack> getTextTracks()
    {
        List<BFTextTrack> textTracks = new ArrayList<>();
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

        int rendererCount = mappedTrackInfo != null ? mappedTrackInfo.getRendererCount() : 0;

        for(int i=0; i < rendererCount; i++) {
            if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);

                for (int j = 0; j < trackGroups.length; j++) {
                    // Only the first format of each group is examined.
                    Format format = trackGroups.get(j).getFormat(0);
                    if(format.sampleMimeType != null && format.sampleMimeType.equals(MimeTypes.TEXT_VTT)) {
                        textTracks.add(new BFTextTrack(new TextTrack(internalPlayer, trackSelector, i, j, trackGroups.get(j).getFormat(0))));
                    }
                }
            }
        }

        return textTracks;
    }

    /**
     * Duplicates are not checked, so a listener added twice is notified twice.
     */
    public void addPlayStateChangeListener(PlayStateChangeListener listener)
    {
        playStateChangeListeners.add(0, listener);
    }

    public void addTimeChangeListener(TimeChangeListener listener)
    {
        timeChangeListeners.add(0, listener);
    }

    public void addStateChangeListener(StateChangeListener listener)
    {
        stateChangeListeners.add(0, listener);
    }

    public void addMetadataListener(MetadataListener listener)
    {
        metadataListeners.add(0, listener);
    }

    public void addAnalyticsListener(com.brivaza.bfsdk.player.AnalyticsListener listener)
    {
        analyticsListeners.add(0, listener);
    }

    /**
     * Also switched automatically on every tagged item transition, so a manual setting lasts only
     * until the next one.
     */
    public void enableSeeking()
    {
        seekingEnabled = true;
    }

    public void disableSeeking()
    {
        seekingEnabled = false;
    }

    /**
     * Read only when the content item becomes current, so it must be set before that transition.
     */
    public void setAudioOnly(boolean audioOnly)
    {
        this.audioOnly = audioOnly;
    }

    /**
     * State and volume are saved only on the first call of a break, so repeated calls cannot
     * overwrite the saved volume with the muted value 0. Muting is applied on every call.
     */
    public void beginLinearAdBreak()
    {
        Log.debug(TAG, "beginLinearAdBreak... current state: " + state);
        if(state != PlayerState.AdPlaying) {
            preAdState = state;
            preAdVolume = internalPlayer.getVolume();
            setState(PlayerState.AdPlaying);
        }
        internalPlayer.setVolume(0);
    }

    /**
     * Volume is restored unconditionally; called with no earlier begin, preAdVolume still holds
     * its initial 0 and the player is muted. The saved state is restored only if the state is
     * still AdPlaying, since ExoPlayer callbacks may have moved it during the break.
     */
    public void endLinearAdBreak()
    {
        Log.debug(TAG, "endLinearAdBreak... current state: " + state);
        internalPlayer.setVolume(preAdVolume);
        if(state == PlayerState.AdPlaying) {
            setState(preAdState);
        }
    }

    public PlayerState getState()
    {
        return state;
    }

    /**
     * The pending tick is cancelled before release so updateProgress does not run against a
     * released player. After this the instance cannot be found through getInstance.
     */
    public void dispose() {
        actionHandler.removeCallbacks(updateProgressAction);
        internalPlayer.release();
        playerInstances.remove(id);
    }

    /**
     * Calls made directly on the returned player bypass the seeking guard and ad-break bookkeeping
     * kept here.
     */
    public SimpleExoPlayer _getPlayer()
    {
        return internalPlayer;
    }

    /**
     * Setting the current state again is a no-op. Otherwise state listeners receive the old and
     * new values, newest listener first.
     */
    public void setState(PlayerState state)
    {
        PlayerState oldState = this.state;

        if(state == oldState) {
            return;
        }

        this.state = state;
        for(int i = 0; i < stateChangeListeners.size(); i++) {
            stateChangeListeners.get(i).onStateChange(oldState, this.state);
        }
    }

    /**
     * Reports the position in seconds, then, while the player plays, reschedules itself every
     * 500 ms in place of any tick already pending, until removeCallbacks cancels it.
     */
    private void updateProgress()
    {
        for(TimeChangeListener listener : timeChangeListeners) {
            listener.onTimeChange((float)(internalPlayer.getCurrentPosition() / 1000.0));
        }
        actionHandler.removeCallbacks(updateProgressAction);
        if (internalPlayer.isPlaying()) {
            actionHandler.postDelayed(updateProgressAction, 500);
        }
    }

    /**
     * Maps ExoPlayer playback states onto PlayerState. READY with playWhenReady false leaves the
     * state unchanged, for example still Buffering. IDLE does not overwrite Error or Blocked, so
     * an error state stays visible once the player goes idle. These transitions can also replace
     * AdPlaying during a break.
     */
    @Override
    public void onPlaybackStateChanged(final int state) {
        boolean playWhenReady = internalPlayer.getPlayWhenReady();
        switch (state) {
            case Player.STATE_BUFFERING:
                Log.debug(TAG, "ExoPlayer state changed: BUFFERING");
                setState(PlayerState.Buffering);
                break;
            case Player.STATE_READY:
                Log.debug(TAG, "ExoPlayer state changed: READY (playWhenReady: " + playWhenReady + ")");
                if(playWhenReady) {
                    setState(PlayerState.Playing);
                }
                break;
            case Player.STATE_ENDED:
                Log.debug(TAG, "ExoPlayer state changed: ENDED");
                setState(PlayerState.Complete);
                break;
            case Player.STATE_IDLE:
                if(this.state != PlayerState.Error && this.state != PlayerState.Blocked) {
                    Log.debug(TAG, "ExoPlayer state changed: IDLE");
                    setState(PlayerState.Idle);
                }
                break;
            default:
                // ignore
                break;
        }
    }

    /**
     * Starting playback posts an immediate tick, which then reschedules itself. Stopping cancels
     * the pending tick, and play-state listeners are notified after the loop is adjusted.
     */
    public void onIsPlayingChanged(final boolean playing) {
        if(playing) {
            actionHandler.postDelayed(updateProgressAction, 0);
        } else {
            actionHandler.removeCallbacks(updateProgressAction);
        }

        for(PlayStateChangeListener listener : playStateChangeListeners) {
            listener.onPlayStateChange(playing);
        }
    }

    /**
     * Classifies failures by the text of the cause: any text containing "Response code: 403"
     * becomes Blocked, and everything else becomes Error.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.debug(TAG, "EXOPLAYER ERROR DETECTED");
        Log.debug(TAG, error.getCause().toString());

        String errorMessage = error.getCause().toString();
        if(errorMessage != null) {
            if (errorMessage.contains("Response code: 403")) {
                setState(PlayerState.Blocked);
            } else {
                setState(PlayerState.Error);
            }
        }
    }

    /**
     * Only ID3 TextInformationFrame entries are forwarded, as their value string; every other
     * entry type is ignored. Each listener receives each frame in turn.
     */
    @Override
    public void onMetadata(Metadata metadata) {
        for(int i = 0; i < metadata.length(); i++) {
            Metadata.Entry entry = metadata.get(i);
            if (entry instanceof TextInformationFrame) {
                for(int j = 0; j < metadataListeners.size(); j++) {
                    metadataListeners.get(j).onMetadata(((TextInformationFrame)entry).value);
                }
            }
        }
    }

    /**
     * Items with no tag, or a tag matching neither constant, change nothing. The network-id clip
     * turns seeking off. The content item turns seeking on, seeks once to any start position
     * within the current item, and then applies the audio-only setting.
     */
    @Override
    public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
        if(mediaItem != null && mediaItem.playbackProperties != null && mediaItem.playbackProperties.tag != null) {
            switch (mediaItem.playbackProperties.tag.toString()) {
                case KEY_NETWORK_ID_TAG:
                    disableSeeking();
                    mediaType = BFPlayer.MediaType.NetworkId;
                    Log.debug(TAG, "KEY_NETWORK_ID_TAG DETECTED");
                    break;
                case KEY_SOURCE_CONTENT_TAG:
                    enableSeeking();
                    mediaType = BFPlayer.MediaType.Content;
                    if (sourceStartPositionMs != C.TIME_UNSET &&  ! seekedToStartPosition) {
                        controlDispatcher.dispatchSeekTo(internalPlayer, internalPlayer.getCurrentWindowIndex(), sourceStartPositionMs);
                        seekedToStartPosition = true;
                    }
                    disableVideoIfAudioOnly();
                    Log.debug(TAG, "KEY_SOURCE_CONTENT_TAG DETECTED");
                    break;
            }
        }
    }

    public BFPlayer.MediaType getMediaType() {
        return mediaType;
    }

    /**
     * Acts only while audioOnly is set and the change has not yet been made, and only when
     * playWhenReady is true and tracks are mapped; otherwise the flag stays false and a later
     * transition can retry. It disables every video renderer and re-enables all others, clearing
     * each renderer's selection overrides.
     */
    private void disableVideoIfAudioOnly() {
        if (audioOnly && !videoHasBeenDisabled) {
            //Disable video renderer. We'll only play the audio.
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (internalPlayer.getPlayWhenReady() && mappedTrackInfo != null) {
                DefaultTrackSelector.ParametersBuilder builder = trackSelector.getParameters().buildUpon();
                for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                    if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                        builder.clearSelectionOverrides(i).setRendererDisabled(i, true);
                    } else {
                        builder.clearSelectionOverrides(i).setRendererDisabled(i, false);
                    }
                }
                trackSelector.setParameters(builder);
                videoHasBeenDisabled = true;
            }
        }
    }

    /**
     * SDK-level states delivered to StateChangeListener: Blocked comes from HTTP 403 errors,
     * AdPlaying from the ad-break methods, and the others from ExoPlayer playback states.
     */
    public enum PlayerState {
        Unset,
        Idle,
        Buffering,
        Playing,
        Stalled,
        Complete,
        AdPlaying,
        Error,
        Blocked
    }
}
