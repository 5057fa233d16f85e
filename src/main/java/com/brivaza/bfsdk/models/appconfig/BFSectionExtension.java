/*
 * Links a section, by its numeric id, to an icon Uri. Both values are stored and returned as
 * given, and the id is 0 until set.
 */
package com.brivaza.bfsdk.models.appconfig;

import android.net.Uri;

import com.brivaza.bfsdk.models.general.BFModel;

public class BFSectionExtension extends BFModel {

    private long sectionId;
    private Uri iconUrl;

    public long getSectionId() {
        return sectionId;
    }

    public void setSectionId(long sectionId) {
        this.sectionId = sectionId;
    }

    public Uri getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(Uri iconUrl) {
        this.iconUrl = iconUrl;
    }
}
