/*
 * Defines every alert condition the SDK can report, each paired with a fixed integer code. Codes
 * are grouped by category: 1xx for API loading, 2xx for auth, 300 for the player, 4xx for view
 * models, 5xx for app config, 9xx for misc, and 10xx for geo blocking. BFAlertCodes maps each
 * constant to a title and message.
 */
package com.brivaza.bfsdk

/**
 * By default, code is appended in parentheses to the formatted message; for example, loginExpired
 * ends with "(201)".
 */
enum class BFAlertCode(val code: Int) {
    //API Issues
    failedToLoadSites(code = 100),
    failedToLoadSections(code = 101),
    failedToLoadAppConfig(code = 102),
    failedToLoadBroadcast(code = 103),
    failedToLoadBroadcastSet(code = 104),
    failedToLoadLiveLinear(code = 105),
    failedToLoadLiveLinearFromResponse(code = 106),
    /**
     * These suffixed variants share code 104's user message in BFAlertCodes.
     */
    failedToLoadBroadcastSet_Timeout(code = 107),
    failedToLoadBroadcastSet_NoMessage(code = 108),
    failedToLoadBroadcastSet_Empty(code = 109),
    failedToLoadAppAuthStatusTokenResponse(code = 110),
    failedToloadGuid(code = 111),

    //Auth Issues
    failedToLogin(code = 200),
    loginExpired(code = 201),
    userDoesNotHaveAccessToContent(code = 202),
    userCurrentlyNotLoggedIn(code = 203),
    userAccessToAccessPassHasBeenRevoked(code = 204),
    tooManyUsersOnAccount(code = 205),

    //Player issues
    noNetworkConnectionError(code = 300),

    //VM Errors
    viewModelFinished(code = 400),
    viewModelFailedToLoadData(code = 401),
    viewModelFailedToLoadSites(code = 402),
    viewModelFailedToLoadSections(code = 403),

    //AppConfig Errors
    invalidAppConfig(code = 501),
    invalidAppConfigHost(code = 502),

    //Misc Errors
    misc(code = 900),
    googlePlayServicesError(code = 901),

    //Geo Locations
    geoBlockStatusError(1001),
    geoBlockFailedToGetDomain(1002),
    geoBlockFailedToGetVMap(1003),
    geoBlockNoVmapIP(1004),
    geoBlockUndeterminedLocation(1005),
    geoBlockUnset(1006),
    geoBlockIsInGeoBlockedRegion(1007),
    geoBlockFailedGeoCoding(1008),
    geoBlockDeviceDoeNotHaveRequiredPermissions(1009),
    geoBlockDeviceDoesNotHaveRequiredFeatures(1010)
}
