package com.brivaza.bfsdk.clientapi.response;

/**
 * The code a viewer enters at the sign-in page's code address; null when absent.
 */
public class TokenUserCodeResponse extends BaseResponse {

    protected String code;

    public String getCode() {
        return code;
    }
}
