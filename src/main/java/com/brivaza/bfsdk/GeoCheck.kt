/*
 * Pairs a blocked flag with an optional message for display.
 */
package com.brivaza.bfsdk

data class GeoCheck(
    val isGeoBlocked: Boolean,
    val blockMessage: String?
)
