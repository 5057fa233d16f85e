/*
 * Decides whether a broadcast may be played where the device is, and returns a GeoBlockCheckStatus
 * instead of throwing. getBroadcastGeoBlockedStatus drives the flow: it fetches the VMAP and
 * checks device features and permissions. It then gets a location through getDeviceLocation,
 * geocodes it when the VMAP asks for paid geocoding, and posts the result to the server through
 * geoCheck. Each callback-based Location or HTTPClient call is wrapped in suspendCoroutine and
 * resumed from its callbacks. The tried* flags live on the instance: the attempt methods set them,
 * getDeviceLocation reads them, and every top-level call resets them.
 */
package com.brivaza.bfsdk

import android.content.Context
import com.brivaza.bfsdk.adapters.HTTPClient
import com.brivaza.bfsdk.adapters.Location
import com.brivaza.bfsdk.adapters.Log
import com.brivaza.bfsdk.adapters.XML
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.models.vmap.VMAP
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Helper for geo check on a broadcast
 */
class BroadcastGeoBlockChecker(context: Context, domain: String) {


    /**
     * Used to build each HTTPClient and passed into every Location call.
     */
    private val context:Context
    private val domain:String


    init {
        this.context = context
        this.domain = domain
    }

    /**
     * Guards the triangulation branch of getDeviceLocation. It is set by getDeviceLocation, by
     * both triangulation callbacks and by a successful IP lookup.
     */
    private var triedPaidGeoLocation = false
    /**
     * Guards the IP lookup branch. Only getDeviceLocation sets it, after the lookup returns.
     */
    private var triedIPGeoLocation = false
    /**
     * Guards the location services branch. It is set in both callbacks of locationServicesLocation
     * and again by the caller.
     */
    private var triedFreeGeoLocation = false
    /**
     * Set to true only in geoCode's success callback, and cleared when geoCode starts.
     */
    private var wasGeoCoded = false
    private var usedCache = false //no caching setup


