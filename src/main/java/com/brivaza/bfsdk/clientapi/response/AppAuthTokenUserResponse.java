/*
 * Holds a success flag and an AppAuthTokenUser on top of BaseResponse, each read and written
 * through plain accessors.
 */
package com.brivaza.bfsdk.clientapi.response;

import com.brivaza.bfsdk.models.api.AppAuthTokenUser;

public class AppAuthTokenUserResponse extends BaseResponse {
    /**
     * Defaults to false, so a response whose flag is never set reads as unsuccessful.
     */
    protected boolean success;
    protected AppAuthTokenUser user;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public AppAuthTokenUser getUser() {
        return user;
    }

    public void setUser(AppAuthTokenUser user) {
        this.user = user;
    }
}
