/*
 * Pairs a nullable ttl with a nullable, mutable list of Item entries.
 */
package com.brivaza.bfandroid.utils

data class Channel(
    val ttl: Int?,
    val items: ArrayList<Item>?
)
