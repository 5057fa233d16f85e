package com.brivaza.bfsdk.models.appconfig;

import com.brivaza.bfsdk.models.general.BFModel;

/**
 * One settings entry of the menu; subclasses tell which screen it opens. title and description
 * (shown on the info screen beside it) are null when unset.
 */
public class BFSetting extends BFModel {

    private String title;
    private String description;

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
}
