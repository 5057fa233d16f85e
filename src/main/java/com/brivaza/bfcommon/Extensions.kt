/*
 * Extensions on BFAppConfig that read its deviceOverride entry for the device type inferred from a
 * build flavor string. One returns the override config Uri for that type. The other checks whether
 * a version code reaches the type's minimum unlocked version. Both return null or false when
 * deviceOverride is absent.
 */
package com.brivaza.bfcommon

import android.net.Uri
import com.brivaza.bfsdk.models.appconfig.BFAppConfig

/**
 * Case-sensitive substring checks: "androidtv" gives AndroidTV, "firetv" gives AmazonFireTV, and
 * any flavor lacking "android" counts as Amazon Fire.
 */
private fun BFAppConfig.getCurrentPlatform(flavor: String): CurrentPlatform {
    return if (flavor.contains("android"))
        if (flavor.contains("tv")) CurrentPlatform.AndroidTV else CurrentPlatform.Android
    else
        if (flavor.contains("tv")) CurrentPlatform.AmazonFireTV else CurrentPlatform.AmazonFire
}

fun BFAppConfig.getAppConfigOverride(flavor: String): Uri? {
    deviceOverride?.let {
        val currentPlatform = getCurrentPlatform(flavor)
        return when (currentPlatform) {
            CurrentPlatform.Android -> it.androidMobile
            CurrentPlatform.AndroidTV -> it.androidTV
            CurrentPlatform.AmazonFire -> it.amazonFireMobile
            CurrentPlatform.AmazonFireTV -> it.amazonFireTV
        }
    } ?: run {
        return null
    }
}

fun BFAppConfig.meetsVersionOverride(versionCode: Int, flavor: String): Boolean {
    val currentVersion = Version(versionCode)
    deviceOverride?.let {
        val currentPlatform = getCurrentPlatform(flavor)
        val minVersion = when (currentPlatform) {
            CurrentPlatform.Android -> it.androidMobileMinUnlockedVersion
            CurrentPlatform.AndroidTV -> it.androidTVMinUnlockedVersion
            CurrentPlatform.AmazonFire -> it.amazonFireMobileMinUnlockedVersion
            CurrentPlatform.AmazonFireTV -> it.amazonFireTVMinUnlockedVersion
        } ?: run {
            return false
        }
        val minVersionObj = Version(minVersion)
        // Compared as Version objects rather than as raw ints.
        return currentVersion >= minVersionObj
    } ?: run {
        return false
    }
}
