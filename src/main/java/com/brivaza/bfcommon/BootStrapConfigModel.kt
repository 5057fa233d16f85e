/*
 * Holds the release, debug and redirect app config URLs.
 */
package com.brivaza.bfcommon

data class BootStrapConfigModel(val releaseAppConfigUrl: String, val debugAppConfigUrl: String, val redirectAppConfigUrl: String)
