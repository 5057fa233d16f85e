/*
 * Resolves the device location through three routes (native OS location, paid triangulation or IP
 * lookup, and reverse geocoding) and delivers each result as an immutable Info through a
 * LocationInfoCallback. Callers pick a route with useFreeLocation or usePaidLocation, then may
 * pass the result to usePaidCoding to fill in postal code, city, region, county and country.
 * Geocoded results are cached per source in SettingsManager. sign and getQuery turn an Info plus
 * an IP address into a SHA-256 signature and a query string carrying it, while the capability
 * checks read VMAP flags to decide whether any enabled route can run on this device.
 */
package com.brivaza.bfsdk.adapters

import android.content.Context
import android.net.Uri

import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.location.BFNativeReceiver
import com.brivaza.bfsdk.location.BFTriangulation
import com.brivaza.bfsdk.models.vmap.VMAP

import java.util.ArrayList
import java.util.Date
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class Location {
    companion object {
        /**
         * Shared flag passed to BFTriangulation.getInstance. In usePaidCoding it also decides
         * whether a saved geocoded location for the same source may be returned instead of calling
         * the geocoder.
         */
        var useCachedLocation = true

        const val TAG = "LOCATION"

        /**
         * Delegates entirely to the native receiver instance, so results and failures arrive only
         * on the given callback.
         */
        fun useFreeLocation(applicationContext: Context, callback: LocationInfoCallback) {
            val bfReceiver = BFNativeReceiver.getInstance(applicationContext)
            bfReceiver.getNativeLocation(callback)
        }

        /**
         * With useTriangulation false only the IP lookup runs and allowIP is not consulted; with
         * it true, allowIP is handed to the triangulation lookup.
         */
        fun usePaidLocation(applicationContext: Context, apiKey: String, allowIP: Boolean, useTriangulation: Boolean, callback: LocationInfoCallback) {
            val triangulation = BFTriangulation.getInstance(applicationContext, useCachedLocation)
            if (useTriangulation) {
                triangulation.getTriangulationLocation(allowIP, callback, apiKey)
            } else {
                triangulation.getIPLocation(apiKey, callback)
            }
        }

        fun usePaidCoding(applicationContext: Context, uncoded: Info, apiKey: String, callback: LocationInfoCallback) {
            // A local function is used so that the return inside the let block exits only this
            // check, which skips the network request once a cached location has been delivered.
            fun finalizeCheckUntrusted() {
                // A present postal code is taken to mean the Info is already geocoded, so it is
                // returned unchanged and no cache or network access happens.
                if (uncoded.postalCode != null) {
                    callback.onSuccess(uncoded)
                } else {
                    if(useCachedLocation) {
                        uncoded.source?.let {
                            // Looks up the last geocoded Info saved for this source by an earlier
                            // successful request below; a miss falls through to the geocoder.
                            val cachedLocation = SettingsManager.fetchLastLocationForSource(applicationContext, it, true)
                            if (cachedLocation != null) {
                                callback.onSuccess(cachedLocation)
                                return
                            }
                        }
                    }
                    val latlngString = "${uncoded.latitude},${uncoded.longitude}"
                    val httpClient = HTTPClient(applicationContext)
                    // Reverse lookup against the Google Geocoding API; for example, latitude 40.7
                    // and longitude -74.0 give latlng=40.7,-74.0.
                    val urlstring = "https://maps.googleapis.com/maps/api/geocode/json?latlng=$latlngString&key=${apiKey}"
                    val request = HTTPClient.Request(urlstring)
                    httpClient.send(request, object : HTTPClient.Callback() {
                        override fun onSuccess(response: HTTPClient.Response) {
                            try {
                                // The new Info is rebuilt from the coordinates and source alone,
                                // and fields come only from the response; if any of the three is
                                // null, the response is discarded and GeoCodingFailed is reported.
                                if (uncoded.latitude != null && uncoded.longitude != null && uncoded.source!= null) {
                                    val builder = Info.InfoBuilder()
                                        .withLatitude(uncoded.latitude!!)
                                        .withLongitude(uncoded.longitude!!)
                                        .withSource(uncoded.source!!)
                                    val jsonResponse = JSONObject(response.body)
                                    val results = jsonResponse.getJSONArray("results")
                                    // An empty results array is not treated as a failure: the Info
                                    // is still built, saved and returned with coordinates and
                                    // source only.
                                    if (results.length() >= 1) {
                                        val components = results.getJSONObject(0).getJSONArray("address_components")
                                        // Only the first result's components are read. County
                                        // names are lowercased and lose " county", so "Kings
                                        // County" becomes "kings"; city, region and country take
                                        // the short name, while postal code and county take the
                                        // long name.
                                        for (i in 0 until components.length()) {
                                            val current = components.getJSONObject(i)
                                            // Only the first type of each component is matched, so
                                            // a component whose relevant type is listed second is
                                            // ignored, and a repeated type overwrites the earlier
                                            // value.
                                            when (current.getJSONArray("types").getString(0)) {
                                                "postal_code" -> builder.withPostalCode(current.getString("long_name"))
                                                "locality" -> builder.withCity(current.getString("short_name"))
                                                "administrative_area_level_1" -> builder.withRegionName(current.getString("short_name"))
                                                "administrative_area_level_2" -> builder.withCounty(current.getString("long_name").lowercase(Locale.ENGLISH).replace(" county", ""))
                                                "country" -> builder.withCountryCode(current.getString("short_name"))
                                            }
                                        }
                                    }
                                    val withGeocoding = builder.build()
                                    // This save is what feeds the cache check above on later calls
                                    // with the same source.
                                    SettingsManager.saveLastLocationForSource(applicationContext, withGeocoding, true)
                                    callback.onSuccess(withGeocoding)
                                } else {
                                    callback.onFailure(LocationFailure.GeoCodingFailed)
                                }
                            } catch (e: JSONException) {
                                // Also covers responses that lack "results", "address_components",
                                // "types" or the name keys, since the JSON getters throw when a
                                // key is absent.
                                callback.onFailure(LocationFailure.GeoCodingFailedDeserialize)
                            }
                        }

                        override fun onError(error: HTTPClient.Error) {
                            callback.onFailure(LocationFailure.GeoCodingFailed)
                        }
                    })
                }
            }
            finalizeCheckUntrusted()
        }

        /**
         * Hashes the salt, the location fields and the IP joined by "|" in a fixed order, so
         * reordering or adding entries changes every signature. Missing coordinates become empty
         * strings, which keeps the field count the same whether or not they are set.
         */
        fun sign(location: Info, ipAddress: String) : String {
            // The first entry is the signing salt
            val list = arrayListOf<String?>(
                "LOCATION_SIGNING_SALT_PLACEHOLDER",
                location.city,
                location.countryCode,
                ipAddress,
                if (location.latitude != null) location.latitude.toString() else "",
                if (location.longitude != null) location.longitude.toString() else "",
                "",
                location.postalCode,
                location.regionName
            )
            Log.debug(TAG, "Signing location:")
            // The salt is dropped from the logged line, while the hashed string on the next line
            // includes it.
            Log.debug(TAG, StringUtils.join(list.drop(1), "|"))
            return Crypto.hex(Crypto.sha256(StringUtils.join(list, "|")))
        }

        /**
         * Fields that are null are left out entirely, text values are URL-encoded, and the
         * signature is always the last parameter. For example, a location with only a city and
         * country gives "city=X&country_code=Y&signature=S".
         */
        fun getQuery(location: Info, signature: String): String {
            // Parameter order is fixed and differs from the signing order. Coordinates are written
            // with Float.toString and are not encoded, for example "latitude=40.7".
            val paramList = ArrayList<String>()
            location.city?.let { paramList.add("city=${Uri.encode(it)}") }
            location.countryCode?.let { paramList.add("country_code=${Uri.encode(it)}") }
            location.latitude?.let { paramList.add("latitude=$it") }
            location.longitude?.let { paramList.add("longitude=$it") }
            location.postalCode?.let { paramList.add("postal_code=${Uri.encode(it)}") }
            location.regionName?.let { paramList.add("region_name=${Uri.encode(it)}") }
            paramList.add("signature=$signature")
            return paramList.joinToString("&")
        }

        /**
         * Returns true when at least one route enabled by the VMAP can run: triangulation with
         * Wi-Fi or cell permission, native services with their permission, or IP lookup, which
         * needs no device permission. Example: paid geolocation on, IP lookup off, Wi-Fi denied
         * and cell granted gives true through triangulation.
         */
        fun deviceHasRequiredPermissions(applicationContext: Context, vmap: VMAP): Boolean {
            val tUsed = vmap.usePaidGeoLocation()
            val nUsed = vmap.allowUntrustedGeoLocation()
            // IP lookup counts only when paid geolocation is also enabled, so allowIpLookup alone
            // never makes this true.
            val ipUsed = vmap.usePaidGeoLocation() && vmap.allowIpLookup()
            val tHWPerms = BFTriangulation.getInstance(applicationContext, useCachedLocation).wifiPermissionsGranted()
            val tCellPerms = BFTriangulation.getInstance(applicationContext, useCachedLocation).cellPermissionsGranted()
            val nHWPerms = BFNativeReceiver.getInstance(applicationContext).permissionsGranted()
            val triangulationInfo = "Triangulation: used - $tUsed - available(${tHWPerms || tCellPerms}) - wifi ($tHWPerms) - cell ($tCellPerms)"
            val nativeInfo = "Native Location Services: used ($nUsed) - available($nHWPerms)"
            val ipLookInfo = "IP LookUp: used ($ipUsed)"
            Log.debug(TAG, "---DEVICE PERMISSIONS---")
            Log.debug(TAG, triangulationInfo)
            Log.debug(TAG, nativeInfo)
            Log.debug(TAG, ipLookInfo)
            Log.debug(TAG, "Any Permissions Available: ${tUsed && (tHWPerms || tCellPerms) || nUsed && nHWPerms || ipUsed}")
            return (tUsed && (tHWPerms || tCellPerms) ||
                    nUsed && nHWPerms ||
                    ipUsed)
        }

        /**
         * Applies the same rule as deviceHasRequiredPermissions, but to hardware availability
         * instead of granted permissions, so a device can pass one check and fail the other.
         */
        fun deviceHasRequiredFeatures(applicationContext: Context, vmap: VMAP): Boolean {
            val tUsed = vmap.usePaidGeoLocation()
            val nUsed = vmap.allowUntrustedGeoLocation()
            val ipUsed = vmap.usePaidGeoLocation() && vmap.allowIpLookup()
            val tCellPerms = BFTriangulation.getInstance(applicationContext, useCachedLocation).cellFeaturesAvailable()
            val tHWPerms = BFTriangulation.getInstance(applicationContext, useCachedLocation).wifiFeaturesAvailable()
            val nHWPerms = BFNativeReceiver.getInstance(applicationContext).featureAvailable()
            val triangulationInfo = "Triangulation: used - $tUsed - available(${tHWPerms || tCellPerms}) - wifi ($tHWPerms) - cell ($tCellPerms)"
            val nativeInfo = "Native Location Services: used ($nUsed) - available($nHWPerms)"
            val ipLookInfo = "IP LookUp: used ($ipUsed)"
            Log.debug(TAG, "---DEVICE FEATURES---")
            Log.debug(TAG, triangulationInfo)
            Log.debug(TAG, nativeInfo)
            Log.debug(TAG, ipLookInfo)
            Log.debug(TAG, "Any Features Available: ${tUsed && (tHWPerms || tCellPerms) || nUsed && nHWPerms || ipUsed}")
            return (tUsed && (tHWPerms || tCellPerms) ||
                    nUsed && nHWPerms ||
                    ipUsed)
        }

        /**
         * Constant result; no device or permission check is made.
         */
        fun supportsTriangulation(): Boolean {
            return true
        }
    }

    enum class Source {
        Triangulation,
        LocationServices,
        IP
    }

    /**
     * Read-only to callers: the setters are private and the constructor is reachable only through
     * InfoBuilder.build.
     */
    class Info private constructor() {
        var source: Source? = null
            private set
        var latitude: Float? = null
            private set
        var longitude: Float? = null
            private set
        var postalCode: String? = null
            private set
        var city: String? = null
            private set
        var regionName: String? = null
            private set
        var countryCode: String? = null
            private set
        var county: String? = null
            private set
        /**
         * Epoch milliseconds stamped by build, so every built Info records when it was assembled
         * rather than when the fix was taken.
         */
        var creationDate: Long = 0
            private set

        /**
         * Unset fields stay null in the built Info. build may be called repeatedly, and each call
         * yields a new Info with a fresh creationDate.
         */
        class InfoBuilder {
            private var source: Source? = null
            private var latitude: Float? = null
            private var longitude: Float? = null
            private var postalCode: String? = null
            private var city: String? = null
            private var regionName: String? = null
            private var countryCode: String? = null
            private var county: String? = null

            fun withSource(source: Source): InfoBuilder {
                this.source = source
                return this
            }

            fun withLatitude(latitude: Float): InfoBuilder {
                this.latitude = latitude
                return this
            }

            /**
             * The Double overload narrows to Float, which keeps about seven significant digits, so
             * 40.7127753 is stored as roughly 40.712776.
             */
            fun withLatitude(latitude: Double): InfoBuilder {
                this.latitude = latitude.toFloat()
                return this
            }

            fun withLongitude(longitude: Float): InfoBuilder {
                this.longitude = longitude
                return this
            }

            fun withLongitude(longitude: Double): InfoBuilder {
                this.longitude = longitude.toFloat()
                return this
            }

            fun withPostalCode(postalCode: String): InfoBuilder {
                this.postalCode = postalCode
                return this
            }

            fun withCity(city: String): InfoBuilder {
                this.city = city
                return this
            }

            fun withRegionName(regionName: String): InfoBuilder {
                this.regionName = regionName
                return this
            }

            fun withCountryCode(countryCode: String): InfoBuilder {
                this.countryCode = countryCode
                return this
            }

            fun withCounty(county: String): InfoBuilder {
                this.county = county
                return this
            }

            fun build(): Info {
                val info = Info()
                info.source = this.source
                info.latitude = this.latitude
                info.longitude = this.longitude
                info.postalCode = this.postalCode
                info.city = this.city
                info.regionName = this.regionName
                info.countryCode = this.countryCode
                info.county = this.county
                info.creationDate = Date().time
                return info
            }
        }
    }

    /**
     * Receives the outcome of the lookups and of geocoding. usePaidCoding reports through it from
     * the HTTP callback, so a call may arrive after that method has returned.
     */
    abstract class LocationInfoCallback {

        abstract fun onSuccess(locationInfo: Info)

        abstract fun onFailure(reason: LocationFailure)
    }

    /**
     * Of these values, code in this class reports only GeoCodingFailed and
     * GeoCodingFailedDeserialize.
     */
    enum class LocationFailure {
        LocationServicesPermissionsDenied,
        LocationServicesUnavailableOnDevice,
        LocationServicesTimedOut,
        LocationLookUpFailed,
        LocationLookUpFailedDeserialize,
        ParametersUnavailableForLocationLookUp,
        GeoCodingFailedDeserialize,
        GeoCodingFailed,
        Unkown
    }
}
