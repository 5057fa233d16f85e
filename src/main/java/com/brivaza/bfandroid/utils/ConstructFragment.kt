/*
 * Turns a Bundle built by ConstructFragmentBundle back into a Fragment. fromBundle reads the
 * FragmentTypes value stored under "BundleFragment" and hands off to one private builder per type.
 * Each builder creates a new fragment and gives it the whole incoming bundle as its arguments,
 * type key included. The fragment then reads its own keys, such as "ViewModelKey", from that same
 * bundle. A caller must therefore put the type key and the fragment's data into one bundle.
 */
package com.brivaza.bfandroid.utils

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.brivaza.bfandroid.ui.activity.FragmentTypes
import com.brivaza.bfandroid.ui.fragment.AboutFragment
import com.brivaza.bfandroid.ui.fragment.ContentContainerFragment
import com.brivaza.bfandroid.ui.fragment.EditNotificationsFragment
import com.brivaza.bfandroid.ui.fragment.EditSitesFragment
import com.brivaza.bfandroid.ui.fragment.InformationFragment
import com.brivaza.bfandroid.ui.fragment.MenuFragment
import com.brivaza.bfandroid.ui.fragment.SearchFragment
import com.brivaza.bfandroid.ui.fragment.SearchResultsFragment

class ConstructFragment {

    companion object {

        fun fromBundle(bundle: Bundle): Fragment {

            // If the key is missing or holds something that is not a FragmentTypes value, the as?
            // cast gives null, and a blank Fragment is returned instead of an exception being
            // thrown.
            val fragmentType = bundle.getSerializable("BundleFragment") as? FragmentTypes ?: return Fragment()

            return when (fragmentType) {
                // NONE is what ConstructFragmentBundle.forEmpty writes, and it also yields a plain
                // Fragment with no arguments set.
                FragmentTypes.NONE -> Fragment()
                FragmentTypes.MENU -> forMenu(bundle)
                FragmentTypes.CONTENT_CONTAINER -> forContentContainer(bundle)
                FragmentTypes.EDIT_SITES -> forEditSites(bundle)
                FragmentTypes.EDIT_NOTIFICATIONS -> forEditNotifications(bundle)
                FragmentTypes.SEARCH -> forSearch(bundle)
                FragmentTypes.SEARCH_RESULTS -> forSearchResults(bundle)
                FragmentTypes.INFO -> forInfo(bundle)
                FragmentTypes.ABOUT -> forAbout(bundle)
                else -> TODO("Invalid Fragment Type")
            }
        }

        private fun forContentContainer(bundle: Bundle) : Fragment {

            val frag = ContentContainerFragment()
            // The bundle object itself becomes the arguments, not a copy made here; every other
            // builder below does the same.
            frag.arguments = bundle
            return frag
        }

        private fun forSearch(bundle: Bundle) : Fragment {

            val frag = SearchFragment()
            frag.arguments = bundle
            return frag
        }

        private fun forSearchResults(bundle: Bundle) : Fragment {

            val frag = SearchResultsFragment()
            frag.arguments = bundle
            return frag
        }

        private fun forEditSites(bundle: Bundle) : Fragment {

            val frag = EditSitesFragment()
            frag.arguments = bundle
            return frag
        }

        private fun forAbout(bundle: Bundle) : Fragment {

            val frag = AboutFragment()
            frag.arguments = bundle
            return frag
        }

        private fun forMenu(bundle: Bundle) : Fragment {

            val frag = MenuFragment()
            frag.arguments = bundle
            return frag
        }

        private fun forInfo(bundle: Bundle) : Fragment {

            val frag = InformationFragment()
            frag.arguments = bundle
            return frag
        }

        private fun forEditNotifications(bundle: Bundle) : Fragment {

            val frag = EditNotificationsFragment()
            frag.arguments = bundle
            return frag
        }
    }
}
