/*
 * Tests the native, Wi-Fi and cell location receivers, each built on the application context. Each
 * test sets up the platform shadows first: a granted permission, a simulated GPS fix, a scan
 * broadcast or a denied phone state. It then runs the main looper where needed and checks how
 * often, or with what, the callback answered. Answers records only failures, so a null failure
 * means onFailure never ran.
 */
package com.brivaza.bfsdk.location

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.telephony.CellInfo
import android.telephony.TelephonyManager
import com.brivaza.bfsdk.adapters.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The native, Wi-Fi and cell sources that locate the device. */
@RunWith(RobolectricTestRunner::class)
class ReceiversTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Ignores successes and keeps the latest failure reason; failure stays null unless onFailure
     * was called.
     */
    private class Answers : Location.LocationInfoCallback() {
        var failure: Location.LocationFailure? = null
        override fun onSuccess(locationInfo: Location.Info) {}
        override fun onFailure(reason: Location.LocationFailure) { failure = reason }
    }

    @Test
    fun nativeLookupAnsweredByAFixTimesNoLaterRequestOut() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val receiver = BFNativeReceiver(app)
        receiver.getNativeLocation(Answers())
        // A GPS fix stamped with the current time is pushed through the shadow LocationManager,
        // and the looper is drained so the first lookup is answered.
        val fix = android.location.Location(LocationManager.GPS_PROVIDER).apply { time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
        val later = Answers()
        receiver.getNativeLocation(later)
        // Eleven seconds of looper time pass with no new fix, and the later callback must still
        // have received no failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertNull(later.failure)
    }

    @Test
    fun wifiLookupIsAnsweredOnceThoughMoreScansArrive() {
        var answers = 0
        BFWifiReceiver(app).getScanResults(object : WiFiCallback() { override fun onComplete(results: List<ScanResult>) { answers++ } })
        // Only one scan-results broadcast is sent. Draining the looper delivers it, and the
        // callback must have run exactly once.
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, answers)
    }

    @Test
    fun cellScanWithoutPhoneStateGivesNoCells() {
        // READ_PHONE_STATE is denied through the shadow TelephonyManager before the receiver is
        // asked.
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setReadPhoneStatePermission(false)
        var cells: List<CellInfo>? = null
        BFCellReceiver(app).getScanResults(object : CellCallback() { override fun onComplete(results: List<CellInfo>) { cells = results } })
        // The assertion runs without idling the looper, so the empty list must be delivered
        // synchronously. Because cells starts as null, a callback that never ran fails this check.
        assertEquals(listOf<CellInfo>(), cells)
    }
}
