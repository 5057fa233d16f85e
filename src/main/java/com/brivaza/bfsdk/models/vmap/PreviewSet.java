package com.brivaza.bfsdk.models.vmap;

import com.brivaza.bfsdk.models.general.BFModel;

/**
 * This handles a set of preview URLs
 */
public class PreviewSet extends BFModel {
    //region Private variables
    /**
     * The width of each image
     */
    private final int width;

    /**
     * The height of each image
     */
    private final int height;

    /**
     * The frames per second of the video
     */
    private final double fps;

    /**
     * The meta url (template) to get images
     */
    private final String meta;
    //endregion

    //region Construction
    public PreviewSet(int width, int height, double fps, String meta) {
        // Values are stored without range checks. On unparcel, Gson fills these final fields
        // directly without running either constructor.
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.meta = meta;
    }

    public PreviewSet(String text) {
        width = 0;
        height = 0;
        fps = 0;
        meta = "";
    }
    //endregion

    //region Methods
    /**
     * This returns the width (in pixels) of the preview images
     */
    public int getWidth() {
        return width;
    }

    /**
     * This returns the height (in pixels) of the preview images
     */
    public int getHeight() {
        return height;
    }

    /**
     * This returns the frames per second of preview images
     */
    public double getFps() {
        return fps;
    }

    /**
     * This returns the meta url
     */
    public String getMeta() {
        return meta;
    }
    //endregion
}
