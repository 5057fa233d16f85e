package com.brivaza.bfsdk.clientapi.response;

import com.brivaza.bfsdk.models.api.AppAuthLimits;

/**
 * Whether the signed-in viewer may watch the broadcast, and the limits that then apply (may be
 * null). authorized reads false when absent.
 */
public class AppAuthTokenUserStatusResponse extends BaseResponse {

    protected boolean authorized;
    protected AppAuthLimits limit;

    public boolean isAuthorized() {
        return authorized;
    }

    public AppAuthLimits getLimit() {
        return limit;
    }
}
