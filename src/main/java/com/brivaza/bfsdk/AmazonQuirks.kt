package com.brivaza.bfsdk

import android.os.Build

object AmazonQuirks {
    /**
     * Fire tablets and Fire TV report "Amazon" as their manufacturer.
     */
    fun isAmazonDevice(): Boolean = Build.MANUFACTURER.equals("Amazon", ignoreCase = true)
}