    /**
     * Every failure along the way, including a thrown exception caught by runCatching, maps to a
     * status. On the no-features, no-permissions and no-location paths, a forced-fail geoCheck is
     * still sent so that the server's block message can be shown.
     */
    suspend fun getBroadcastGeoBlockedStatus(broadcast:BFBroadcast) : GeoBlockCheckStatus {

        // Clears the attempt flags so triangulation, location services and IP lookup can be tried
        // again for this broadcast.
        triedPaidGeoLocation = false
        triedIPGeoLocation = false
        triedFreeGeoLocation = false
        wasGeoCoded = false
        usedCache = false

        // Broadcasts without region blocking return here, before any network or location work.
        if (!broadcast.isRegionBlocking) return GeoBlockCheckStatus.IsNotGeoBlocked

        Log.debug("LOCATION", "Requesting VMAP")

        // An HTTP error, an XML parse failure and a thrown exception all become null here, so each
        // gives FailedToGetVMAP.
        val vmap = runCatching { getVMap(broadcast.vmapUrl) }.getOrNull() ?: return GeoBlockCheckStatus.FailedToGetVMAP

        Log.debug("LOCATION", "VMAP Request Good")

        if (!deviceHasRequiredFeatures(vmap)){

            // A null location makes geoCheck send the force-fail body. A thrown exception gives
            // the status a null message instead of the server's.
            val geoCheck = runCatching { geoCheck(broadcast, null) }
                .getOrElse { return GeoBlockCheckStatus.DeviceDoesNotHaveRequiredFeatures(null) }

            return GeoBlockCheckStatus.DeviceDoesNotHaveRequiredFeatures(geoCheck.blockMessage)
        }

        if (!deviceHasRequiredPermissions(vmap)) {

            val geoCheck = runCatching { geoCheck(broadcast, null) }
                .getOrElse { return GeoBlockCheckStatus.DeviceDoesNotHaveRequiredPermissions(null) }

            return GeoBlockCheckStatus.DeviceDoesNotHaveRequiredPermissions(geoCheck.blockMessage)

        }

        Log.debug("LOCATION", "Requesting Device Location")

        val location = runCatching { getDeviceLocation(vmap) }.getOrNull()

        if (location == null) {

            // If even the forced check throws, the generic in-region alert text is used instead of
            // a null message.
            val geoCheck = runCatching { geoCheck(broadcast, null) }.getOrNull()

            if (geoCheck == null){
                return GeoBlockCheckStatus.UndeterminedLocation(
                    BFAlertCodes.formatErrorMessage(BFAlertCode.geoBlockIsInGeoBlockedRegion)
                )
            }

            return GeoBlockCheckStatus.UndeterminedLocation(geoCheck.blockMessage)

        }

        Log.debug("LOCATION", "Device Location Request Good")
        Log.debug("LOCATION", "Requesting Geo Code if needed")

        // Runs in every case, but returns null when paid geocoding is off. Its result is only used
        // in the paid branch below.
        val geoCoded = runCatching { geoCode(vmap, location) }.getOrNull()

        var finalLocation: Location.Info? = null

        // With paid geocoding, a failed geocode leaves finalLocation null, which gives
        // UndeterminedLocation(null) even though a raw device location was found.
        if (vmap.usePaidGeoCoding()){

            finalLocation = geoCoded

        } else {
            finalLocation = location
        }

        if (finalLocation == null) {

            return GeoBlockCheckStatus.UndeterminedLocation(null)
        }

        Log.debug("LOCATION", "Requesting Geo Check")

        // geoCheck turns HTTP errors, non-OK statuses and parse errors into a blocked result with
        // a local message rather than null. Those cases reach IsInGeoBlockedRegion; null here
        // comes only from a thrown exception.
        val geoCheckNonForced = runCatching { geoCheck(broadcast, finalLocation) }.getOrNull()

        if (geoCheckNonForced == null) return GeoBlockCheckStatus.UndeterminedLocation(null)

        if (!geoCheckNonForced.isGeoBlocked){
            return GeoBlockCheckStatus.IsNotInGeoBlockedRegion(broadcast, finalLocation)
        } else {
            var blockMessage = geoCheckNonForced.blockMessage
            // The server may report a block without a message, so the standard alert text fills
            // in.
            if (blockMessage == null){
                blockMessage = BFAlertCodes.formatErrorMessage(BFAlertCode.geoBlockIsInGeoBlockedRegion)
            }

            return GeoBlockCheckStatus.IsInGeoBlockedRegion(broadcast, blockMessage)
        }

    }

    internal suspend fun geoCheck(broadcast:BFBroadcast, location:Location.Info?) : GeoCheck{
        return suspendCoroutine { continuation ->

            val client = HTTPClient(context)
            val request = HTTPClient.Request("https://"+domain+"/api/broadcast/auth/"+broadcast.id)
            request.setMethod(HTTPClient.RequestMethod.POST)

            val gson = GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create()

            if (location == null) {
                request.setBody(gson.toJson(ForceFailGeoCheckRequest(forceFail = "ForceFailGeoCheck")))
            } else {
                val jsonBody = gson.toJson(location)
                Log.debug("LOCATION", "Using Location for Broadcast ID ${broadcast.id}: $jsonBody");
                request.setBody(jsonBody)
            }

            client.send(request, object : HTTPClient.Callback() {
                override fun onSuccess(response: HTTPClient.Response) {
                    try {
                        if (response.status != HTTPClient.StatusCode.OK) {
                            continuation.resume(GeoCheck(true, "Failed Geo check status"))
                            return
                        }

                        // Parsed with a default Gson, without the underscore naming policy used
                        // for the request body.
                        val result = GsonBuilder().create().fromJson<GeoCheckResponse>(response.body, object : TypeToken<GeoCheckResponse>() {}.type)
                        // Only a geoBlocked value of exactly 1 counts as blocked; 0 or any other
                        // number is treated as not blocked.
                        val geoCheck = GeoCheck(result.geoBlocked == 1, result.blockMessage)
                        continuation.resume(geoCheck)
                    } catch (e:Exception) {
                        continuation.resume(GeoCheck(true, "Failed parsing region lock status"))
                    }
                }

                override fun onError(error: HTTPClient.Error) {
                    continuation.resume(GeoCheck(true, "Failed getting region lock status"))

                }
            })
        }
    }

