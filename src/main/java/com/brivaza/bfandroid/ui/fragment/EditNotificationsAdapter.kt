/*
 * Adapter for an expandable list in which each group is a NotificationSite and each child is one
 * of that site's sections. In each group, child 0 is a "Select All" or "Deselect All" row, and the
 * label depends on whether the site reports all its sections as selected. Every other child shows
 * its section title. It also shows a check icon when the topic built by
 * EditNotificationsFragment.getTopic from the domain, site and section is among the topics stored
 * by SettingsManager. Row views are reused through convertView, and ids are plain positions.
 */
package com.brivaza.bfandroid.ui.fragment

import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.brivaza.bfandroid.R
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.SettingsManager

internal class EditNotificationsAdapter(val context: FragmentActivity, val sites: ArrayList<NotificationSite>, private val domain: String)
    : BaseExpandableListAdapter() {

    override fun getGroup(groupPosition: Int): Any {
        return sites[groupPosition]
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return sites[groupPosition].sections[childPosition]
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // The id is the child position alone, so two children at the same index in different
        // groups share an id.
        return childPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        var view: View? = convertView
        if (view == null) {
            // A new row is inflated only when there is no recycled view to reuse.
            view = context.layoutInflater.inflate(R.layout.view_holder_expandable_header, null)
        }

        val headerTitle = view?.findViewById<TextView>(R.id.headerTitle)
        headerTitle?.setText(sites[groupPosition].site.title)
        return view!!
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?,
                              parent: ViewGroup?): View {
        var view: View? = convertView
        if (view == null) {
            view = context.layoutInflater.inflate(R.layout.view_holder_expandable_item, null)
        }

        val itemTitle = view?.findViewById<TextView>(R.id.itemTitle)
        val checkIcon = view?.findViewById<ImageView>(R.id.checkIcon)
        // Index 0 holds the select-all row, so the section title stored at sections[0] is never
        // shown. The check icon is hidden there.
        if (childPosition == 0) {
            if (sites[groupPosition].checkIfAllSectionsAreSelected()) {
                itemTitle?.setText("Deselect All")
            }
            else {
                itemTitle?.setText("Select All")
            }
            checkIcon?.visibility = View.INVISIBLE
        }
        else {
            itemTitle?.setText(sites[groupPosition].sections[childPosition].section.title)
            val topic = EditNotificationsFragment.getTopic(domain, sites[groupPosition].site, sites[groupPosition].sections[childPosition].section)
            // The stored topics are fetched again for every child row that is bound, so the icon
            // shows the saved state at bind time.
            if (SettingsManager.fetchNotificationTopics(BFApplication.applicationContext()).contains(topic)) {
                checkIcon?.visibility = View.VISIBLE
            }
            else {
                checkIcon?.visibility = View.INVISIBLE
            }
        }
        return view!!
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun getGroupCount(): Int {
        return sites.size
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // This count includes the select-all row at index 0.
        return sites[groupPosition].sections.size
    }
}
