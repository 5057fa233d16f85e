/*
 * Holds geoBlocked as an Int rather than a Boolean, plus a required content URL.
 */
package com.brivaza.bfsdk

data class GeoCheckResponse(
        val geoBlocked: Int,
        val contentUrl: String,
        val blockMessage: String?
)
