package com.brivaza.bfandroid.utils

import android.net.Uri

/**
 * Wraps one nullable Uri and is used as an Item's image.
 */
data class Image(
    val url: Uri?
)
