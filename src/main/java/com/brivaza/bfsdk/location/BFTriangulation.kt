/*
 * Finds the device's position by collecting Wi-Fi and cell scans and posting them as JSON to the
 * Google geolocation service, or by an IP-only lookup, with results cached per source through
 * SettingsManager. getTriangulationLocation tries cached locations first, then asks for both scans
 * asynchronously; each scan callback stores its list and clears its waiting flag, and the second
 * one to arrive drives attemptGeolocationLookUp into geolocationLookup. The waiting flags, scan
 * lists and storedCallback are instance state reset on each request, so a request started before
 * an earlier one finishes takes over the callback. The HTTP reply becomes a Location.Info, saved
 * as the last location for its source and passed to storedCallback.
 */
package com.brivaza.bfsdk.location

import android.annotation.TargetApi
import android.content.Context
import android.net.wifi.ScanResult
import android.os.Build
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager

import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.adapters.HTTPClient
import com.brivaza.bfsdk.adapters.Location
import com.brivaza.bfsdk.adapters.Log
import com.brivaza.bfsdk.adapters.StringUtils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BFTriangulation {
    private val applicationContext: Context
	/**
	 * Shared receivers are fetched once here and reused for every request made through this
	 * instance.
	 */
	private val wifiReceiver: BFWifiReceiver
	private val cellReceiver: BFCellReceiver
	private val locationCacheEnabled: Boolean
	private var isBusy: Boolean = false

	/**
	 * Last scan lists delivered by the receivers; null until the matching callback runs, and reset
	 * to null when a triangulation request starts.
	 */
	var wifiScanResults: List<ScanResult>? = null
	var cellScanResults: List<CellInfo>? = null
	/**
	 * Both flags must be false before a lookup runs, so the lookup waits for whichever scan
	 * finishes last.
	 */
	private var waitingOnWifiResults = true
	private var waitingOnCellResults = true
	/**
	 * Receives the outcome of the current request; the network callbacks set it to null after
	 * reporting, but the cache-hit paths leave it set.
	 */
	private var storedCallback: Location.LocationInfoCallback? = null

	constructor(applicationContext: Context, locationCacheEnabled: Boolean){
        this.applicationContext = applicationContext
		this.wifiReceiver = BFWifiReceiver.getInstance(applicationContext)
		this.cellReceiver = BFCellReceiver.getInstance(applicationContext)
		this.locationCacheEnabled = locationCacheEnabled
	}
    companion object {
        @Volatile private var INSTANCE: BFTriangulation? = null
        /**
         * Double-checked creation: only the first call's context and locationCacheEnabled are
         * used, and later arguments are ignored once INSTANCE is set.
         */
        fun getInstance(applicationContext: Context, locationCacheEnabled: Boolean): BFTriangulation =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: BFTriangulation(applicationContext, locationCacheEnabled).also { INSTANCE = it }
            }
    }

	/**
	 * Get Location from triangulation
	 *
	 * @param allowIP If true, a cached IP location may be returned and the lookup may consider the IP address
	 * @param callBack Callback handler to receive the results of this function
	 * @param apiKey Google API key for GeoLocation look up
	 */
	fun getTriangulationLocation(allowIP: Boolean, callBack: Location.LocationInfoCallback, apiKey: String){

		// Reset before the cache checks so stale scan lists or flags from an earlier request
		// cannot satisfy allScanResultsReceived early.
		isBusy = true
		this.wifiScanResults = null
		this.cellScanResults = null
		this.waitingOnWifiResults = true
		this.waitingOnCellResults = true
		storedCallback = callBack

		// if location caching is enabled, return a cached triangulation location
		if (locationCacheEnabled) {
            getCachedLocation(Location.Source.Triangulation)?.let { loc ->
				storedCallback?.onSuccess(loc)
                return
			}
		}

        // This IP-cache check runs whenever allowIP is true, even if locationCacheEnabled is
        // false.
        if (allowIP) {
            // check to make sure we don't have a recent IP location cached
            getCachedLocation(Location.Source.IP)?.let { loc ->
                storedCallback?.onSuccess(loc)
                return
            }
		}
			// Request Wifi and Cell results; geolocationLookup runs once both have arrived
        wifiReceiver.getScanResults(object: WiFiCallback(){
            // Each callback passes through attemptGeolocationLookUp; the first to arrive returns
            // there because the other flag is still true.
            override fun onComplete(results: List<ScanResult>) {
                this@BFTriangulation.wifiScanResults = results
                this@BFTriangulation.waitingOnWifiResults = false
                this@BFTriangulation.attemptGeolocationLookUp(allowIP, apiKey, callBack)
            }
        })
        cellReceiver.getScanResults(object: CellCallback(){
            override fun onComplete(results: List<CellInfo>) {
                this@BFTriangulation.cellScanResults = results
                this@BFTriangulation.waitingOnCellResults = false
                this@BFTriangulation.attemptGeolocationLookUp(allowIP, apiKey, callBack)
            }

        })
        // exit until we receive the results of the scans
	}

	/**
	 * Get Approximate location based only on public IP address
	 *
	 * @param callBack Callback handler to receive the results of this function
	 * @param apiKey Google API key for GeoLocation look up
	 */
	fun getIPLocation(apiKey: String, callBack: Location.LocationInfoCallback){

		storedCallback = callBack
		if (locationCacheEnabled){
            getCachedLocation(Location.Source.IP)?.let { loc ->
				storedCallback?.onSuccess(loc)
				return
			}
		}
		// Empty scan lists with allowIpLookUp true keep geolocationLookup past its early exit, so
		// the request body has empty arrays and considerIp true.
		geolocationLookup(this.applicationContext, apiKey, true, listOf(), listOf())
	}

	////////////////////////////////////////
	//        Triangulation stuff         //
	////////////////////////////////////////

	fun wifiPermissionsGranted(): Boolean{
		return this.wifiReceiver.permissionsGranted()
	}
	fun wifiFeaturesAvailable(): Boolean{
		return this.wifiReceiver.featureAvailable()
	}

	fun cellPermissionsGranted(): Boolean{
		return this.cellReceiver.permissionsGranted()
	}
	fun cellFeaturesAvailable(): Boolean{
		return this.cellReceiver.featureAvailable()
	}

	/**
	 * Called once by each scan callback; only the call made after both scans have reported reaches
	 * the lookup.
	 */
	private fun attemptGeolocationLookUp(allowIpLookUp: Boolean, apiKey: String, callBack: Location.LocationInfoCallback){

		// make sure we have receive the scan results
		if (!allScanResultsReceived()){
			return
		}

		// check if we have scan results, if not use empty array
		var wifi = wifiScanResults ?: listOf()
		var cell = cellScanResults ?: listOf()

		// attempt geolocation lookup with wifi and cell results
		this.geolocationLookup(
			this.applicationContext, apiKey, allowIpLookUp, wifi, cell
		)
	}

	// Geo location lookup
	private fun geolocationLookup(applicationContext: Context,
								  apiKey: String,
								  allowIpLookUp: Boolean,
								  wifis: List<ScanResult>,
								  cells: List<CellInfo>){

		Log.debug("LOCATION", "Performing GeoLocation lookup")
		// With no scans and IP not allowed the service would have nothing to work from, so the
		// request fails at once without a network call.
		if (wifis.isEmpty() and cells.isEmpty() and !allowIpLookUp){
			Log.debug("LOCATION", "No Wifi or cell available. VMAP does NOT allow IP look up. Early exit!")
			storedCallback?.onFailure(Location.LocationFailure.ParametersUnavailableForLocationLookUp)
			return
		}

		// Check cache last location first
		if (Location.useCachedLocation){
			// The source checked is IP only when the request can rest on the IP alone (IP allowed
			// and both lists empty); any scan data means the Triangulation cache is used.
			val source: Location.Source?
			if (allowIpLookUp && wifis.isEmpty() && cells.isEmpty())  {
				source = Location.Source.IP
			} else {
				source = Location.Source.Triangulation
			}
			val locInfo = SettingsManager.fetchLastLocationForSource(applicationContext, source, false)
			if (locInfo != null){
				Log.debug("LOCATION", "Got cached geo Lookup locations")
				storedCallback?.onSuccess(locInfo)
				return
			} else {
				Log.debug("LOCATION", "Failed to get cached geo Lookup location")
			}
		}
		val bodyJson = JSONObject()
		try {
			// get network info
			val radioType = cellReceiver.networkType ?: -1
			val networkOperator: String = cellReceiver.networkOperator ?: ""
			val networkOperatorName: String = cellReceiver.networkOperatorName ?: ""
			val mcc: Int
			val mnc: Int
			// The operator string is split after three characters: "310260" gives mcc 310 and mnc
			// 260; the rest of the string after the third character becomes the MNC, whether it
			// has two or three digits.
			if (!StringUtils.isEmpty(networkOperator)){
				mcc = Integer.parseInt(networkOperator.substring(0, 3))
				mnc = Integer.parseInt(networkOperator.substring(3))
			} else {
				mcc = 0
				mnc = 0
			}

			// apply info
			if (mcc != 0){
				bodyJson.put("homeMobileCountryCode", mcc)
			}
			if (mnc != 0){
				bodyJson.put("homeMobileNetworkCode", mnc)
			}
			// Only LTE, CDMA and GSM are mapped; any other network type sends no radioType.
			when (radioType) {
                TelephonyManager.NETWORK_TYPE_LTE -> bodyJson.put("radioType", "lte")
                TelephonyManager.NETWORK_TYPE_CDMA -> bodyJson.put("radioType", "cdma")
                TelephonyManager.NETWORK_TYPE_GSM -> bodyJson.put("radioType", "gsm")
			}
			bodyJson.put("carrier", networkOperatorName)
			bodyJson.put("considerIp", allowIpLookUp)
			bodyJson.put("cellTowers", convertCellsToJSON(cells))
			bodyJson.put("wifiAccessPoints", convertWifisToJSON(wifis))

		} catch (e: JSONException) {
			// This should never happen
		}

		val httpClient = HTTPClient(applicationContext)
		val req = HTTPClient.Request("https://www.googleapis.com/geolocation/v1/geolocate?key=$apiKey")
		req.setMethod(HTTPClient.RequestMethod.POST)
		req.addHeader("Content-Type", "application/json")
		req.setBody(bodyJson.toString())
		Log.debug("LOCATION", "geolocationLookup BODY: $bodyJson")
		httpClient.send(req, object: HTTPClient.Callback(){
			override fun onSuccess(response: HTTPClient.Response) {

				try {

					val response = JSONObject(response.getBody())
					val location = response.getJSONObject("location")
					val info = Location.Info.InfoBuilder()
							.withLatitude(location.getDouble("lat"))
							.withLongitude(location.getDouble("lng"))
							.withSource(
                                if (response.getDouble("accuracy") > 1000) Location.Source.IP else Location.Source.Triangulation
							)
							.build()

					// Saved under the source chosen above, so a later cache lookup for that source
					// can return it.
					SettingsManager.saveLastLocationForSource(applicationContext, info, false)
					storedCallback?.onSuccess(info)
					storedCallback = null
				} catch (e: JSONException) {
					storedCallback?.onFailure(Location.LocationFailure.LocationLookUpFailedDeserialize)
					storedCallback = null
					return
				}
			}

			override fun onError(error: HTTPClient.Error) {
				storedCallback?.onFailure(Location.LocationFailure.LocationLookUpFailed)
				storedCallback = null
				return
			}
		})
	}

	// Helper function for geo lookup
    private fun convertWifisToJSON(wifis: List<ScanResult>): JSONArray {
        val jsonWifis = JSONArray()
        var i = 0
        val len = wifis.size
        while (i < len) {
            try {
                val info = wifis[i]
                val trp = JSONObject()
                trp.put("macAddress", info.BSSID)
                trp.put("signalStrength", info.level)
                // The age is left out on API levels below JELLY_BEAN_MR1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Age is the gap between the current clock and the scan timestamp, clamped by
                    // longToPositiveInt so it always fits a non-negative Int.
                    val age = longToPositiveInt(System.currentTimeMillis() - info.timestamp)
                    trp.put("age", age)
                }
                trp.put("channel", convertFrequencyToChannel(info.frequency))
                jsonWifis.put(trp)
            } catch (e: JSONException) {
                // do nothing
            }

            i++
        }
        return jsonWifis
    }

    private fun convertFrequencyToChannel(freq: Int): Int {
        // 2.4 GHz channels are 5 MHz apart from 2412 (channel 1): 2437 gives 6. Channel 14 sits
        // apart at 2484.
        if (freq == 2484) {
            return 14
        } else if (2412 <= freq && 2484 >= freq) {
            return (freq - 2412) / 5 + 1
        } else if (5170 <= freq && 5825 >= freq) {
            // 5 GHz band
            return (freq - 5170) / 5 + 34
        } else {
            // Frequencies outside both bands, such as 2400, give -1.
            return -1
        }
    }

    private fun convertCellsToJSON(cells: List<CellInfo>): JSONArray {
        val jsonCells = JSONArray()
        var i = 0
        val len = cells.size
        while (i < len) {
            try {
                val cellJSON = JSONObject()
                // BaseStation fills its fields only for WCDMA, LTE and GSM cells; other cell types
                // leave them null, and with the Android JSONObject a null value adds no key.
                val station = BaseStation(cells[i])
                cellJSON.put("cellId", station.cellId)
                cellJSON.put("locationAreaCode", station.locationAreaCode)
                cellJSON.put("mobileCountryCode", station.mobileCountryCode)
                cellJSON.put("mobileNetworkCode", station.mobileNetworkCode)
                cellJSON.put("signalStrength", station.signalStrength)
                jsonCells.put(cellJSON)
            } catch (e: JSONException){

            }
            i++
        }
        return jsonCells
    }

    /**
     * Clamps into 0..Int.MAX_VALUE: a negative gap such as -5 gives 0, and anything above
     * Int.MAX_VALUE gives Int.MAX_VALUE.
     */
    private fun longToPositiveInt(l: Long): Int {
        if (l > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE
        } else if (l < 0) {
            return 0
        } else {
            return l.toInt()
        }
    }

	private fun getCachedLocation(providerSource: Location.Source): Location.Info? {
		Log.debug("LOCATION", "Attempting to fetch last location")
		// The final argument passed to SettingsManager is false here, as in every other fetch and
		// save in this class.
		return SettingsManager.fetchLastLocationForSource(applicationContext, providerSource, false)
	}

	private fun allScanResultsReceived(): Boolean {
		return (waitingOnCellResults == false) && (waitingOnWifiResults == false)
	}

	/**
	 * Copies identity and signal fields from one CellInfo into plain nullable values for
	 * convertCellsToJSON.
	 */
	private class BaseStation {

		var cellId: Int? = null
		var locationAreaCode: Int? = null
		var mobileCountryCode: Int? = null
		var mobileNetworkCode: Int? = null
		var signalStrength: Int? = null

		constructor(info: CellInfo) {

			// The type checks are sequential ifs, but a CellInfo matches at most one of these
			// subclasses, so at most one initializer runs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && info is CellInfoWcdma) {
				initializeWcdma(info)
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (info is CellInfoLte) {
					initializeLte(info)
				}

				if (info is CellInfoGsm) {
					initializeGsm(info)
				}
			}
		}

		/**
		 * WCDMA cell identity needs JELLY_BEAN_MR2, one level above the LTE and GSM variants,
		 * hence its separate version check in the constructor.
		 */
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		private fun initializeWcdma(info: CellInfoWcdma) {
			val ci = info.getCellIdentity()
			cellId = ci.getCid()
			locationAreaCode = ci.getLac()
			mobileCountryCode = ci.getMcc()
			mobileNetworkCode = ci.getMnc()
			val cssw = info.getCellSignalStrength()
			signalStrength = cssw.getDbm()
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		private fun initializeLte(info: CellInfoLte) {
			val ci = info.getCellIdentity()
			cellId = ci.getCi()
			// LTE has no location area code, so the tracking area code is sent in its place.
			locationAreaCode = ci.getTac()
			mobileCountryCode = ci.getMcc()
			mobileNetworkCode = ci.getMnc()
			val cssl = info.getCellSignalStrength()
			signalStrength = cssl.getDbm()
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		private fun initializeGsm(info: CellInfoGsm) {
			val ci = info.getCellIdentity()
			cellId = ci.getCid()
			locationAreaCode = ci.getLac()
			mobileCountryCode = ci.getMcc()
			mobileNetworkCode = ci.getMnc()
			val cssg = info.getCellSignalStrength()
			signalStrength = cssg.getDbm()
		}
	}
}
