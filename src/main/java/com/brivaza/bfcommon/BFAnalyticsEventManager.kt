/*
 * Sends analytics events to App Center. Each event's name comes from the runtime class of a
 * BFAnalytics instance, and properties are attached for the subtypes that carry data.
 * sendEvent(event) derives the name and asks extractProperties for an EventProperties object. It
 * then calls one of the two string overloads, depending on whether properties came back. Both
 * overloads prefix the name with "bflive.", log it under the "Analytics" tag and pass it to
 * Analytics.trackEvent.
 */
package com.brivaza.bfcommon

import android.util.Log
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.analytics.EventProperties

class BFAnalyticsEventManager {
    companion object {
        /**
         * Prefix joined with a dot to every tracked event name.
         */
        private val liveHeader = "bflive"

        // Event name is the class name after the first '$', with nested-class separators turned into dots
        private fun extractEventName(event: BFAnalytics): String {
            val className = event::class.java.name
            val dollarSignIndex = className.indexOf('$')
            // Example: com.brivaza.bfcommon.BFAnalytics$Tapped$Broadcast loses everything through
            // the first '$', leaving Tapped$Broadcast, which becomes Tapped.Broadcast. With no '$'
            // at all, indexOf gives -1, so removeRange(0, 0) keeps the full qualified name.
            return className.removeRange(0, dollarSignIndex + 1).replace("$", ".")
        }

        fun sendEvent(event: BFAnalytics) {
            val name = extractEventName(event)
            // Subtypes without a property mapping get null from extractProperties and fall through
            // to the overload without properties.
            extractProperties(event)?.let {
                sendEvent(name, it)
            } ?: run {
                sendEvent(name)
            }
        }

        private fun extractProperties(event: BFAnalytics): EventProperties? {
            // Each branch builds a fresh EventProperties, chaining set calls on the same object;
            // unlisted subtypes yield null.
            return when (event) {
                is BFAnalytics.Tapped.Broadcast -> {
                    val broadcast = event.broadcast
                    EventProperties().set("id", broadcast.id).set("title", broadcast.title)
                }
                is BFAnalytics.Tapped.Site -> {
                    val site = event.site
                    EventProperties().set("id", site.id).set("title", site.title)
                }
                is BFAnalytics.Tapped.News -> {
                    EventProperties().set("uri", event.uri.toString())
                }
                is BFAnalytics.Tapped.EmbeddedApp -> {
                    EventProperties().set("url", event.app.srcUrl)
                }
                is BFAnalytics.Tapped.MenuItem -> {
                    EventProperties().set("item", event.settingType)
                }
                is BFAnalytics.Tapped.MenuItemWithLink -> {
                    EventProperties().set("uri", event.link)
                }
                is BFAnalytics.Shown.Alert -> {
                    // The nested code value is stored as a numeric (Long) property.
                    EventProperties().set("code", event.code.code.toLong())
                }
                is BFAnalytics.Loading.Broadcasts -> {
                    val listType = event.broadcastSearchParams.list
                    val sectionIds = event.broadcastSearchParams.sectionIds
                    val siteIds = event.broadcastSearchParams.siteIds
                    // Null search parameters are recorded as the literal text "null".
                    val listTypeDisplay = listType?.toString() ?: "null"
                    // Ids are sorted before joining with joinToString's default ", " separator, so
                    // the same set gives the same value in any order, e.g. [3, 1, 2] becomes "1,
                    // 2, 3".
                    val siteIdsDisplay = if (siteIds == null) "null" else siteIds.sorted().joinToString { it.toString() }
                    val sectionIdsDisplay = if (sectionIds == null) "null" else sectionIds.sorted().joinToString { it.toString() }
                    val playlistId = event.broadcastSearchParams.playlistId
                    val viewerStatus = event.broadcastSearchParams.viewerStatus
                    val beforeDelta = event.broadcastSearchParams.beforeDelta
                    val afterDelta = event.broadcastSearchParams.afterDelta
                    val filterTitle = event.filter.filteredTitle
                    val filterSectionId = event.filter.filteredSectionId

                    // Mixes text properties with Long ones for viewerStatus and the two deltas.
                    EventProperties()
                        .set("listType", listTypeDisplay)
                        .set("sections", sectionIdsDisplay)
                        .set("sites", siteIdsDisplay)
                        .set("playListID", playlistId)
                        .set("viewerStatus", viewerStatus.toLong())
                        .set("beforeDelta", beforeDelta.toLong())
                        .set("afterDelta", afterDelta.toLong())
                        .set("filterTitle", filterTitle)
                        .set("filterSection", filterSectionId)
                }
                is BFAnalytics.Loading.FromDisk -> {
                    // FromDisk and FromMemory use the same "viewModel" key, so only the event name
                    // tells them apart.
                    EventProperties().set("viewModel", event.item)
                }
                is BFAnalytics.Loading.FromMemory -> {
                    EventProperties().set("viewModel", event.item)
                }
                else -> null
            }
        }

        fun sendEvent(event: String) {
            // Example: "Tapped.News" is tracked as "bflive.Tapped.News".
            val message = "$liveHeader.$event"
            Log.d("Analytics", message)
            Analytics.trackEvent(message)
        }

        fun sendEvent(event: String, props: EventProperties) {
            val message = "$liveHeader.$event"
            // Same name-building and logging as the overload above, plus the properties.
            Log.d("Analytics", message)
            Analytics.trackEvent(message, props)
        }
    }
}
