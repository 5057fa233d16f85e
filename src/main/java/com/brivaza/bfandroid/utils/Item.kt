package com.brivaza.bfandroid.utils

import android.net.Uri
import java.util.Date

/**
 * One entry of a Channel; every field, including pubDate, is nullable.
 */
data class Item(
    val title: String?,
    val link: Uri?,
    val pubDate: Date?,
    val enclosure: Enclosure?,
    val image: Image?
)
