package com.brivaza.bfandroid.ui.fragment

import com.brivaza.bfsdk.models.api.BFSection

/**
 * One section row under a NotificationSite.
 */
internal class NotificationSection(val section: BFSection)
