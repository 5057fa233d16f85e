package com.brivaza.bfandroid.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.utils.getParentActivity
import com.brivaza.bfcommon.BFAnalytics
import com.brivaza.bfcommon.BFAnalyticsEventManager
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.models.api.BFSection
import com.brivaza.bfsdk.models.api.BFSite
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Sites with their sections; each checked section is a notification topic subscribed through
 * Firebase and kept in the saved topics.
 */
class EditNotificationsFragment : Fragment() {

    companion object {
        /**
         * Firebase topic for a section of a site on a domain, e.g. "vcloud.example_12_7".
         */
        fun getTopic(domain: String, site: BFSite, section: BFSection): String {
            return "${domain}_${site.id}_${section.id}"
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val viewModel = BFApplication.getViewModelFromBundle(requireArguments())
        val domain = BFApplication.getDomain()

        val rootView = inflater.inflate(R.layout.fragment_edit_notifications, container, false)

        rootView.findViewById<View>(R.id.statusBar).apply {
            setBackgroundColor(viewModel.primaryThemeColor)
            layoutParams.height = BFApplication.getStatusBarHeight(BFApplication.applicationContext().resources)
        }
        rootView.findViewById<LinearLayout>(R.id.header).setBackgroundColor(viewModel.primaryThemeColor)
        // The bundle carries no setting, so the title comes from the layout's settings row.
        rootView.findViewById<TextView>(R.id.headerTitle).text = viewModel.layout.rows
            ?.firstNotNullOfOrNull { it?.settingsParams?.editNotifications }?.title ?: "Notifications"
        rootView.findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            if (BFApplication.navigationLocked)
                return@setOnClickListener

            BFAnalyticsEventManager.sendEvent(BFAnalytics.Tapped.Back)
            getParentActivity().popContent()
        }
        rootView.findViewById<ImageButton>(R.id.infoButton).setOnClickListener {
            if (BFApplication.navigationLocked)
                return@setOnClickListener

            getParentActivity().toggleRightDrawer()
        }
        getParentActivity().lockLeftDrawerSwipe()

        // Every site offers every section. NotificationSite puts the Select All row at index 0 of
        // its own list.
        val sites = ArrayList(viewModel.sites.map { site ->
            NotificationSite(domain, site, ArrayList(viewModel.sections.map { NotificationSection(it) }))
        })
        val adapter = EditNotificationsAdapter(requireActivity(), sites, domain)

        val listView = rootView.findViewById<ExpandableListView>(R.id.notificationsListView)
        listView.setBackgroundColor(viewModel.secondaryThemeColor)
        listView.setAdapter(adapter)
        listView.setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
            val notificationSite = sites[groupPosition]
            val topics = SettingsManager.fetchNotificationTopics(requireContext())
            if (childPosition == 0) {
                // Select All subscribes every section; Deselect All unsubscribes them all.
                val subscribe = !notificationSite.checkIfAllSectionsAreSelected()
                for (i in 1 until notificationSite.sections.size) {
                    setSubscribed(topics, getTopic(domain, notificationSite.site, notificationSite.sections[i].section), subscribe)
                }
            } else {
                val topic = getTopic(domain, notificationSite.site, notificationSite.sections[childPosition].section)
                setSubscribed(topics, topic, !topics.contains(topic))
            }
            SettingsManager.saveNotificationTopics(requireContext(), topics)
            adapter.notifyDataSetChanged()
            true
        }

        return rootView
    }

    private fun setSubscribed(topics: ArrayList<String>, topic: String, subscribe: Boolean) {
        if (subscribe) {
            if (!topics.contains(topic)) topics.add(topic)
        } else {
            topics.remove(topic)
        }
        // As in SplashActivity, a Firebase that is not set up only skips the (un)subscription.
        try {
            if (subscribe) {
                FirebaseMessaging.getInstance().subscribeToTopic(topic)
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            }
        } catch (e: IllegalStateException) {
            // Subscription failures are ignored.
        }
    }
}
