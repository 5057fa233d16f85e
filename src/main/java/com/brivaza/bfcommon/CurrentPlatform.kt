/*
 * The four device targets used to pick per-platform config overrides.
 */
package com.brivaza.bfcommon

enum class CurrentPlatform {
    Android,
    AndroidTV,
    AmazonFire,
    AmazonFireTV
}
