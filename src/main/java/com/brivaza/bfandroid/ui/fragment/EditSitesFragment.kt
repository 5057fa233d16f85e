/*
 * Shows the view model's sites in a list, optionally sorted, with a star on each row that adds the
 * site to or removes it from the domain's favoured sites. onCreateView reads the BFEditSites
 * setting from the arguments for the title and sort order, styles the header with the view model's
 * theme colours, and hands a sorted copy of the sites to EditSitesAdapter. Each row reads its
 * favourite state from SettingsManager when bound and writes it back when the star is tapped, so
 * storage, not the adapter, holds the state. Back and info taps are dropped while navigation is
 * locked.
 */
package com.brivaza.bfandroid.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.utils.getParentActivity
import com.brivaza.bfcommon.BFAnalytics
import com.brivaza.bfcommon.BFAnalyticsEventManager
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.models.api.BFSite
import com.brivaza.bfsdk.models.appconfig.BFEditSites
import com.brivaza.bfsdk.models.general.BFSortableEnums

/**
 * Lists the view model's sites and lets the user mark favourites. Favourites are stored per
 * domain, the same list SiteCellContainerFragment sorts first.
 */
class EditSitesFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The arguments must carry a BFEditSites under "editSites"; without it the !! throws a
        // NullPointerException.
        val editSites = requireArguments().getParcelable<BFEditSites>("editSites")!!
        val viewModel = BFApplication.getViewModelFromBundle(requireArguments())

        val rootView = inflater.inflate(R.layout.fragment_edit_sites, container, false)

        rootView.findViewById<View>(R.id.statusBar).apply {
            setBackgroundColor(viewModel.primaryThemeColor)
            // The status bar strip is tinted with the primary colour and sized to the status bar
            // height taken from the app's resources.
            layoutParams.height = BFApplication.getStatusBarHeight(BFApplication.applicationContext().resources)
        }
        rootView.findViewById<LinearLayout>(R.id.header).setBackgroundColor(viewModel.primaryThemeColor)
        rootView.findViewById<TextView>(R.id.headerTitle).text = editSites.title
        rootView.findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            // While navigation is locked the tap is dropped, with no analytics event and no pop.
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

        // A copy is sorted, so the view model's own order is left as it was. Only id and title
        // sorts apply; any direction other than desc sorts ascending.
        val sites = ArrayList(viewModel.sites)
        val comparator: Comparator<BFSite>? = when (editSites.sortBy) {
            BFSortableEnums.SortBy.id -> compareBy { it.id }
            BFSortableEnums.SortBy.title -> compareBy { it.title }
            else -> null
        }
        comparator?.let {
            // For example, sortBy id with sortDir desc turns ids 5, 9, 2 into 9, 5, 2, and with
            // any other sortDir into 2, 5, 9.
            sites.sortWith(if (editSites.sortDir == BFSortableEnums.SortDir.desc) it.reversed() else it)
        }

        val listView = rootView.findViewById<ListView>(R.id.editSitesListView)
        listView.setBackgroundColor(viewModel.secondaryThemeColor)
        listView.adapter = EditSitesAdapter(sites)
        // With no sites the list gives way to a message, as the site row says "No <sites>".
        listView.emptyView = rootView.findViewById<TextView>(R.id.editSitesMessage).apply {
            setBackgroundColor(viewModel.secondaryThemeColor)
            text = "No " + viewModel.labels.siteLabelPlural
        }

        return rootView
    }

    private class EditSitesAdapter(val sites: ArrayList<BFSite>) : BaseAdapter() {

        override fun getItem(position: Int): Any {
            return sites[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return sites.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row gets every field set again, including the star's listener, so a
            // reused row never acts for the site it showed before.
            val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.view_holder_edit_site, parent, false)
            val site = sites[position]
            val context = parent.context
            val domain = BFApplication.getDomain()

            view.findViewById<TextView>(R.id.siteTitle).text = site.title
            val heart = view.findViewById<ImageButton>(R.id.heart)
            // The stored list is read on every bind, so a favourite changed elsewhere shows the
            // next time the row is bound.
            showFavorite(heart, SettingsManager.fetchFavoredSites(context, domain).contains(site.id))
            heart.setOnClickListener {
                // The new state comes from storage at tap time, not from the icon, so each tap
                // flips what is saved.
                val favorite = !SettingsManager.fetchFavoredSites(context, domain).contains(site.id)
                if (favorite) {
                    SettingsManager.saveFavoredSite(context, site.id, domain)
                } else {
                    SettingsManager.removeFavoredSite(context, site.id, domain)
                }
                // Only this row's icon changes, so the adapter is not notified.
                showFavorite(heart, favorite)
            }
            return view
        }

        private fun showFavorite(heart: ImageButton, favorite: Boolean) {
            heart.setBackgroundResource(if (favorite) R.drawable.star_filled else R.drawable.star_unfilled)
        }
    }
}
