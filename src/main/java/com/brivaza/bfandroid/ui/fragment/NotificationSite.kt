/*
 * Wraps a site and its notification sections, and inserts a synthetic "Select All" entry at index
 * 0 of the list passed in, which changes the caller's list. checkIfAllSectionsAreSelected skips
 * that entry and returns true only when the topic of every real section is among the saved
 * notification topics. It also returns true when the site has no real sections.
 */
package com.brivaza.bfandroid.ui.fragment

import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.models.api.BFSection
import com.brivaza.bfsdk.models.api.BFSite

internal class NotificationSite(private val domain: String, val site: BFSite, val sections: ArrayList<NotificationSection>) {
    init {
        val selectAllSection = BFSection().apply {
            title = "Select All"
        }
        sections.add(0, NotificationSection(selectAllSection))
    }

    fun checkIfAllSectionsAreSelected(): Boolean {
        // Starts at 1 to skip "Select All"; saved topics are fetched again for each section.
        for (i in 1 until sections.size) {
            val topic = EditNotificationsFragment.getTopic(domain, site, sections[i].section)
            if (!SettingsManager.fetchNotificationTopics(BFApplication.applicationContext()).contains(topic)) {
                return false
            }
        }
        return true
    }
}
