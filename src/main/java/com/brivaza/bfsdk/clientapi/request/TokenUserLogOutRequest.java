package com.brivaza.bfsdk.clientapi.request;

import java.util.ArrayList;

/**
 * token is not optional: a null token is left out, an empty one is sent as "".
 */
public class TokenUserLogOutRequest extends BaseRequest {

    protected String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public ArrayList<String> allProperties() {
        ArrayList<String> p = super.allProperties();
        p.add("token");
        return p;
    }
}
