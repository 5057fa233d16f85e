/*
 * Bundles a row ID with a list of broadcast index holders and an integer index.
 */
package com.brivaza.bfsdk.viewmodels

data class RowRefresh(val rowID: Long, val broadcasts: ArrayList<BroadcastIndexHolder>, val fromIndex: Int)
