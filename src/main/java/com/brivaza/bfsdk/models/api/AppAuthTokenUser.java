package com.brivaza.bfsdk.models.api;

/**
 * A signed-in viewer: the token and expiry of AppAuthAccess plus who it is. type 1 marks an app
 * reviewer.
 */
public class AppAuthTokenUser extends AppAuthAccess {

    private String name;
    private String email;
    private int type;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public int getType() {
        return type;
    }
}
