/*
 * Abstract callback that hands back a list of CellInfo through a single onComplete call.
 */
package com.brivaza.bfsdk.location

import android.telephony.CellInfo

abstract class CellCallback {
    abstract fun onComplete(results: List<CellInfo>)
}
