package com.brivaza.bfsdk.clientapi.response;

/**
 * success reads false until the server reports the token was signed out.
 */
public class TokenUserLogOutResponse extends BaseResponse {

    protected boolean success;

    public boolean isSuccess() {
        return success;
    }
}
