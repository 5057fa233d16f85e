/*
 * Receives Wi-Fi scan results; BFWifiReceiver passes an empty list on timeout or failed scan.
 */
package com.brivaza.bfsdk.location

import android.net.wifi.ScanResult

abstract class WiFiCallback {
    abstract fun onComplete(results: List<ScanResult>)
}
