package com.brivaza.bfsdk.player

import android.content.Context
import com.brivaza.bfsdk.adapters.HTTPClient
import com.brivaza.bfsdk.adapters.Log
import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

/**
 * Decides whether this viewer goes over the purchase's concurrent viewer limit; subclasses act on
 * the result in onHandleConcurrentKick.
 */
abstract class ConcurrencyChecker(private val purchaseDetails: AppAuthLimits?, private val context: Context) {

    companion object {
        /**
         * Sentinel for concurrentViewers: no limit applies, so the server is never asked.
         */
        const val UNLIMITED_CONCURRENT_VIEWERS = -1
    }

    /**
     * Stays null until a server response is parsed; only then is it true or false.
     */
    var kickedForConcurrentLimit: Boolean? = null
        private set

    private val TAG: String = "ConcurrencyChecker"

    abstract fun onHandleConcurrentKick(isKicked: Boolean)

    fun startConcurrencyCheck() {
        if (purchaseDetails != null) {
            // Concurrency limits for this purchase
            val maxAllowed = purchaseDetails.concurrentViewers
            if (maxAllowed == UNLIMITED_CONCURRENT_VIEWERS) {
                // If -1, there is no limit
                Log.debug(TAG, "Unlimited concurrency provided")
                // Unlimited purchases always proceed without a network call.
                onHandleConcurrentKick(false)
            } else {
                // Lets check with the server to see if we should kick this user or not
                Log.debug(TAG, "Only $maxAllowed users allowed for broadcast")
                handleConcurrencyCheckTick(purchaseDetails)
            }
        } else {
            // No concurrency data was provided, let the user proceed
            Log.debug(TAG, "No Auth Limits provided. Letting user proceed")
            // Missing limits are treated the same as unlimited.
            onHandleConcurrentKick(false)
        }
    }

    private fun handleConcurrencyCheckTick(appAuthLimits: AppAuthLimits) {
        var request = HTTPClient.Request(appAuthLimits.serviceUrl)
        request.method = HTTPClient.RequestMethod.POST
        // The whole limits object is sent as JSON in the request body.
        request.setBody(Gson().toJson(appAuthLimits))
        var httpClient = HTTPClient(context)
        httpClient.send(request, object: HTTPClient.Callback() {
            override fun onSuccess(response: HTTPClient.Response) {
                // Only the first successfully parsed response is applied; later ones are ignored.
                if (kickedForConcurrentLimit == null) {
                    try {
                        // Determine if the user should be kicked due to concurrency
                        val jsonObj = JSONObject(response.getBody())
                        // A missing or non-boolean "kick" throws JSONException, so the field stays
                        // null.
                        kickedForConcurrentLimit = jsonObj.getBoolean("kick")

                        kickedForConcurrentLimit?.let {
                            // Determine if the user was kicked from this broadcast
                            Log.debug(TAG, "User was kicked: $it")
                            onHandleConcurrentKick(it)
                        } ?: run {
                            // No kick data was supplied, let the user proceed
                            Log.debug(TAG, "kick data was not supplied. Letting user proceed")
                            onHandleConcurrentKick(false)
                        }

                    } catch (e : JSONException) {
                        // Parse failures are only logged; onHandleConcurrentKick is not called.
                        Log.debug(TAG, "Error parsing concurrency")
                    }
                }
            }

            // Network failures never call onHandleConcurrentKick either.
            override fun onError(error: HTTPClient.Error) {
                // Only log the error
                Log.debug(TAG, "Error checking for concurrency")
            }

        })
    }
}
