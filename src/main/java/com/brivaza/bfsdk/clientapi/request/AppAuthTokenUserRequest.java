/*
 * Request parameters carrying a device identifier on top of the paging and sorting fields
 * inherited from BaseRequest.
 */
package com.brivaza.bfsdk.clientapi.request;

import java.util.ArrayList;

public class AppAuthTokenUserRequest extends BaseRequest {

    protected String deviceGuid;

    public AppAuthTokenUserRequest() {
        super();
    }

    public String getDeviceGuid() {
        return deviceGuid;
    }

    public void setDeviceGuid(String deviceGuid) {
        this.deviceGuid = deviceGuid;
    }

    @Override
    public ArrayList<String> allProperties() {
        ArrayList<String> p = super.allProperties();
        // deviceGuid is not added to optionals, so an empty string is still sent; only a null
        // value is left out.
        p.add("deviceGuid");
        return p;
    }
}
