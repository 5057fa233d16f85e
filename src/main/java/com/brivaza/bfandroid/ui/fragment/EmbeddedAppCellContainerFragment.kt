/*
 * Shows the embedded apps passed in the fragment's "embeddedAppParams" argument as a list of
 * tappable cells, each with a title and thumbnail. onCreateView installs the adapter and calls
 * refresh, which copies the apps into the inherited items list that the adapter reads for its
 * count and binding. A tap on a cell goes through the view holder to navigateToEmbeddedApp. That
 * method sets the shared BFApplication.navigationLocked flag, loads the tapped app's config in a
 * coroutine, builds a ContentViewModel from it and pushes its content once the model reports
 * Finished. Each outcome clears the lock and the cell's spinner again.
 */
package com.brivaza.bfandroid.ui.fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.utils.parentActivity
import com.brivaza.bfandroid.utils.ConstructFragmentBundle
import com.brivaza.bfcommon.BFAnalytics
import com.brivaza.bfcommon.BFAnalyticsEventManager
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.models.appconfig.BFApp
import com.brivaza.bfsdk.models.appconfig.BFEmbeddedApp
import com.brivaza.bfsdk.viewmodels.ContentViewModel
import com.brivaza.bfsdk.viewmodels.ContentViewModelStatus
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import kotlinx.coroutines.launch

class EmbeddedAppCellContainerFragment : CellContainerFragment() {

    /**
     * Built in onCreateView from the plural app label, so a label of "Apps" gives "No Apps".
     * refresh shows it when the list is empty.
     */
    private var emptyContainerMessage : String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        val currentBundle = requireArguments()
        val contentViewModel = BFApplication.getViewModelFromBundle(currentBundle)
        // This must be set before refresh() below, because refresh reads it for the empty case.
        emptyContainerMessage = "No ${contentViewModel.labels.appLabelPlural}"

        // The adapter keeps a reference to this fragment and reads its items directly, so no copy
        // of the list is handed over.
        containerRecyclerView.adapter =
            EmbeddedAppAdapter(this)

