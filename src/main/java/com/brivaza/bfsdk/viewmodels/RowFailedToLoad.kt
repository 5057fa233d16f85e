/*
 * Carries the id of a row that failed to load, and is compared by that id.
 */
package com.brivaza.bfsdk.viewmodels

data class RowFailedToLoad(val rowID: Long)
