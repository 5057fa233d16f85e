/*
 * A closed set of broadcast access failures: a plain alert code, an alert with custom text, a
 * purchase prompt that carries the broadcast and its geo-check status, or an auth-code failure.
 * Because the class is sealed, a when expression can cover every case.
 */
package com.brivaza.bfsdk.viewmodels

import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.GeoBlockCheckStatus
import com.brivaza.bfsdk.models.api.BFBroadcast

sealed class BroadcastAccessError {

    data class PresentAlert (val code: BFAlertCode) : BroadcastAccessError()

    data class PresentAlertWithCustomMessage (val code: BFAlertCode, val message: String) : BroadcastAccessError()

    data class PresentAccessPassPurchaser(
        val broadcast: BFBroadcast,
        val geoCheckStatus: GeoBlockCheckStatus,
    ) : BroadcastAccessError()

    data class FailWithAuthCode (
        val authCode: String,
        val broadcast: BFBroadcast
    ) : BroadcastAccessError()
}