    /**
     * Sends the raw location and the VMAP's googleMapsApiKey to Location.usePaidCoding. It resumes
     * with the coded location on success and with null on failure or when the VMAP disallows paid
     * geocoding.
     */
    internal suspend fun geoCode(vmap:VMAP, uncodedLocation:Location.Info): Location.Info? {
        return suspendCoroutine<Location.Info?> { continuation ->

            this.wasGeoCoded = false

            val callback = object : Location.LocationInfoCallback() {
                override fun onSuccess(locationInfo: Location.Info) {
                    Log.debug("LOCATION", "Geo coding successful!")
                    wasGeoCoded = true
                    continuation.resume(locationInfo)
                }

                override fun onFailure(reason: Location.LocationFailure) {
                    Log.debug("LOCATION", "Geo coding failed!")
                    continuation.resume(null)
                }
            }

            if (vmap.usePaidGeoCoding()) {
                Log.debug("LOCATION", "Attempting Geo Code")
                Location.usePaidCoding(context, uncodedLocation, vmap.googleMapsApiKey, callback)
            } else {
                Log.debug("LOCATION", "VMAP does not allow for geoCoding")
                continuation.resume(null)
            }

        }
    }

    /**
     * Tries one source per call in the order triangulation, location services, IP lookup, and
     * recurses after a failed attempt. For example, with triangulation supported and untrusted
     * location allowed, a null triangulation sets triedPaidGeoLocation and recurses. The next call
     * then picks location services, and a failure there recurses again to IP lookup. A failed IP
     * lookup does not recurse and returns null.
     */
    internal suspend fun getDeviceLocation(vmap:VMAP): Location.Info? {

            // These are recomputed on each recursive call, so flags set by the previous attempt
            // exclude that source.
            val useTriangulation = !triedPaidGeoLocation && vmap.usePaidGeoLocation() && Location.supportsTriangulation()
            val useLocationServices = !triedFreeGeoLocation && vmap.allowUntrustedGeoLocation()
            val useIpLookUp = !triedIPGeoLocation && vmap.usePaidGeoLocation() && vmap.allowIpLookup()

            var location : Location.Info? = null

            // A VMAP without an IP address gives null before any source is tried.
            if (vmap.ipAddres == null) {
                return null
            }

            if (useTriangulation) {

                Log.debug("LOCATION", "Attempting to useTriangulation")

                location = runCatching { triangulateLocation(vmap) }.getOrNull()
                triedPaidGeoLocation = true

                // retry -- if allowed -- recursively
                if (location == null) {
                    Log.debug("LOCATION", "Triangulation returned with no location")
                    // Terminates because triedPaidGeoLocation is already true, so the recursive
                    // call skips this branch. The recursion is at most three calls deep.
                    return getDeviceLocation(vmap)
                }

            } else if (useLocationServices) {

                Log.debug("LOCATION", "Attempting to useLocationServices")

                location = runCatching { locationServicesLocation() }.getOrNull()

                triedFreeGeoLocation = true

                if (location == null) {
                    Log.debug("LOCATION", "LocationServices returned with no location")
                    return getDeviceLocation(vmap)
                }

            } else if (useIpLookUp) {
                Log.debug("LOCATION", "Attempting to useIpLookUp")
                // A null here falls through and is returned as null, since IP lookup is the last
                // source.
                location = runCatching { IPLocation(vmap) }.getOrNull()
                triedIPGeoLocation = true
                if (location == null){
                    Log.debug("LOCATION", "IP Look up  returned with no location")
                }
            } else {

                Log.debug("LOCATION", "All Location services failed to get location")

                return null
            }

            if (vmap.ipAddres == null) {
                Log.error("No IP Address available in VMAP for Geo Location signing")
                return null
            }

            Log.debug("LOCATION", "Location fetch successful. Resuming suspendCoroutine!")

            return location
    }

