package com.brivaza.bfsdk.location

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.app.ActivityCompat
import com.brivaza.bfsdk.adapters.Log
import com.brivaza.bfsdk.adapters.Timer

/**
 * Singleton that reports nearby WiFi scan results to one pending WiFiCallback, and registers its
 * broadcast receiver as soon as it is constructed.
 */
class BFWifiReceiver(private val applicationContext: Context) {

    // Constants
    companion object {
        const val TAG = "LOCATION"

        /**
         * Volatile so a thread that skips the lock still sees a fully built instance.
         */
        @Volatile
        private var INSTANCE: BFWifiReceiver? = null

        fun getInstance(applicationContext: Context): BFWifiReceiver {
            // Double-checked locking: only the first caller's context is kept, and later contexts
            // are ignored.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: BFWifiReceiver(applicationContext).also { INSTANCE = it }
            }
        }
    }

    // Information
    private val wifiLookUpPermissions = arrayOf<String>(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_WIFI_STATE
    )


    // Objects
    private var lastCallBack: WiFiCallback? = null
    private val intentFilter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
    /**
     * Holds a reference back to this object so scan broadcasts reach resultsFetched.
     */
    private val wifiScanReceiver: BroadcastReceiver = WifiBroadcastReceiver(this)
    private var wifiScanTimeOut: Timer? = null

    // Methods
    init {
        // Register wifi on initialization
        applicationContext.registerReceiver(wifiScanReceiver, intentFilter)
    }

    // Get Wifi Manager
    private fun getWifiManager(): WifiManager? {
        // The safe cast yields null instead of throwing when there is no WiFi service;
        // featureAvailable relies on this.
        return applicationContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    }

    // API Implementation
    fun getScanResults(callback: WiFiCallback) {
        // Remember the pending callback
        lastCallBack = callback

        // Android 9+ returns the last available scan results without starting a new scan
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Get results
            val scanResults = getWifiManager()?.scanResults ?: emptyList()

            // Notify
            callback.onComplete(scanResults)

            // Remove pending call
            lastCallBack = null

            // End timer
            wifiScanTimeOut?.stopTimer()
        } else {
            // Start a timer for how long to wait with wifi scanning, in place of an earlier one
            wifiScanTimeOut?.stopTimer()
            wifiScanTimeOut = Timer(9000L, Timer.SINGLE_TICK, object : Timer.TimerCallback() {
                // Reached only if no scan broadcast stops the timer first, so the caller still
                // gets an empty list.
                override fun onTick() {
                    // Print
                    Log.debug(TAG, "WiFi lookup timed out")

                    // Complete
                    callback.onComplete(emptyList())

                    // Remove pending call
                    lastCallBack = null

                    // Stop timer
                    wifiScanTimeOut?.stopTimer()
                }
            })

            // Begin scan ( will update via system if it can occur )
            if (!getWifiManager()!!.startScan()) {
                // A refused scan sends no broadcast, so the callback completes right away with an
                // empty list.
                Log.debug(TAG, "WiFi lookup failure")

                // Notify
                callback.onComplete(ArrayList<ScanResult>())

                // Remove pending call
                lastCallBack = null

                // Stop timer
                wifiScanTimeOut?.stopTimer()
            }
        }
    }

    /**
     * Both fine location and WiFi state permissions are required.
     */
    fun permissionsGranted(): Boolean {
        return haveAllPermissions()
    }

    /**
     * True only when the system provides a WifiManager.
     */
    fun featureAvailable(): Boolean {
        return getWifiManager() != null
    }

    // Private Methods
    private fun resultsFetched() {
        // Get results
        val scanResults = getWifiManager()?.scanResults

        // Notify
        lastCallBack?.onComplete(scanResults ?: emptyList())

        // Remove pending call
        lastCallBack = null

        // Stop timer
        wifiScanTimeOut?.stopTimer()
    }

    private fun unregisterReceiver() {
        applicationContext.unregisterReceiver(wifiScanReceiver)
    }

    /**
     * Returns false at the first permission that is not granted.
     */
    private fun haveAllPermissions(): Boolean {
        wifiLookUpPermissions.forEach {
            if (ActivityCompat.checkSelfPermission(applicationContext, it) != PackageManager.PERMISSION_GRANTED)
                return false
        }
        return true
    }

    // Classes
    class WifiBroadcastReceiver(private val receiver: BFWifiReceiver) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when(intent.action) {
                // Other actions are ignored, although the filter only admits this one.
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> receiver.resultsFetched()
            }
        }
    }

}
