package com.brivaza.bfandroid.ui.activity

/**
 * The screen a fragment bundle builds, stored under "BundleFragment" (enums are Serializable).
 */
enum class FragmentTypes {
    NONE,
    MENU,
    CONTENT_CONTAINER,
    EDIT_SITES,
    EDIT_NOTIFICATIONS,
    SEARCH,
    SEARCH_RESULTS,
    INFO,
    ABOUT
}
