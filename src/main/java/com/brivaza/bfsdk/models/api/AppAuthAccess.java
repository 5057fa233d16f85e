/*
 * Stores an access token and its expiry as raw text, and parses the expiry into a Date only when
 * it is read.
 */
package com.brivaza.bfsdk.models.api;

import com.brivaza.bfsdk.models.general.BFModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AppAuthAccess extends BFModel {

    private String token;
    private String expires;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Date getExpires() {
        // A new formatter is built on each call in the default time zone. The text must be
        // year-month-day, a space, then hours:minutes:seconds in 24-hour form.
        try {
            return new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH':'mm':'ss").parse(expires);
        }
        catch (Exception ex) {
            // Null or unparseable text falls back to the current time, so a missing expiry reads
            // as expiring now.
            return Calendar.getInstance().getTime();
        }
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }
}
