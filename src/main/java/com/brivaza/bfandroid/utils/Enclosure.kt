package com.brivaza.bfandroid.utils

import android.net.Uri

/**
 * Wraps one nullable Uri and is used as an Item's enclosure.
 */
data class Enclosure(
    val url: Uri?
)
