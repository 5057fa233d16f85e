/*
 * A BFSetting that adds one text value, noUsers, through a plain getter and setter.
 */
package com.brivaza.bfsdk.models.appconfig;

public class BFUserManagement extends BFSetting {

    private String noUsers;

    public String getNoUsers() {
        return noUsers;
    }

    public void setNoUsers(String noUsers) {
        this.noUsers = noUsers;
    }
}
