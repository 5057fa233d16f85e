/*
 * Single-method callback given a BFSection; Kotlin lambdas can implement it.
 */
package com.brivaza.bfcommon

import com.brivaza.bfsdk.models.api.BFSection

fun interface BFSectionPickerOnSectionSetListener {
    fun setSection(section: BFSection)
}
