/*
 * Shows the sites from the view model named in the fragment arguments as a sortable,
 * title-filterable list, with favorited sites moved to the top and a star toggle on each row.
 * refresh rebuilds the shared items list: it reloads favorites, sorts vm.sites by the search
 * parameters, moves favorites first, then applies the title filter. SiteAdapter and SiteViewHolder
 * read items and favorites directly from the fragment, so both hold the fragment rather than
 * copies. Tapping a row builds a separate ContentViewModel for that site and pushes a content
 * container once its status reports Finished.
 */
package com.brivaza.bfandroid.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.utils.ConstructFragmentBundle
import com.brivaza.bfandroid.utils.getParentActivity
import com.brivaza.bfcommon.BFAnalytics
import com.brivaza.bfcommon.BFAnalyticsEventManager
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.models.api.BFSite
import com.brivaza.bfsdk.models.appconfig.BFSiteSearch
import com.brivaza.bfsdk.models.general.BFSortableEnums
import com.brivaza.bfsdk.viewmodels.ContentViewModel
import com.brivaza.bfsdk.viewmodels.ContentViewModelStatus
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.util.Locale
import kotlin.comparisons.compareValues

class SiteCellContainerFragment : CellContainerFragment() {
    /**
     * Saved favorite site ids for the current domain. refreshFavorites replaces the whole list,
     * and view holders read it when binding and when toggling.
     */
    private var favorites = ArrayList<Long>()



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The adapter is assigned before refresh runs, because refresh dereferences it with !! and
        // would throw on null.
        containerRecyclerView.adapter = SiteAdapter(this, requireContext())
        refresh()
        return view
    }

    override fun refresh()
    {
        isLoading(true)

        val vm = BFApplication.getViewModelFromBundle(requireArguments())
        val search = requireArguments().getParcelable<BFSiteSearch>("siteSearchParams")!!
        val sites = vm.sites
        // Favorites are reloaded before sorting, so the favorite ordering below matches what is
        // saved now.
        refreshFavorites()

        items.clear()
        containerRecyclerView.adapter!!.notifyDataSetChanged()

        containerMessage.text = ""
        // These sorts work in place on vm.sites, so the view model's list keeps the new order. Any
        // sortDir other than asc takes the descending branch, and a sortBy other than id or title
        // leaves the order unchanged.
        if (search.sortDir === BFSortableEnums.SortDir.asc)
        {
            if (search.sortBy == BFSortableEnums.SortBy.id) { if (sites.size > 1) { sites.sortBy { it.id }} }
            if (search.sortBy == BFSortableEnums.SortBy.title) { if (sites.size  > 1) { sites.sortBy { it.title }} }
        }
        else
        {
            if (search.sortBy == BFSortableEnums.SortBy.id) { if (sites.size > 1) { sites.sortByDescending { it.id }} }
            if (search.sortBy == BFSortableEnums.SortBy.title) { if (sites.size > 1) { sites.sortByDescending { it.title }} }
        }

        // prioritize favorites
        if (sites.size > 1) {
            // The comparator passes site2 before site1, so a favorite compares as smaller and
            // comes first. Because the sort is stable, the earlier id or title order survives
            // within each group: for [A, B*, C] with B favorited, the result is [B, A, C].
            sites.sortWith(Comparator {
                    site1, site2 -> compareValues(favorites.contains(site2.id), favorites.contains(site1.id))})
        }

        items.addAll(sites)

        if (filteredTitle.isNotEmpty())
        {
            // This swaps in a new list that keeps only BFSite entries whose title contains the
            // filter text, ignoring case in the default locale. For example, "lake" matches "Blue
            // Lake".
            items = ArrayList<Any>(items.filterIsInstance<BFSite>().filter { s -> s.title.lowercase(Locale.getDefault())
                    .contains(filteredTitle.lowercase(Locale.getDefault())) })
        }

        if (items.size > 0) {
            containerMessage.text = ""
        } else {
            containerMessage.text = "No " + vm.labels.siteLabelPlural
        }

        containerRecyclerView.adapter!!.notifyDataSetChanged()
        isLoading(false)
    }

    override fun sendViewToFront() {
        super.sendViewToFront()
        BFAnalyticsEventManager.sendEvent(BFAnalytics.Shown.SiteContainer)
    }

    /**
     * Holds the fragment and reads its items and favorites on every call, so a
     * notifyDataSetChanged after refresh is enough to show the new contents.
     */
    private class SiteAdapter(siteContainer: SiteCellContainerFragment, context: Context) : RecyclerView.Adapter<SiteViewHolder>() {
        private val siteCellContainer: SiteCellContainerFragment?
        private val context: Context?

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SiteViewHolder
        {
            val view = LayoutInflater.from(parent.context).inflate(
                                                        R.layout.view_holder_site, parent, false)
            return SiteViewHolder(view, siteCellContainer!!, context!!)

        }

        override fun onBindViewHolder(holder: SiteViewHolder, position: Int)
        {
            // Positions past the end of items are skipped rather than indexed, which avoids an
            // out-of-range read when the list has shrunk.
            if (position < siteCellContainer!!.items.size)
            {
                holder.bind(siteCellContainer.items[position] as BFSite, siteCellContainer.favorites)
            }
        }

        override fun getItemCount(): Int {
            return siteCellContainer!!.items.size
        }

        init {
            siteCellContainer = siteContainer
            this.context = context
        }
    }

    private class SiteViewHolder
            (itemView: View, siteContainer: SiteCellContainerFragment, context: Context)
                                : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val siteTitle: TextView = itemView.findViewById(R.id.siteTitle)
        private val posterImage: ImageView = itemView.findViewById(R.id.posterImage)
        private val loadingIcon: FrameLayout = itemView.findViewById(R.id.loadingIcon)

        private val favoriteButton = itemView.findViewById<ImageButton>(R.id.heart)
        private val wasFavoritedResourceID = R.drawable.star_filled
        private val wasNotFavoritedResourceID = R.drawable.star_unfilled


        private var site: BFSite? = null
        private val siteCellContainer: SiteCellContainerFragment? = siteContainer
        private val context: Context? = context

        init
        {
            itemView.setOnClickListener(this)
        }

        // The star state comes from the fragment's current favorites list, not from the favorites
        // parameter.
        fun bind(site: BFSite?, favorites: ArrayList<Long>)
        {
            this.site = site
            if (site != null)
            {
                siteTitle.text = site.title
                val imageUrl = site.mediumImage ?: site.largeImage

                val requestOptions = RequestOptions.placeholderOf(R.drawable.default_site_background)
                Glide.with(itemView.context).load(imageUrl).apply(requestOptions).into(posterImage)

                isFavorite(siteCellContainer!!.favorites.contains(site.id))

                // Favorites are checked again at click time, so each tap toggles the state that is
                // saved at that moment.
                favoriteButton.setOnClickListener {
                    setFavorite(!siteCellContainer.favorites.contains(site.id), site.id)
                }
            }
            else
            {
                siteTitle.text = ""
                posterImage.setImageResource(R.drawable.default_site_background)
            }
        }

        fun isLoading(loading: Boolean) {
            loadingIcon.visibility = if (loading) View.VISIBLE else View.INVISIBLE
        }

        // Saves or removes the site for the current domain, updates the star at once, and reloads
        // the fragment's favorites. Rows are only reordered on the next refresh.
        private fun setFavorite(favorite: Boolean, siteID: Long) {
            if (favorite) {
                SettingsManager.saveFavoredSite(context!!, siteID, BFApplication.getDomain())
            } else {
                SettingsManager.removeFavoredSite(context!!, siteID, BFApplication.getDomain())
            }

            isFavorite(favorite)
            siteCellContainer!!.refreshFavorites()
        }

        private fun isFavorite(favorite: Boolean) {
            val backgroundResourceID = if (favorite) wasFavoritedResourceID else wasNotFavoritedResourceID
            favoriteButton.setBackgroundResource(backgroundResourceID)
        }

        override fun onClick(v: View)
        {
            if (this.site != null) {BFAnalyticsEventManager.sendEvent(BFAnalytics.Tapped.Site(this.site!!))}
            // The fragment handles navigation; this holder is passed along so its loading icon can
            // be shown and hidden.
            siteCellContainer!!.navigateToSite(this.site, this)
        }
    }

    /**
     * Shows the row's loading icon, builds a fresh ContentViewModel under a derived key, and
     * pushes the content container once the site finishes configuring.
     */
    private fun navigateToSite(site: BFSite?, holder: SiteViewHolder) {
        val vm = BFApplication.getViewModelFromBundle(requireArguments())
        val vmKey = requireArguments().getString("ViewModelKey")!!
        getParentActivity().disableLiveLinearPlayer()
        holder.isLoading(true)
        // The derived key becomes, for example, "homeVMSearch" for a vmKey of "homeVM". The same
        // key goes into the content container bundle so it uses this view model.
        val tmpKey = vmKey + "Search"
        val siteVM = ContentViewModel(BFApplication.getClientAPIInstance(requireContext()), requireContext(), vm.appConfig, tmpKey)

        val contentContainerBundle = ConstructFragmentBundle.forContentContainer(tmpKey, true)
        val emptyBundle = ConstructFragmentBundle.forEmpty()

        // Only Finished sets the domain from siteVM, pushes content, and returns. Every other
        // status, null included, shows an alert built from that status and stops the row's loading
        // icon.
        siteVM.status.observe(this) { s ->
            if (s != null) {
                when (s) {
                    ContentViewModelStatus.Finished -> {
                        BFApplication.setDomainFrom(siteVM)
                        getParentActivity().pushContent(emptyBundle, contentContainerBundle, emptyBundle)
                        holder.isLoading(false)
                        return@observe
                    }
                    else -> {}
                }
            }
            BFApplication.showAlert(parentFragmentManager, siteVM.getErrorCodeFromStatus(s))
            holder.isLoading(false)
        }

        // Configuration starts after the observer is attached, so the status changes it produces
        // reach the observer.
        siteVM.configureForSite(site!!)
    }

    private fun refreshFavorites()
    {
        // Reads favorites scoped to the current domain, so switching domain through setDomainFrom
        // changes which sites count as favorites.
        favorites = SettingsManager.fetchFavoredSites(requireContext(), BFApplication.getDomain())
    }
}
