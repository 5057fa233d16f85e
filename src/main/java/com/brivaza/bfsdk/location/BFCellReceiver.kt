/*
 * Reads the current mobile network type and operator from the TelephonyManager and hands the
 * device's visible cell info to a callback. getScanResults requires an LTE, GSM or UMTS network
 * and the fine location permission; otherwise it completes with an empty list, as it also does on
 * older API levels. Results are delivered synchronously, inside the call. One shared instance is
 * reached through getInstance.
 */
package com.brivaza.bfsdk.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import androidx.core.app.ActivityCompat

class BFCellReceiver(
    private val applicationContext: Context
) {
    private var lastCallBack: CellCallback? = null
    private val cellLookUpPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION
    )
    private val allowedNetworkTypes =
        arrayOf(TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_GSM, TelephonyManager.NETWORK_TYPE_UMTS)

        ////Telephony manager
    private val teleManager: TelephonyManager?
        get() = applicationContext.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager


    //region Cellular Network Telephony

    val networkType: Int?
        get() = try { teleManager?.networkType } catch (e: SecurityException) { null }

    val networkOperator: String?
        get() = teleManager?.networkOperator

    ////Network Operator
    val networkOperatorName: String?
        get() = teleManager?.networkOperatorName
    //endregion

    ////Cellular Scan
    fun getScanResults(callback: CellCallback) {
        // This path completes with an empty list rather than failing, so here a caller cannot tell
        // a missing permission from an unsupported network.
        if (!hasNetwork() || !haveAllPermissions) {
            callback.onComplete(emptyList())
            return
        }
        lastCallBack = callback

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            // A null cell list from the manager becomes an empty list, so this branch never passes
            // null to the callback.
            callback.onComplete(teleManager?.allCellInfo ?: emptyList())
        } else {
            callback.onComplete(ArrayList())
        }
    }
    ////Permissions
    fun permissionsGranted(): Boolean {
        return haveAllPermissions
    }

    fun featureAvailable(): Boolean {
        return teleManager != null
    }

    // Private Methods
    private fun hasNetwork(): Boolean {
        // Only LTE, GSM and UMTS count as usable. Any other type, no TelephonyManager or no
        // phone-state permission to read the type gives false.
        return teleManager?.let {
            // networkType is null when reading it throws SecurityException, and contains(null) is
            // false.
            allowedNetworkTypes.contains(networkType)
        } ?: false
    }

    /**
     * This is recomputed on every read, so permission changes at runtime are picked up. The array
     * holds only fine location, so that one grant decides the result.
     */
    private val haveAllPermissions: Boolean
        get() {
            for (permission in cellLookUpPermissions) {
                if (ActivityCompat.checkSelfPermission(
                        applicationContext,
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
            return true
        }

    ////Singleton
    companion object {
        @Volatile
        private var instance: BFCellReceiver? = null
        /**
         * Double-checked locking builds one instance. The context from the first call is kept, and
         * later arguments are ignored.
         */
        fun getInstance(applicationContext: Context): BFCellReceiver {
            instance ?: synchronized(this) {
                instance ?: BFCellReceiver(applicationContext).also { instance = it }
            }
            return instance!!
        }
    }
}
