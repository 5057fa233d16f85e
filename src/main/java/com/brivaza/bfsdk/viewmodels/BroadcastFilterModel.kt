/*
 * Holds filter inputs: a title, a section id and two nullable date bounds.
 */
package com.brivaza.bfsdk.viewmodels

import java.util.Date

class BroadcastFilterModel(
    val filteredTitle: String,
    val filteredSectionId: Long,
    val filteredAfterDate: Date?,
    val filteredBeforeDate: Date?
)
