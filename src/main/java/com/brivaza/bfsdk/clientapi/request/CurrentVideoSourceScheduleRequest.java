package com.brivaza.bfsdk.clientapi.request;

import java.util.ArrayList;

/**
 * Asks for the current broadcast of one schedule. id is not optional, so 0 is still sent as
 * "id=0".
 */
public class CurrentVideoSourceScheduleRequest extends BaseRequest {

    protected long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public ArrayList<String> allProperties() {
        ArrayList<String> p = super.allProperties();
        p.add("id");
        return p;
    }
}
