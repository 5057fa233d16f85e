/*
 * A data class wrapping a single forceFail string, with generated equality and copy.
 */
package com.brivaza.bfsdk

data class ForceFailGeoCheckRequest(
    val forceFail: String
)
