/*
 * Builds a one-line player identification string from a platform tag, the build's version name and
 * a JSON object holding the device type and OS release.
 */
package com.brivaza.bfsdk

import android.os.Build

import com.brivaza.bfsdk.clientapi.BFClientAPI
import com.google.gson.GsonBuilder

object VVPlayer {
    data class VVPlayerInfo(
        val os: String,
        val osVer: String,
    )

    fun info(): String {
        val gson = GsonBuilder().create()
        val info = gson.toJson(VVPlayerInfo(BFClientAPI.DEVICE_TYPE, Build.VERSION.RELEASE))
        /**
         * The "af" tag marks Amazon devices and "a" all others; it runs straight into the version
         * name with no separator, and a space precedes the JSON.
         */
        return "VVPlayer/" + (if(AmazonQuirks.isAmazonDevice()) "af" else "a") + "${BuildConfig.VERSION_NAME} $info"
    }
}