    /**
     * Calls Location.usePaidLocation with the API key, the VMAP's IP-lookup permission and true.
     * It resumes with null on failure, so the caller can move on to the next source.
     */
    internal suspend fun triangulateLocation(vmap:VMAP) : Location.Info? {
        return suspendCoroutine { continuation ->
                Location.usePaidLocation(
                    context,
                    vmap.googleMapsApiKey,
                    vmap.allowIpLookup(),
                    true,
                    object : Location.LocationInfoCallback() {
                        override fun onSuccess(uncoded: Location.Info) {
                            triedPaidGeoLocation = true


                            // make sure we got a good location, not just IP
                            if (uncoded.source == Location.Source.IP) {
                                Log.debug("LOCATION", "Location returned has low accuracy. Assuming it's IP.")

                                if (!vmap.allowIpLookup()) {
                                    Log.debug("LOCATION", "Location returned has low accuracy. Assuming it's IP. IP look up not allowed")
                                    continuation.resume(null)
                                    return
                                } else {
                                    Log.debug("LOCATION", "VAMP Allows IP Look up. Resuming triangulateLocation suspendCoroutine")
                                }
                            }

                            continuation.resume(uncoded)
                        }

                        override fun onFailure(reason: Location.LocationFailure) {
                            triedPaidGeoLocation = true
                            Log.debug("LOCATION", "Triangulation failed")
                            continuation.resume(null)
                        }
                    })
        }
    }

    /**
     * Uses the free location provider with no VMAP input. Both outcomes set triedFreeGeoLocation,
     * and a failure resumes with null.
     */
    internal suspend fun locationServicesLocation(): Location.Info? {
        return suspendCoroutine<Location.Info?> { continuation ->
                Location.useFreeLocation(context, object : Location.LocationInfoCallback() {
                       override fun onSuccess(uncoded: Location.Info){
                            triedFreeGeoLocation = true
                            Log.debug("LOCATION", "Location Services returned with a valid location")
                            continuation.resume(uncoded)
                        }

                        override fun onFailure(reason: Location.LocationFailure){
                            triedFreeGeoLocation = true
                            Log.debug("LOCATION", "Location Services failed $reason")
                            continuation.resume(null)
                        }
                    }
                )
            }
        }

    /**
     * Calls usePaidLocation with true and false for its two flags, the reverse of what
     * triangulateLocation passes for its last flag. On success it sets triedPaidGeoLocation;
     * triedIPGeoLocation is set by the caller.
     */
    internal suspend fun IPLocation(vmap:VMAP): Location.Info? {
            return suspendCoroutine<Location.Info?> { continuation ->


                Location.usePaidLocation(context, vmap.googleMapsApiKey, true, false, object : Location.LocationInfoCallback() {
                   override fun onSuccess(uncoded: Location.Info){
                       triedPaidGeoLocation = true
                        Log.debug("LOCATION", "IP Look up returned with a valid location")
                        continuation.resume(uncoded)
                    }

                    override fun onFailure(reason: Location.LocationFailure){
                        Log.debug("LOCATION", "IP Look up failed")
                        continuation.resume(null)
                    }
                })
            }
        }

    /**
     * The response body is parsed as XML into a VMAP without checking the HTTP status. A parse
     * exception or a transport error resumes with null.
     */
    internal suspend fun getVMap(vmapURL:String) : VMAP? {
            return suspendCoroutine<VMAP?> { continuation ->

                val client = HTTPClient(context)
                val request = HTTPClient.Request(vmapURL)

                client.send(request, object : HTTPClient.Callback() {
                    override fun onSuccess(response: HTTPClient.Response) {
                        try {
                            val elements = XML.deserialize(response.body)
                            val vmap = VMAP.fromXML(elements)
                            continuation.resume(vmap)
                        } catch (e:Exception) {
                            continuation.resume(null)
                        }
                    }
                    override fun onError(error: HTTPClient.Error) {
                        continuation.resume(null)
                    }
                })
            }
        }

    /**
     * Both checks delegate to Location with this checker's context. A false result from either
     * stops getBroadcastGeoBlockedStatus before any location lookup.
     */
    private fun deviceHasRequiredFeatures(vmap:VMAP):Boolean {
        return Location.deviceHasRequiredFeatures(context, vmap)
    }

    private fun deviceHasRequiredPermissions(vmap:VMAP):Boolean {
        return Location.deviceHasRequiredPermissions(context, vmap)
    }

}
