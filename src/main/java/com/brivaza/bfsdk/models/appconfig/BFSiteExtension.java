/*
 * Holds display data for one site, identified by a numeric id: a title, a description, a
 * background image, small, medium and large thumbnails, an icon, and a playlistRows flag. Every
 * member is a plain getter or setter that stores or returns the value as given, with no checks
 * between fields. siteId is 0 and playlistRows is false until set.
 */
package com.brivaza.bfsdk.models.appconfig;

import android.net.Uri;

import com.brivaza.bfsdk.models.general.BFModel;

public class BFSiteExtension extends BFModel {

    /**
     * A primitive long, so it cannot be null and starts at 0. This class alone cannot tell an id
     * that was never set apart from an id of 0.
     */
    private long siteId;
    private String title;
    private String description;
    private Uri backgroundUrl;
    private Uri thumbnailSmallUrl;
    private Uri thumbnailMediumUrl;
    private Uri thumbnailLargeUrl;
    private Uri iconUrl;
    private boolean playlistRows;

    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Uri getBackgroundUrl() {
        return backgroundUrl;
    }

    public void setBackgroundUrl(Uri backgroundUrl) {
        this.backgroundUrl = backgroundUrl;
    }

    public Uri getThumbnailSmallUrl() {
        return thumbnailSmallUrl;
    }

    public void setThumbnailSmallUrl(Uri thumbnailSmallUrl) {
        this.thumbnailSmallUrl = thumbnailSmallUrl;
    }

    public Uri getThumbnailMediumUrl() {
        return thumbnailMediumUrl;
    }

    public void setThumbnailMediumUrl(Uri thumbnailMediumUrl) {
        this.thumbnailMediumUrl = thumbnailMediumUrl;
    }

    public Uri getThumbnailLargeUrl() {
        return thumbnailLargeUrl;
    }

    public void setThumbnailLargeUrl(Uri thumbnailLargeUrl) {
        this.thumbnailLargeUrl = thumbnailLargeUrl;
    }

    public Uri getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(Uri iconUrl) {
        this.iconUrl = iconUrl;
    }

    public boolean isPlaylistRows() {
        return playlistRows;
    }

    public void setPlaylistRows(boolean playlistRows) {
        this.playlistRows = playlistRows;
    }
}
