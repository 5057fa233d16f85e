/*
 * Holds, for each of seven device platforms, a pair made of an android Uri and a minimum version
 * string, each with its own getter and setter. The pairs are independent: setting one platform's
 * Uri never touches its version field or any other platform's. Nothing is computed or compared
 * here, so choosing the platform that applies and judging versions is up to the caller.
 */
package com.brivaza.bfsdk.models.appconfig;

import android.net.Uri;

import com.brivaza.bfsdk.models.general.BFModel;

public class BFDeviceOverride extends BFModel {

    /**
     * Each Uri field defaults to null, so a platform with nothing set reads as null from its
     * getter.
     */
    private Uri roku;
    /**
     * Versions are kept as plain strings. Comparing them as text orders "10" before "9", so
     * callers that need ordering must parse them first.
     */
    private String rokuMinUnlockedVersion;
    /**
     * Field names keep their mixed case, as in appleTV, and the accessors follow them exactly,
     * giving getAppleTV and getAppleTVMinUnlockedVersion.
     */
    private Uri appleTV;
    private String appleTVMinUnlockedVersion;
    private Uri androidTV;
    private String androidTVMinUnlockedVersion;
    private Uri amazonFireTV;
    private String amazonFireTVMinUnlockedVersion;
    private Uri appleMobile;
    private String appleMobileMinUnlockedVersion;
    private Uri androidMobile;
    private String androidMobileMinUnlockedVersion;
    /**
     * Adding a platform means adding both a Uri field and a version field, each with matching
     * accessors, to keep the pairing.
     */
    private Uri amazonFireMobile;
    private String amazonFireMobileMinUnlockedVersion;


    public Uri getRoku() {
        return roku;
    }

    public void setRoku(Uri roku) {
        this.roku = roku;
    }

    /**
     * Returns the stored string unchanged, or null when never set. No trimming or format check
     * happens.
     */
    public String getRokuMinUnlockedVersion() {
        return rokuMinUnlockedVersion;
    }

    public void setRokuMinUnlockedVersion(String rokuMinUnlockedVersion) {
        this.rokuMinUnlockedVersion = rokuMinUnlockedVersion;
    }

    public Uri getAppleTV() {
        return appleTV;
    }

    public void setAppleTV(Uri appleTV) {
        this.appleTV = appleTV;
    }

    public String getAppleTVMinUnlockedVersion() {
        return appleTVMinUnlockedVersion;
    }

    public void setAppleTVMinUnlockedVersion(String appleTVMinUnlockedVersion) {
        this.appleTVMinUnlockedVersion = appleTVMinUnlockedVersion;
    }

    public Uri getAndroidTV() {
        return androidTV;
    }

    public void setAndroidTV(Uri androidTV) {
        this.androidTV = androidTV;
    }

    public String getAndroidTVMinUnlockedVersion() {
        return androidTVMinUnlockedVersion;
    }

    public void setAndroidTVMinUnlockedVersion(String androidTVMinUnlockedVersion) {
        this.androidTVMinUnlockedVersion = androidTVMinUnlockedVersion;
    }

    public Uri getAmazonFireTV() {
        return amazonFireTV;
    }

    public void setAmazonFireTV(Uri amazonFireTV) {
        this.amazonFireTV = amazonFireTV;
    }

    public String getAmazonFireTVMinUnlockedVersion() {
        return amazonFireTVMinUnlockedVersion;
    }

    public void setAmazonFireTVMinUnlockedVersion(String amazonFireTVMinUnlockedVersion) {
        this.amazonFireTVMinUnlockedVersion = amazonFireTVMinUnlockedVersion;
    }

    public Uri getAppleMobile() {
        return appleMobile;
    }

    public void setAppleMobile(Uri appleMobile) {
        this.appleMobile = appleMobile;
    }

    public String getAppleMobileMinUnlockedVersion() {
        return appleMobileMinUnlockedVersion;
    }

    public void setAppleMobileMinUnlockedVersion(String appleMobileMinUnlockedVersion) {
        this.appleMobileMinUnlockedVersion = appleMobileMinUnlockedVersion;
    }

    public Uri getAndroidMobile() {
        return androidMobile;
    }

    public void setAndroidMobile(Uri androidMobile) {
        this.androidMobile = androidMobile;
    }

    public String getAndroidMobileMinUnlockedVersion() {
        return androidMobileMinUnlockedVersion;
    }

    public void setAndroidMobileMinUnlockedVersion(String androidMobileMinUnlockedVersion) {
        this.androidMobileMinUnlockedVersion = androidMobileMinUnlockedVersion;
    }

    public Uri getAmazonFireMobile() {
        return amazonFireMobile;
    }

    public void setAmazonFireMobile(Uri amazonFireMobile) {
        this.amazonFireMobile = amazonFireMobile;
    }

    public String getAmazonFireMobileMinUnlockedVersion() {
        return amazonFireMobileMinUnlockedVersion;
    }

    public void setAmazonFireMobileMinUnlockedVersion(String amazonFireMobileMinUnlockedVersion) {
        this.amazonFireMobileMinUnlockedVersion = amazonFireMobileMinUnlockedVersion;
    }
}
