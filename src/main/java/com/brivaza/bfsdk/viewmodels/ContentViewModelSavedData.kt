/*
 * Bundles the app config, sites, sections, layout and a key into one value, which is compared
 * field by field.
 */
package com.brivaza.bfsdk.viewmodels

import com.brivaza.bfsdk.models.api.BFSection
import com.brivaza.bfsdk.models.api.BFSite
import com.brivaza.bfsdk.models.appconfig.BFAppConfig
import com.brivaza.bfsdk.models.appconfig.BFLayout

data class ContentViewModelSavedData(
    val appConfig: BFAppConfig,
    val sites: ArrayList<BFSite>,
    val sections: ArrayList<BFSection>,
    val layout: BFLayout,
    val key: String,
)
