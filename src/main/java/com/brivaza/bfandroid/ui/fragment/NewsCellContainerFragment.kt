/*
 * Downloads an RSS feed whose URL comes from the fragment's "newsParams" argument, groups its
 * items under date headers and shows them in a RecyclerView; tapping a row opens the item's link
 * in a browser tab. refresh() fills newsItems off the main thread, then updateItems() flattens
 * them into the inherited items list as a mix of CellSectionHeader and Item entries. NewsAdapter
 * reads only items, by position, using view type 0 for headers and 1 for news rows. The adapter
 * must be attached before refresh() runs, because refresh() dereferences it with !!.
 */
package com.brivaza.bfandroid.ui.fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.utils.ConstructIntent
import com.brivaza.bfandroid.utils.Item
import com.brivaza.bfandroid.utils.RssParser
import com.brivaza.bfandroid.utils.parentActivity
import com.brivaza.bfcommon.BFAnalytics
import com.brivaza.bfcommon.BFAnalyticsEventManager
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.models.appconfig.BFNews
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat

class NewsCellContainerFragment : CellContainerFragment() {

    /**
     * Raw feed items in feed order; the adapter never reads this list, only the items list built
     * from it.
     */
    internal val newsItems = ArrayList<Item>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Set before refresh(), whose coroutine calls notifyDataSetChanged on this adapter with
        // !!.
        containerRecyclerView.adapter = NewsAdapter(this)
        refresh()
        return view
    }

    override fun refresh() {
        isLoading(true)
        // A missing "newsParams" argument throws here, before the coroutine starts, so it is not
        // caught below.
        val newsParams = arguments?.getParcelable<BFNews>("newsParams")!!

        lifecycleScope.launch {
            // Both lists are emptied and the adapter notified first, so old rows disappear while
            // the download runs.
            newsItems.clear()
            items.clear()
            containerRecyclerView.adapter!!.notifyDataSetChanged()
            containerMessage.text = ""
            try {
                val parser = RssParser()
                // Download and parsing run on the IO dispatcher; a null stream or null feed throws
                // via !! and lands in the catch.
                val feed = withContext(Dispatchers.IO) {
                    parser.parse(downloadUrl(newsParams.networkRssUrl.toString())!!)
                }
                // Any exception leaves newsItems empty, which shows "No News" instead of an error.
                newsItems.addAll(feed?.items!!)
            } catch (e: Exception) {
                // Could not get a valid feed
            }
            if (newsItems.isEmpty()) {
                containerMessage.text = "No News"
            } else {
                updateItems()
                containerMessage.text = ""
            }
            containerRecyclerView.adapter!!.notifyDataSetChanged()
            isLoading(false)
        }
    }

    override fun sendViewToFront() {
        super.sendViewToFront()
        BFAnalyticsEventManager.sendEvent(BFAnalytics.Shown.NewsContainer)
    }

    @Throws(IOException::class)
    private fun downloadUrl(urlString: String): InputStream? {
        (URL(urlString).openConnection() as? HttpURLConnection)?.run {
            // Milliseconds: a 10 s read timeout and a 15 s connect timeout.
            readTimeout = 10000
            connectTimeout = 15000
            requestMethod = "GET"
            doInput = true
            connect()
            // The stream is handed to the parser unclosed; null is returned only when the
            // connection is not an HttpURLConnection.
            return inputStream
        }
        return null
    }

    internal fun updateItems() {
        val sections = linkedMapOf<String, MutableList<Any>>()

        for (item in newsItems) {
            // The key is the day only, so all items from one calendar day share one header;
            // linkedMapOf keeps the order in which each day first appears.
            val dateFormatter = SimpleDateFormat("MMMM dd, yyyy")
            val sectionTitle = dateFormatter.format(item.pubDate)
            sections.getOrPut(sectionTitle) { mutableListOf() }.add(item)
        }

        // Example: three items, two from one day and one from the next, give five rows: header,
        // item, item, header, item.
        items.clear()
        for ((key, value) in sections) {
            items.add(CellSectionHeader(key))
            items.addAll(value)
        }
    }

    private class NewsViewHolder(itemView: View, private val newsCellContainerFragment: NewsCellContainerFragment) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val newsTitle = itemView.findViewById<TextView>(R.id.newsTitle)
        private val newsImage = itemView.findViewById<ImageView>(R.id.newsImage)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // Rows with no bound item, or an item without a link, ignore taps.
            newsItem?.link?.let {
                BFAnalyticsEventManager.sendEvent(BFAnalytics.Tapped.News(it))
                newsCellContainerFragment.navigateToNewsUrl(it)
            }
        }

        var newsItem: Item? = null
            set(value) {
                field = value
                if (value != null) {
                    newsTitle.text = value.title
                    // The enclosure URL wins over the image URL; a null URL leaves the placeholder
                    // showing.
                    val newsImageUrl = when {
                        (value.enclosure != null) -> value.enclosure?.url
                        (value.image != null) -> value.image?.url
                        else -> null
                    }
                    val requestOptions = RequestOptions.placeholderOf(R.drawable.default_news_background)
                    Glide.with(itemView.context).load(newsImageUrl).apply(requestOptions).into(newsImage)
                } else {
                    newsTitle.text = ""
                    newsImage.setImageResource(R.drawable.default_news_background)
                }
            }
    }

    private fun navigateToNewsUrl(url: Uri) {
        // While navigation is locked the tap is dropped, though onClick has already sent its
        // analytics event.
        if (BFApplication.navigationLocked) {
            return
        }
        // The live player is stopped before the browser is opened.
        parentActivity.disableLiveLinearPlayer()
        val viewModel = BFApplication.getViewModelFromBundle(arguments!!)
        val builder = ConstructIntent.toWebBrowser(parentActivity, viewModel.primaryThemeColor)
        builder.launchUrl(activity!!, url)
    }

    private class NewsAdapter(private val newsCellContainerFragment: NewsCellContainerFragment) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == 0) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.view_holder_cell_section_header, parent, false)
                return CellSectionHeaderViewHolder(view)
            }
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_holder_news, parent, false)
            return NewsViewHolder(view, newsCellContainerFragment)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is CellSectionHeaderViewHolder) {
                holder.header = newsCellContainerFragment.items[position] as CellSectionHeader
            }
            // The bounds check skips binding a position the items list no longer holds.
            if (holder is NewsViewHolder && position < newsCellContainerFragment.items.size) {
                holder.newsItem = newsCellContainerFragment.items[position] as Item
            }
        }

        override fun getItemCount(): Int {
            return newsCellContainerFragment.items.size
        }

        override fun getItemViewType(position: Int): Int {
            // Out-of-range positions get type 1, so they are built as news rows.
            return if (position < newsCellContainerFragment.items.size && newsCellContainerFragment.items[position] is CellSectionHeader) 0 else 1
        }
    }

    private class CellSectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var header: CellSectionHeader? = null
            set(value) {
                field = value
                if (value != null) {
                    headerTitle.text = value.label
                }
            }

        private val headerTitle = itemView.findViewById<TextView>(R.id.headerTitle)
    }

}
