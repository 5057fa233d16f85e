/*
 * Builds the argument bundles that ConstructFragment.fromBundle later turns into fragments. Each
 * builder stores its fragment's data plus a FragmentTypes value under "BundleFragment". fromBundle
 * switches on that key, so a bundle without it yields a blank fragment. Every builder except
 * forEmpty and forInfo also stores a "ViewModelKey" string.
 */
package com.brivaza.bfandroid.utils

import android.os.Bundle
import com.brivaza.bfandroid.ui.activity.FragmentTypes
import com.brivaza.bfsdk.models.appconfig.BFAbout
import com.brivaza.bfsdk.models.appconfig.BFEditSites
import com.brivaza.bfsdk.models.appconfig.BFSearch

class ConstructFragmentBundle {

    companion object {

        fun forMenu(viewModelKey: String) : Bundle {

            val bundle = Bundle()
            bundle.putString("ViewModelKey", viewModelKey)
            // FragmentTypes is written with putSerializable, which is why fromBundle reads it back
            // with getSerializable and a cast.
            bundle.putSerializable("BundleFragment", FragmentTypes.MENU)
            return bundle
        }

        fun forContentContainer(viewModelKey: String, isBackButtonVisible: Boolean) : Bundle {

            val bundle = Bundle()
            bundle.putBoolean("isBackButtonVisible", isBackButtonVisible)
            bundle.putString("ViewModelKey", viewModelKey)
            bundle.putSerializable("BundleFragment", FragmentTypes.CONTENT_CONTAINER)
            return bundle
        }

        fun forEmpty() : Bundle {

            val bundle = Bundle()
            // Only the type key is set, so fromBundle maps this bundle to a bare Fragment with no
            // arguments.
            bundle.putSerializable("BundleFragment", FragmentTypes.NONE)
            return bundle
        }

        fun forSearch(search: BFSearch, viewModelKey: String) : Bundle {

            val bundle = Bundle()
            // BFSearch goes in through putParcelable, so it has to implement Parcelable; the same
            // holds for BFEditSites and BFAbout below.
            bundle.putParcelable("search", search)
            bundle.putString("ViewModelKey", viewModelKey)
            bundle.putSerializable("BundleFragment", FragmentTypes.SEARCH)
            return bundle
        }

        fun forSearchResults(searchedTitle: String,
                             selectedSearchType: Int,
                             searchedSectionId: Long,
                             searchedAfterDate: Long?,
                             searchedBeforeDate: Long?,
                             viewModelKey: String) : Bundle {

            val bundle = Bundle()
            bundle.putInt("searchType", selectedSearchType)
            bundle.putString("searchedTitle", searchedTitle)
            bundle.putLong("searchedSectionId", searchedSectionId)
            // A null date leaves its key out of the bundle instead of storing a placeholder.
            // Bundle.getLong returns 0 for an absent key unless a default is given, so a reader
            // should check containsKey first.
            if (searchedAfterDate != null) {
                bundle.putLong("searchedAfterDate", searchedAfterDate)
            }
            if (searchedBeforeDate != null) {
                bundle.putLong("searchedBeforeDate", searchedBeforeDate)
            }
            bundle.putString("ViewModelKey", viewModelKey)
            bundle.putSerializable("BundleFragment", FragmentTypes.SEARCH_RESULTS)
            return bundle
        }

        fun forInfo(title: String?, description: String?) : Bundle {

            val bundle = Bundle()
            // Title and description are each added only when non-null; if both are null, the
            // bundle carries only the type key.
            if (title != null) {
                bundle.putString("title", title)
            }
            if (description != null) {
                bundle.putString("description", description)
            }
            bundle.putSerializable("BundleFragment", FragmentTypes.INFO)
            return bundle
        }

        fun forEditNotification(viewModelKey: String) : Bundle {

            val bundle = Bundle()
            bundle.putString("ViewModelKey", viewModelKey)
            bundle.putSerializable("BundleFragment", FragmentTypes.EDIT_NOTIFICATIONS)
            return bundle
        }

        fun forEditSites(viewModelKey: String, editSiteSetting: BFEditSites) : Bundle {

            val bundle = Bundle()
            bundle.putParcelable("editSites", editSiteSetting)
            bundle.putString("ViewModelKey", viewModelKey)
            bundle.putSerializable("BundleFragment", FragmentTypes.EDIT_SITES)
            return bundle
        }

        fun forAbout(viewModelKey: String, aboutSetting: BFAbout) : Bundle {

            val bundle = Bundle()
            bundle.putParcelable("about", aboutSetting)
            bundle.putString("ViewModelKey", viewModelKey)
            bundle.putSerializable("BundleFragment", FragmentTypes.ABOUT)
            return bundle
        }

    }
}
