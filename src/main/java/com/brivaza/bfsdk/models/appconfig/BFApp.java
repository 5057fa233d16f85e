/*
 * Holds data for one app entry: a source URL as a String, title and description texts,
 * android.net.Uri values for a web link and three thumbnail sizes, and two boolean flags. Every
 * accessor stores or returns its value unchanged.
 */
package com.brivaza.bfsdk.models.appconfig;

import android.net.Uri;

import com.brivaza.bfsdk.models.general.BFModel;

public class BFApp extends BFModel {
    /**
     * srcUrl stays a String while the other links are Uri, so it is never parsed here.
     */
    private String srcUrl;
    private String title;
    private String description;
    private Uri webUrl;
    /**
     * Both flags default to false when never set.
     */
    private boolean newWindow;
    /**
     * The field is named isActive, so the accessor pair is isActive() and setActive(). The setter
     * assigns the field without this. because its parameter is named active.
     */
    private boolean isActive;
    private Uri thumbnailSmallUrl;
    private Uri thumbnailMediumUrl;
    private Uri thumbnailLargeUrl;

    public String getSrcUrl() {
        return srcUrl;
    }

    public void setSrcUrl(String srcUrl) {
        this.srcUrl = srcUrl;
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

    public Uri getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(Uri webUrl) {
        this.webUrl = webUrl;
    }

    public boolean isNewWindow() {
        return newWindow;
    }

    public void setNewWindow(boolean newWindow) {
        this.newWindow = newWindow;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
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
}
