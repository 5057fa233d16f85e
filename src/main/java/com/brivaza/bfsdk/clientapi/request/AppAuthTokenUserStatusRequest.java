/*
 * Request parameters holding a token and a broadcast id, turned into query values by the
 * reflective toDictionary of BaseRequest.
 */
package com.brivaza.bfsdk.clientapi.request;

import java.util.ArrayList;

public class AppAuthTokenUserStatusRequest extends BaseRequest {

    protected String token;
    protected int broadcastId;
    
    public String getToken() {
        return token;
    }
    
    public void setToken(String token) {
        this.token = token;
    }

    public int getBroadcastId() {
        return broadcastId;
    }
    
    public void setBroadcastId(int broadcastId) {
        this.broadcastId = broadcastId;
    }

    @Override
    public ArrayList<String> allProperties() {
        ArrayList<String> p = super.allProperties();
        // Neither name is optional, so a broadcastId of 0 is sent as broadcast_id=0 rather than
        // dropped; a null token is still omitted.
        p.add("token");
        p.add("broadcastId");
        return p;
    }

}
