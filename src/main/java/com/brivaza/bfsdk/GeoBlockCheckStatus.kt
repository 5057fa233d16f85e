/*
 * Models each outcome of a geo-block check as one sealed type, so a `when` over it can cover every
 * case. Some variants report setup failures, some carry the broadcast with a location or block
 * message, and some carry only an optional message.
 */
package com.brivaza.bfsdk

import com.brivaza.bfsdk.adapters.Location
import com.brivaza.bfsdk.models.api.BFBroadcast

sealed class GeoBlockCheckStatus {

    object FailedToGetVMAP : GeoBlockCheckStatus()

    object FailedToGetDomain: GeoBlockCheckStatus()

    object NoVMapIP : GeoBlockCheckStatus()

    // Evaluating location & geocheck
    data class UndeterminedLocation(val blockMessage: String?): GeoBlockCheckStatus()

    data class IsNotInGeoBlockedRegion(
        val forBroadcast: BFBroadcast,
        val location: Location.Info): GeoBlockCheckStatus()

    /**
     * Unlike the other message-carrying variants, the block message here is non-null, so a blocked
     * result always has text.
     */
    data class IsInGeoBlockedRegion(
        val forBroadcast: BFBroadcast,
        val blockMessage: String
    ): GeoBlockCheckStatus()

    // Broadcast Geoblock
    object IsNotGeoBlocked: GeoBlockCheckStatus()

    // Errors
    data class DeviceDoesNotHaveRequiredFeatures(val blockMessage: String?): GeoBlockCheckStatus()

    data class DeviceDoesNotHaveRequiredPermissions(val blockMessage: String?): GeoBlockCheckStatus()

    /**
     * The payload is another nullable instance of this same Error type, so errors can nest, and a
     * null ends the chain.
     */
    data class Error(val error: GeoBlockCheckStatus.Error?) : GeoBlockCheckStatus()
}
