/*
 * Models analytics occurrences as a closed hierarchy: values are grouped under Loading, Tapped,
 * Event and Shown, and every concrete case is either a data class carrying its payload or a
 * payload-free object. Because the hierarchy is sealed, a `when` over these types in this module
 * can be exhaustive, so adding a case makes such expressions stop compiling until they handle it.
 */
package com.brivaza.bfcommon

import android.net.Uri
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.models.api.BFSite
import com.brivaza.bfsdk.models.appconfig.BFApp
import com.brivaza.bfsdk.models.appconfig.BFBroadcastSearch
import com.brivaza.bfsdk.viewmodels.BroadcastFilterModel

sealed class BFAnalytics {

    sealed class Loading : BFAnalytics() {
        /**
         * Equality and hashCode come from both the search parameters and the filter.
         */
        data class Broadcasts(val broadcastSearchParams: BFBroadcastSearch, val filter: BroadcastFilterModel) : Loading()
        data class FromDisk(val item: String) : Loading()
        data class FromMemory(val item: String) : Loading()
    }

    sealed class Tapped : BFAnalytics() {
        data class Broadcast(val broadcast: BFBroadcast): Tapped()
        data class Site(val site: BFSite): Tapped()
        data class EmbeddedApp(val app: BFApp): Tapped()
        data class News(val uri: Uri): Tapped()
        /**
         * Payload-free cases are singletons, so every use refers to one shared instance.
         */
        object Login: Tapped()
        object Logout: Tapped()
        object Back: Tapped()
        data class MenuItem(val settingType: String) : Tapped()
        data class MenuItemWithLink(val link: String) : Tapped()
        object Search: Tapped()
    }

    sealed class Event : BFAnalytics() {
        object LoggedIn: BFAnalytics()
    }

    sealed class Shown : BFAnalytics() {
        object ContentContainer : Shown()
        object SiteContainer : Shown()
        object EmbeddedAppContainer : Shown()
        object BroadcastContainer : Shown()
        object PlayerActivityNormal: Shown()
        object PlayerActivityNotification: Shown()
        object NewsContainer : Shown()
        object Info : Shown()
        /**
         * Unlike the other Shown cases, this one records which alert code was displayed.
         */
        data class Alert(val code: BFAlertCode): Shown()
        object Search: Shown()
        object Social: Shown()
        object UserLogin: Shown()

    }
}
