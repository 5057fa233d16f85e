/*
 * Obtains one device location from Android location services and reports it, or a failure reason,
 * to a LocationInfoCallback. getNativeLocation checks permissions and usable providers, then picks
 * the best enabled provider. A last known fix that SettingsManager does not treat as expired is
 * returned at once; otherwise a single update is requested with a 10 second timeout. The listener
 * and the timer race: whichever fires first reports to the stored callback, clears it and stops
 * the timer, so the later one reports to no one. Each successful result is also saved through
 * SettingsManager.
 */
package com.brivaza.bfsdk.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.app.ActivityCompat
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.adapters.Location.Info
import com.brivaza.bfsdk.adapters.Location.LocationFailure
import com.brivaza.bfsdk.adapters.Location.LocationInfoCallback
import com.brivaza.bfsdk.adapters.Location.Source
import com.brivaza.bfsdk.adapters.Log
import com.brivaza.bfsdk.adapters.Timer
import java.util.Date

class BFNativeReceiver(
    private val applicationContext: Context
) {
    /**
     * Only the most recent request's callback is held. A second call before the first finishes
     * replaces it, and any pending result goes to the newer callback.
     */
    private var callback: LocationInfoCallback? = null
    private var lastLocation: android.location.Location? = null
    /**
     * Milliseconds to wait for a fresh fix before failing with LocationServicesTimedOut.
     */
    private val timeOutInMiliSec = 10000
    private var locationServicesTimeOut: Timer? = null
    /**
     * Either permission is enough; see haveAnyOneOfFollowingPermissions.
     */
    private val freeLocationServicesPermissions = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    //Location Manager
    private var locationListener = BFLocationListener(this)
    private val locationManager: LocationManager?
        get() = applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    /**
     * Asks for fine accuracy with no speed, bearing or altitude needs, with cost allowed. It is
     * used both to pick the provider and for the single update request.
     */
    private val lookUpCriteria: Criteria = Criteria().apply {
        accuracy = Criteria.ACCURACY_FINE
        isSpeedRequired = false
        isBearingRequired = false
        isAltitudeRequired = false
        isCostAllowed = true
    }


    //region Native Location Services
    fun getNativeLocation(callback: LocationInfoCallback) {
        // The callback is stored first so the asynchronous listener and timer paths can report to
        // it later.
        this.callback = callback
        // Check for app permissions
        if (!permissionsGranted()) {
            callback.onFailure(LocationFailure.LocationServicesPermissionsDenied)
            return
        }
        // Check if there are any location services to use.
        if (!featureAvailable()) {
            callback.onFailure(LocationFailure.LocationServicesUnavailableOnDevice)
            return
        }

        // Each missing step, either no manager or no enabled provider that matches the criteria,
        // ends in LocationServicesUnavailableOnDevice.
        locationManager?.also { locMan ->
            locMan.getBestProvider(lookUpCriteria, true)?.let { provider ->
                Log.debug("LOCATION", "Provider: $provider: is enabled: ${locMan.isProviderEnabled(provider)}" )
                // A cached fix is used only when its time stamp is not expired. An expired fix, or
                // no fix at all, starts a live lookup whose result arrives later through the
                // listener or the timer.
                locMan.getLastKnownLocation(provider)?.let { it ->
                        if (SettingsManager.isLocationInfoExpired(it.time)
                        ){
                            Log.debug("LOCATION", "Requesting location with provider: $provider")
                            startLocationLookUp(locMan, lookUpCriteria)
                            false
                        } else {
                            Log.debug("LOCATION", "Last location fetch time: ${Date(it.time)}")
                            Log.debug("LOCATION", "Last location from provider: ${it.provider} : ${it.toString()}")
                            Info.InfoBuilder()
                                .withLatitude(it.latitude)
                                .withLongitude(it.longitude)
                                .withSource(Source.LocationServices)
                                .build().let { info ->
                                    SettingsManager.saveLastLocationForSource(applicationContext, info, false)

                                    // The cached path calls back synchronously and never starts
                                    // the timer.
                                    callback.onSuccess(info)
                                }
                            true
                        }
                    }?: kotlin.run {
                        Log.debug("LOCATION", "Requesting location with provider: $provider")
                    startLocationLookUp(locMan, lookUpCriteria)
                    true
                }
            } ?: run {
                callback.onFailure(LocationFailure.LocationServicesUnavailableOnDevice)
            }
        } ?: run {
            callback.onFailure(LocationFailure.LocationServicesUnavailableOnDevice)
        }
    }
    fun permissionsGranted(): Boolean {
        return haveAnyOneOfFollowingPermissions(
            applicationContext,
            freeLocationServicesPermissions
        )
    }
    /**
     * A manager whose providers are exactly the passive one counts as unavailable, since that
     * provider only relays fixes requested by others.
     */
    fun featureAvailable(): Boolean {
        locationManager?.let { locMan ->
            if (locMan.allProviders == listOf<String>(LocationManager.PASSIVE_PROVIDER)) { return false }
        }
        return locationManager != null
    }
    fun providersAvailable(): List<String> {
        locationManager?.also { locMan ->
            locMan.allProviders?.let { providers ->
                return providers
            }
        }
        // A one-item list holding "None" is returned when there is no manager or no provider list,
        // so callers never get null.
        return arrayListOf("None")
    }
    private fun startLocationLookUp(locationManager: LocationManager, criteria: Criteria) {
        // The timer starts before the request, so a provider that never answers still ends in a
        // timeout.
        startTimer()
        // Because of the main looper, the listener runs on the main thread.
        locationManager.requestSingleUpdate(criteria, locationListener, Looper.getMainLooper())
    }
    private fun locationReceived(location: android.location.Location) {
        lastLocation = location
        Info.InfoBuilder()
            .withLatitude(location.latitude)
            .withLongitude(location.longitude)
            .withSource(Source.LocationServices)
            .build().let { info ->
                SettingsManager.saveLastLocationForSource(applicationContext, info, false)
                // callback is null when the timeout already fired, so a late fix is still saved
                // but reported to no one.
                callback?.onSuccess(info)
            }

        // The timeout is stopped so it cannot fire on a later request.
        callback = null
        resetTimer()

    }
    /**
     * Reports the timeout and clears the callback, so a late fix from the listener cannot report
     * success afterwards.
     */
    private fun locationServicesTimedOut(){
        callback?.onFailure(LocationFailure.LocationServicesTimedOut)

        callback = null
        resetTimer()
    }

    //Permission check
    private fun haveAnyOneOfFollowingPermissions(
        context: Context,
        permissions: Array<String>
    ): Boolean {
        val approvedPermissions = ArrayList<String>()
        for (permission in permissions) {
            if (ActivityCompat.checkSelfPermission(
                    context,
                    permission
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                Log.debug("LOCATION", "Permission Granted: $permission")
                approvedPermissions.add(permission)
            } else {
                Log.debug("LOCATION", "Permission Denied: $permission")
            }
        }
        // Returns true when at least one permission is granted. For example, coarse granted and
        // fine denied still gives true.
        return approvedPermissions.isNotEmpty()
    }

    //Timer
    private fun startTimer() {
        Log.debug("LOCATION", "Starting Native services timer")
        // On its tick the timer reports the failure through locationServicesTimedOut, which
        // already resets the field, so the following resetTimer finds it null.
        locationServicesTimeOut = Timer(timeOutInMiliSec.toLong(), Timer.SINGLE_TICK, object : Timer.TimerCallback(){
            override fun onTick() {
                Log.debug("LOCATION", "Location Services timed out")
                locationServicesTimedOut()
                resetTimer()
            }
        })
    }
    private fun resetTimer() {
        locationServicesTimeOut?.stopTimer()
        locationServicesTimeOut = null
    }
    //endregion

    /**
     * Location listener that forwards received locations to the receiver.
     */
    private class BFLocationListener(private val receiver: BFNativeReceiver
    ) : LocationListener {
        /**
         * Forwards to the receiver, which reports through whatever callback it holds at that
         * moment.
         */
        override fun onLocationChanged(loc: android.location.Location) {
            Log.debug("LOCATION", "onLocationChanged")
            receiver.locationReceived(loc)
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            Log.debug("LOCATION", "onStatusChanged")
        }

        override fun onProviderEnabled(provider: String) {
            Log.debug("LOCATION", "onProviderEnabled")
        }

        override fun onProviderDisabled(provider: String) {
            Log.debug("LOCATION", "onProviderDisabled")
        }

    }

    //region Singleton getInstance
    companion object {
        @Volatile
        private var instance: BFNativeReceiver? = null

        /**
         * Double-checked locking builds one instance, and only the context from the first call is
         * kept.
         */
        fun getInstance(applicationContext: Context): BFNativeReceiver {
            instance ?: synchronized(this) {
                instance ?: BFNativeReceiver(applicationContext).also { instance = it }
            }
            return instance!!
        }
    }
    //endregion
}
