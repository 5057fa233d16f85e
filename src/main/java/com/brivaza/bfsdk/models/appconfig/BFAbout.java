package com.brivaza.bfsdk.models.appconfig;

/**
 * The About screen's contact rows. Each value may be null or empty, and then its row is left out.
 */
public class BFAbout extends BFSetting {

    private String contactUrl;
    private String contactPhone;
    private String contactEmail;
    private String copyright;

    public String getContactUrl() {
        return contactUrl;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public String getCopyright() {
        return copyright;
    }
}
