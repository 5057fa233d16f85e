/*
 * Groups up to five optional settings entries (search, site editing, user management, notification
 * editing and about), each held in its own field with a plain getter and setter. getItems gathers
 * the entries that are set into one list of the common BFSetting type.
 */
package com.brivaza.bfsdk.models.appconfig;

import com.brivaza.bfsdk.models.general.BFModel;

import java.util.ArrayList;

public class BFSettings extends BFModel {

    private BFSearch search;
    private BFEditSites editSites;
    private BFUserManagement userManagement;
    private BFEditNotifications editNotifications;
    private BFAbout about;

    public BFSearch getSearch() {
        return search;
    }

    public void setSearch(BFSearch search) {
        this.search = search;
    }

    public BFEditSites getEditSites() {
        return editSites;
    }

    public void setEditSites(BFEditSites editSites) {
        this.editSites = editSites;
    }

    public BFUserManagement getUserManagement() {
        return userManagement;
    }

    public void setUserManagement(BFUserManagement userManagement) {
        this.userManagement = userManagement;
    }

    public BFEditNotifications getEditNotifications() {
        return editNotifications;
    }

    public void setEditNotifications(BFEditNotifications editNotifications) {
        this.editNotifications = editNotifications;
    }

    public BFAbout getAbout() {
        return about;
    }

    public void setAbout(BFAbout about) {
        this.about = about;
    }

    /**
     * Builds a new list on each call in a fixed order, skipping null fields. With only search and
     * about set it returns [search, about], and with none set it returns an empty list, not null.
     * Changing the returned list leaves the fields untouched.
     */
    public ArrayList<BFSetting> getItems() {
        ArrayList<BFSetting> settings = new ArrayList<>();
        if (search != null) {
            settings.add(search);
        }
        if (editSites != null) {
            settings.add(editSites);
        }
        if (userManagement != null) {
            settings.add(userManagement);
        }
        if (editNotifications != null) {
            settings.add(editNotifications);
        }
        if (about != null) {
            settings.add(about);
        }
        return settings;
    }
}