        refresh()
        return view
    }

    override fun refresh() {

        isLoading(true)
        // Clearing first keeps repeated refreshes from appending the same apps again.
        items.clear()
        val currentBundle = requireArguments()
        // The bundle must carry a BFEmbeddedApp under this key, and the !! throws if it is absent.
        val params = currentBundle.getParcelable<BFEmbeddedApp>("embeddedAppParams")!!

        containerRecyclerView.adapter!!.notifyDataSetChanged()
        containerMessage.text = ""

        for (embeddedApp in params.embeddedApps) {
            items.add(embeddedApp)
        }

        // Zero apps shows the empty message, for example "No Apps". Otherwise the message stays
        // blank.
        if (items.size > 0) {
            containerMessage.text = ""
        } else {
            containerMessage.text = emptyContainerMessage
        }

        containerRecyclerView.adapter!!.notifyDataSetChanged()
        isLoading(false)
    }

    override fun sendViewToFront() {
        super.sendViewToFront()
        BFAnalyticsEventManager.sendEvent(BFAnalytics.Shown.EmbeddedAppContainer)
    }

    /**
     * holder is the tapped cell, which shows its spinner while loading. A null embeddedApp throws
     * inside runCatching and so ends in the failure alert.
     */
    private fun navigateToEmbeddedApp(embeddedApp: BFApp?, holder: EmbeddedAppViewHolder) {

        // The global lock drops taps while any navigation is in flight, so a second tap cannot
        // start a parallel load.
        if (BFApplication.navigationLocked)
            return

        BFApplication.navigationLocked = true
        holder.loading = true

        parentActivity.disableLiveLinearPlayer()

        // Launched in the fragment's lifecycle scope, so the coroutine is cancelled when that
        // lifecycle is destroyed.
        lifecycleScope.launch {
            // Only exceptions from fetching the config reach onFailure. The onSuccess block runs
            // outside runCatching.
            runCatching {
                BFApplication.getAppConfigAsync(embeddedApp!!.srcUrl)
            }.onSuccess {
                val contentViewModel = ContentViewModel(
                    clientAPI = BFApplication.getClientAPIInstance(
                        requireContext()
                    ),
                    context = requireContext(),
                    appConfig = it,
                    key = embeddedApp!!.srcUrl
                )

                // The domain is set from the new model before configure() runs.
                BFApplication.setDomainFrom(contentViewModel)

                val contentFragmentBundle = ConstructFragmentBundle.forContentContainer(
                    viewModelKey = embeddedApp!!.srcUrl,
                    isBackButtonVisible = true)
                val newContainerFragmentBundle = ConstructFragmentBundle.forEmpty()

                // Push the embedded app's content once its view model has finished configuring
                contentViewModel.status.observe(this@EmbeddedAppCellContainerFragment) {
                    // Finished pushes the content, and every other status is mapped to an alert
                    // code by the model. Both branches release the lock and the spinner.
                    when(it) {
                        ContentViewModelStatus.Finished -> {
                            // The same empty-fragment bundle fills both side panes around the
                            // central content container.
                            parentActivity.pushContent(
                                leftBundle = newContainerFragmentBundle,
                                centralBundle = contentFragmentBundle,
                                rightBundle = newContainerFragmentBundle
                            )
                            BFApplication.navigationLocked = false
                            holder.loading = false
                        }

                        else -> {
                            BFApplication.showAlert(
                                parentFragmentManager,
                                contentViewModel.getErrorCodeFromStatus(it))

                            BFApplication.navigationLocked = false
                            holder.loading = false
                        }
                    }
                }
                // configure() is called only after the observer is attached, so the status it
                // produces is seen.
                contentViewModel.configure()

            }.onFailure {
                BFApplication.showAlert(parentFragmentManager, BFAlertCode.failedToLoadAppConfig)
                BFApplication.navigationLocked = false
                holder.loading = false
            }
        }
    }

    /**
     * Holds no data of its own. The item count and each bound item come from the fragment's items
     * list.
     */
    private class EmbeddedAppAdapter(private val embeddedAppCellContainer: EmbeddedAppCellContainerFragment)
        : RecyclerView.Adapter<EmbeddedAppViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmbeddedAppViewHolder {
            val embeddedAppView = LayoutInflater.from(parent.context).inflate(R.layout.view_holder_embedded_app, parent, false)
            return EmbeddedAppViewHolder(embeddedAppView, embeddedAppCellContainer)
        }

        override fun onBindViewHolder(holder: EmbeddedAppViewHolder, position: Int) {
            // A position past the end of the list leaves the holder with its previous app.
            if (position < embeddedAppCellContainer.items.size) {
                // The cast relies on refresh filling items only from params.embeddedApps.
                holder.embeddedApp = embeddedAppCellContainer.items[position] as BFApp
            }
        }

        override fun getItemCount(): Int {
            return embeddedAppCellContainer.items.size
        }
    }

    internal class EmbeddedAppViewHolder(itemView: View, private val embeddedAppCellContainer: EmbeddedAppCellContainerFragment)
            : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val embeddedAppTitle: TextView = itemView.findViewById(R.id.embeddedAppTitle)
        private val thumbnailImage: ImageView = itemView.findViewById(R.id.thumbnailImage)
        private val loadingIcon: FrameLayout = itemView.findViewById(R.id.loadingIcon)

        /**
         * Setting an app binds its title and thumbnail. Setting null resets to a blank title and
         * the default background.
         */
        var embeddedApp: BFApp? = null
            set(value) {
                field = value
                if (embeddedApp != null) {
                    embeddedAppTitle.text = embeddedApp!!.title
                    // The medium thumbnail is preferred, and the large one is used only when the
                    // medium URL is null.
                    var thumbnailMediumUrl: Uri? = embeddedApp!!.thumbnailMediumUrl
                    if (thumbnailMediumUrl == null)
                        thumbnailMediumUrl = embeddedApp!!.thumbnailLargeUrl

                    // The default background is shown as a placeholder while Glide loads the
                    // image.
                    val options: RequestOptions = RequestOptions
                        .placeholderOf(R.drawable.default_embedded_app_background)

                    Glide.with(itemView.context).load(thumbnailMediumUrl)
                        .apply(options)
                        .into(thumbnailImage)
                } else {
                    embeddedAppTitle.text = ""
                    thumbnailImage.setImageResource(R.drawable.default_embedded_app_background)
                }
            }

        var loading : Boolean = false
            set(value) {
                field = value
                // INVISIBLE rather than GONE keeps the spinner's space in the layout, so the cell
                // does not resize.
                if (loading)
                    loadingIcon.visibility = View.VISIBLE
                else
                    loadingIcon.visibility = View.INVISIBLE

                }

        init {
            // The whole cell is the click target.
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            // The analytics event is sent only when the cell has an app, but navigation is
            // attempted either way.
            if (embeddedApp != null) {
                BFAnalyticsEventManager.sendEvent(BFAnalytics.Tapped.EmbeddedApp(embeddedApp!!))
            }

            embeddedAppCellContainer.navigateToEmbeddedApp(embeddedApp, this)
        }
    }
}
