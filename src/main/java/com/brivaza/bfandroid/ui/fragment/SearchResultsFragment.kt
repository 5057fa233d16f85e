/*
 * Shows search results inside a themed screen with a back button. It creates either a site or a
 * broadcast results container once the shared view model reports Finished. Its arguments carry the
 * search type, title, section id, optional date bounds and a key that finds the view model through
 * BFApplication. The status observer is attached before configuration is requested, which happens
 * on a fresh start only. Any status other than Finished shows an alert, and both side drawers are
 * locked while this screen is built.
 */
package com.brivaza.bfandroid.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.utils.getParentActivity
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.viewmodels.ContentViewModelStatus
import java.util.Date

class SearchResultsFragment : Fragment() {

    /**
     * Zero epoch millis marks a date bound as unset. getLong also returns 0 for a missing key, so
     * an absent bound and an explicit 0 both mean no date filter.
     */
    private val defaultDate = 0L

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // A missing key reads as 0, which picks the broadcast container below.
        val searchType = arguments?.getInt("searchType")
        // requireArguments throws when arguments are absent, and the title key must be present.
        val searchedTitle = requireArguments().getString("searchedTitle")!!
        val searchedSectionId = requireArguments().getLong("searchedSectionId")
        val searchedAfterDate = arguments?.getLong("searchedAfterDate") ?: defaultDate
        val searchedBeforeDate = arguments?.getLong("searchedBeforeDate") ?: defaultDate

        val view = inflater.inflate(R.layout.fragment_search_results, container, false)
        val viewModelKey = requireArguments().getString("ViewModelKey")!!
        // The key looks the view model up through BFApplication rather than the fragment's own
        // store; the !! throws if none is registered under it.
        val viewModel = BFApplication.getViewModelFromKey(viewModelKey)!!

        view.findViewById<View>(R.id.statusBar).apply {
            setBackgroundColor(viewModel.primaryThemeColor)
            // The status bar strip takes the height BFApplication reports for the system status
            // bar.
            layoutParams.height = BFApplication.getStatusBarHeight(BFApplication.applicationContext().resources)
        }


        view.findViewById<LinearLayout>(R.id.header).apply {
            setBackgroundColor(viewModel.primaryThemeColor)
        }

        view.findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            // While navigation is locked app-wide, back taps are ignored rather than queued.
            if (BFApplication.navigationLocked)
                return@setOnClickListener;

            getParentActivity().popContent()
        }

        // Swipes cannot open either side drawer on this screen, and nothing here unlocks them.
        getParentActivity().lockLeftDrawerSwipe()
        getParentActivity().lockRightDrawerSwipe()

        view.findViewById<View>(R.id.rowContainer).apply {
            setBackgroundColor(viewModel.secondaryThemeColor)
        }

        viewModel
            .status.observe(viewLifecycleOwner, { status ->
                when (status) {
                    ContentViewModelStatus.Finished -> {
                        // A recreated view already holds its restored results container.
                        if (childFragmentManager.findFragmentById(R.id.rowContainer) == null) Bundle().apply {
                            val searchFragment: CellContainerFragment

                            // Any type other than 0 gets the site container, for example 1 or 2,
                            // and only 0 gets the broadcast one. Both read their search params
                            // from the first row of the view model's layout.
                            if (searchType == null || searchType != 0) {
                                putParcelable("siteSearchParams", viewModel.layout.rows[0].siteSearchParams)
                                putString("ViewModelKey", viewModelKey)
                                searchFragment = SiteCellContainerFragment()
                                searchFragment.arguments = this
                            } else {
                                putParcelable("broadcastSearchParams", viewModel.layout.rows[0].broadcastSearchParams)
                                putString("ViewModelKey", viewModelKey)
                                searchFragment = BroadcastCellContainerFragment()
                                searchFragment.arguments = this
                            }

                            // Title and section id are always passed. Date bounds are passed only
                            // when set, so an unset bound keeps the container's own default.
                            searchFragment.filteredTitle = searchedTitle
                            searchFragment.filteredSectionId = searchedSectionId


                            if (searchedAfterDate != defaultDate)
                                searchFragment.filteredAfterDate = Date(searchedAfterDate)

                            if (searchedBeforeDate != defaultDate)
                                searchFragment.filteredBeforeDate = Date(searchedBeforeDate)

                            childFragmentManager.beginTransaction()
                                .add(R.id.rowContainer, searchFragment)
                                .commitNow()
                        }
                    }
                    else -> {
                        // Every other status goes to an alert with the error code the view model
                        // maps it to; status!! throws on a null value.
                        BFApplication.showAlert(parentFragmentManager, viewModel.getErrorCodeFromStatus(status!!))
                    }
                }
            })

        // Only a searchType of exactly 1 configures the view model for site results. A recreated
        // view keeps the results it has.
        val isSiteSearch = searchType != null && 1 == searchType
        if (savedInstanceState == null) viewModel.configureForSearch(isSiteSearch)

        return view
    }
}
