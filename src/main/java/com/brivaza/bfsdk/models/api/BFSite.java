/*
 * Holds one site's id, texts, five image addresses and the playlistRows flag. Every value except
 * id can be replaced through its setter after the object is built. Readers get whatever was stored
 * last, with no check or default applied by the getters.
 */
package com.brivaza.bfsdk.models.api;

import android.net.Uri;

import com.brivaza.bfsdk.models.general.BFModel;

/**
 * One site as the viewer API lists it. A site extension from the app config may overwrite these
 * values after loading. Uri values are null when absent; playlistRows reads false.
 */
public class BFSite extends BFModel {

    /**
     * The only field without a setter, so an overwrite of the other values cannot change which
     * site this object stands for.
     */
    private long id;
    private String title;
    private String description;
    private Uri backgroundUrl;
    private Uri iconUrl;
    private Uri smallImage;
    private Uri mediumImage;
    private Uri largeImage;
    /**
     * Kept as a plain flag; it stays false unless parsing or setPlaylistRows sets it.
     */
    private boolean playlistRows;

    public long getId() {
        return id;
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

    public Uri getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(Uri iconUrl) {
        this.iconUrl = iconUrl;
    }

    public Uri getSmallImage() {
        return smallImage;
    }

    public void setSmallImage(Uri smallImage) {
        this.smallImage = smallImage;
    }

    public Uri getMediumImage() {
        return mediumImage;
    }

    public void setMediumImage(Uri mediumImage) {
        this.mediumImage = mediumImage;
    }

    public Uri getLargeImage() {
        return largeImage;
    }

    public void setLargeImage(Uri largeImage) {
        this.largeImage = largeImage;
    }

    public boolean isPlaylistRows() {
        return playlistRows;
    }

    public void setPlaylistRows(boolean playlistRows) {
        this.playlistRows = playlistRows;
    }
}
