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

    public void setContactUrl(String contactUrl) {
        this.contactUrl = contactUrl;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }
}
