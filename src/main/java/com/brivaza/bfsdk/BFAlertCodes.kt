/*
 * Turns a BFAlertCode into user-facing alert text: a title, a message body, and optionally the
 * numeric code in parentheses. Everything sits in a companion object, so there is no instance
 * state; only constant strings are shared. formatErrorMessage takes the body from
 * getErrorMessageFromCode and asks codeIncludesTag whether to append the code, unless the caller
 * overrides that choice. formatErrorMessageWithCustomMessage puts caller text above that result.
 * Codes with no specific entry fall back to the default title or message.
 */
package com.brivaza.bfsdk

import com.brivaza.bfsdk.BFAlertCode.*

class BFAlertCodes {

    companion object {

        /**
         * Public, unlike the other constants, and returned by getAlertTitleFrom for any code
         * without its own title.
         */
        val defaultAlertTitle = "Error"
        private val defaultAlertMessage = "There was an issue loading data. Please check your network and try again."
        /**
         * Interpolated into the live linear player message.
         */
        private val supportEmail = "help@support.example"
        private val supportPhone = "XXX-XXX-XXX"

        /**
         * All ten geoBlock codes share one title. Example: geoBlockUnset gives "Region Locked
         * broadcast", while failedToLogin falls to else and gives "Error".
         */
        fun getAlertTitleFrom(alertCode: BFAlertCode): String {
            return when (alertCode) {
                userCurrentlyNotLoggedIn -> "Not Logged in"
                loginExpired -> "Expired Login"
                tooManyUsersOnAccount -> "Too many users"
                userDoesNotHaveAccessToContent, userAccessToAccessPassHasBeenRevoked -> "Not Authorized"
                geoBlockStatusError, geoBlockFailedToGetDomain, geoBlockFailedToGetVMap, geoBlockNoVmapIP, geoBlockUndeterminedLocation, geoBlockUnset, geoBlockIsInGeoBlockedRegion, geoBlockFailedGeoCoding, geoBlockDeviceDoeNotHaveRequiredPermissions, geoBlockDeviceDoesNotHaveRequiredFeatures -> "Region Locked broadcast"
                else -> defaultAlertTitle
            }
        }

        /**
         * A null override defers to codeIncludesTag, and true or false forces the choice. Example:
         * userDoesNotHaveAccessToContent gives the bare message, while loginExpired gives "User
         * login expired. Please log out and log back in. (201)".
         */
        fun formatErrorMessage(errorCode: BFAlertCode, includeTagOverride: Boolean? = null): String {
            val codeIncludesTag = codeIncludesTag(errorCode)
            val shouldIncludeTag = includeTagOverride ?: codeIncludesTag
            return if (shouldIncludeTag) "${getErrorMessageFromCode(errorCode)} (${errorCode.code})" else getErrorMessageFromCode(errorCode)
        }

        /**
         * Always uses the code's own tag rule with no override. Example: custom text "Retry" with
         * failedToLoadBroadcastSet_Timeout gives "Retry \n----\nThere was an issue loading some
         * broadcasts. Please refresh and try again. (107)".
         */
        fun formatErrorMessageWithCustomMessage(errorCode: BFAlertCode, customMessage: String): String {
            val formattedStandardErrorMessage = formatErrorMessage(errorCode)
            return "$customMessage \n----\n$formattedStandardErrorMessage"
        }

        /**
         * Codes not listed here, such as failedToLoadSites, the viewModel codes, invalidAppConfig
         * and misc, get defaultAlertMessage.
         */
        private fun getErrorMessageFromCode(errorCode: BFAlertCode): String {
            return when (errorCode) {
                userCurrentlyNotLoggedIn -> "You have not logged in yet. Please go to the Login menu to login."
                tooManyUsersOnAccount -> "There are too many users viewing this account. Close some players before trying to open a new one."
                failedToLogin -> "There was an issue logging you in. Please check your network connection and try again"
                loginExpired -> "User login expired. Please log out and log back in."
                userDoesNotHaveAccessToContent -> "Sorry, your account does not have access to this content"
                userAccessToAccessPassHasBeenRevoked -> "Sorry, your account no longer has access to this content. You can go to Restore Purchases in the menu to get an accurate list of purchased Access Passes"
                failedToLoadBroadcastSet, failedToLoadBroadcastSet_Timeout, failedToLoadBroadcastSet_NoMessage, failedToLoadBroadcastSet_Empty -> "There was an issue loading some broadcasts. Please refresh and try again."
                googlePlayServicesError -> "To be able to edit your notification preferences, you will need to download Google Play Services."
                noNetworkConnectionError -> "You may not be connected to the internet. Please check you connection and try again."
                // supportEmail is substituted each time this branch runs.
                failedToLoadLiveLinear, failedToLoadLiveLinearFromResponse -> "There was an issue loading the Live Linear Player. Please contact $supportEmail for support."
                // These four codes share one message; geoBlockUndeterminedLocation below repeats
                // it and adds troubleshooting steps.
                geoBlockStatusError, geoBlockFailedToGetDomain, geoBlockFailedToGetVMap, geoBlockNoVmapIP -> "This broadcast is blocked in some regions. Unfortunately we could not accurately determine your location to verify your region is not blocked"
                geoBlockUndeterminedLocation -> "This broadcast is blocked in some regions. Unfortunately we could not accurately determine your location to verify your region is not blocked. Please check to make sure your device is not in Airplane mode, wifi is turned on and you have given this app permission to use location services and please try again."
                geoBlockUnset -> "This Broadcast might be region locked"
                geoBlockIsInGeoBlockedRegion -> "This broadcast is not available to view in your region"
                geoBlockDeviceDoeNotHaveRequiredPermissions -> "This broadcast is region locked. Because this app does not have the required permissions to get your location you do not have access to this content. Please change your location settings."
                geoBlockDeviceDoesNotHaveRequiredFeatures -> "This broadcast is region locked. Unfortunately your device does not have the required features to accurately get your location. Because of this you will not have access to this content."
                else -> defaultAlertMessage
            }
        }

        /**
         * Only these three codes omit the number. Every other code shows it, including codes that
         * fall back to the default message.
         */
        private fun codeIncludesTag(errorCode: BFAlertCode): Boolean {
            return when (errorCode) {
                userDoesNotHaveAccessToContent, userAccessToAccessPassHasBeenRevoked, userCurrentlyNotLoggedIn -> false
                else -> true
            }
        }
    }
}
