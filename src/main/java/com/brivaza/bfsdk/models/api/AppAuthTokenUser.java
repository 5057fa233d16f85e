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

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
