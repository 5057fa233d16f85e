package com.brivaza.bfcommon

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.FragmentManager
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.BFAlertCodes
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.adapters.Cache
import com.brivaza.bfsdk.clientapi.BFClientAPI
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.request.AppAuthTokenUserRequest
import com.brivaza.bfsdk.clientapi.request.AppAuthTokenUserStatusRequest
import com.brivaza.bfsdk.clientapi.request.BroadcastRequest
import com.brivaza.bfsdk.clientapi.request.PlaylistRequest
import com.brivaza.bfsdk.clientapi.request.SectionRequest
import com.brivaza.bfsdk.clientapi.request.SiteRequest
import com.brivaza.bfsdk.clientapi.request.TokenUserLogOutRequest
import com.brivaza.bfsdk.clientapi.response.AppAuthTokenUserResponse
import com.brivaza.bfsdk.clientapi.response.AppAuthTokenUserStatusResponse
import com.brivaza.bfsdk.clientapi.response.BroadcastResponse
import com.brivaza.bfsdk.clientapi.response.PlaylistResponse
import com.brivaza.bfsdk.clientapi.response.SectionResponse
import com.brivaza.bfsdk.clientapi.response.SiteResponse
import com.brivaza.bfsdk.clientapi.response.TokenUserLogOutResponse
import com.brivaza.bfsdk.location.BFCellReceiver
import com.brivaza.bfsdk.location.BFNativeReceiver
import com.brivaza.bfsdk.location.BFWifiReceiver
import com.brivaza.bfsdk.models.appconfig.BFAppConfig
import com.brivaza.bfsdk.models.appconfig.BFVCloud
import com.brivaza.bfsdk.viewmodels.ContentViewModel
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/***
 * Global singleton class for current app session.

        Domain defaults to vcloud.videoservice.example.
Use setClientWithDomain or setDomainFrom to change it.
*/
class BFApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        setInstance(this)
    }

    companion object {

        var navigationLocked = false // Lock navigation items

        private var instance : BFApplication? = null

        /**
         * Read each time a dialog is created, so changing it affects only dialogs shown
         * afterwards.
         */
        var useAppCompatTheme = false

        /**
         * Used both as the domain the shared client is built with and as the fallback in
         * getDomain.
         */
        private val defaultDomain = "vcloud.videoservice.example"

        // Singleton of client API object
        @Volatile
        private var clientAPIInstance: BFClientAPI? = null

        /**
        Gets a copy of the current view model for the key
         * */
        fun getViewModelCopyFromKey(key : String) : ContentViewModel? {

            // Every view-model helper passes the same shared client and application context, so
            // all view models talk to the current domain.
            return ContentViewModel.getViewModelCopyFromKey(  getClientAPIInstance(applicationContext()),
                                                                        applicationContext(),
                                                                        key)
        }

        /**
        Gets the ContentViewModel for the key
         * */
        fun getViewModelFromKey(key : String) : ContentViewModel? {

            return ContentViewModel.getViewModelFromKey(  getClientAPIInstance(applicationContext()),
                                                                    applicationContext(),
                                                                    key)
        }

        /**
        Gets the ContentViewModel for the bundle
         * */
        fun getViewModelFromBundle(bundle : Bundle) : ContentViewModel {

            return ContentViewModel.getViewModelFromBundle(  getClientAPIInstance(applicationContext()),
                                                                    applicationContext(),
                                                                    bundle)
        }

        /**
        Gets the ContentViewModel for the intent
         * */
        fun getViewModelFromIntent(intents : Intent) : ContentViewModel {

            return ContentViewModel.getViewModelFromIntent(  getClientAPIInstance(applicationContext()),
                                                                    applicationContext(),
                                                                    intents)

        }

        /**
        Saves a view model under the key.
         * */
        fun saveViewModel(key : String, contentViewModel: ContentViewModel) {
            // Stored under the key. getViewModelFromKey and hasViewModel read it back with the
            // same key.
            ContentViewModel.saveViewModel(applicationContext(), key, contentViewModel)
        }

        /**
        Checks to see if a Content View Model exists
         * */
        fun hasViewModel(key : String?) : Boolean {
            // Unlike the other view-model helpers here, this one does not touch
            // applicationContext() or the client, so it does not depend on setInstance.
            return ContentViewModel.hasViewModel(key)
        }

        /**
        Returns the statusBarHeight from Resources or zero if not found
         * */
        fun getStatusBarHeight(resources: Resources) : Int {

            // getIdentifier returns 0 when the resource does not exist, and 0 is never a valid
            // resource id.
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")

            return if (resourceId > 0) {
                resources.getDimensionPixelSize(resourceId)
            } else {
                0
            }
        }

        /**
        Shows an alert with a specific Alert Code. Network is checked first to see if there is an error.
         */
        fun showAlert(fragmentManager: FragmentManager, alertCode: BFAlertCode) {

            // The title is always built from the caller's alertCode. Only the analytics event and
            // the message use alertErrorCode, which may be swapped for noNetworkConnectionError.
            var alertErrorCode = alertCode

            if (!isOnline(applicationContext())) {
                alertErrorCode = BFAlertCode.noNetworkConnectionError
            }

            // Send an event for viewShown alert
            val event = BFAnalytics.Shown.Alert(alertErrorCode)
            BFAnalyticsEventManager.sendEvent(event)

            val alertDialog = BFAlertDialog.createDialog(
                BFAlertCodes.getAlertTitleFrom(alertCode),
                BFAlertCodes.formatErrorMessage(alertErrorCode),
                useAppCompatTheme)

            if (!alertDialog.isAdded) {
                // Showing a DialogFragment after state has been saved throws
                // IllegalStateException. In that case the dialog is silently dropped instead.
                if (!fragmentManager.isDestroyed && !fragmentManager.isStateSaved) {
                    alertDialog.show(fragmentManager, "AlertDialog")
                }
            }

        }

        /**
         * Shows an alert for the alert code with a custom message.
         */
        fun showAlertWithCustomMessage(fragmentManager: FragmentManager,
                                       alertCode: BFAlertCode,
                                       customMessage: String) {

            // Only the analytics event uses the substituted code. Both title and custom message
            // are built from the caller's alertCode.
            var alertErrorCode = alertCode

            if (!isOnline(applicationContext())) {
                alertErrorCode = BFAlertCode.noNetworkConnectionError
            }

            // Send an event for viewShown alert
            val event = BFAnalytics.Shown.Alert(alertErrorCode)
            BFAnalyticsEventManager.sendEvent(event)

            val alertDialog = BFAlertDialog.createDialog(
                BFAlertCodes.getAlertTitleFrom(alertCode),
                BFAlertCodes.formatErrorMessageWithCustomMessage(alertCode, customMessage),
                useAppCompatTheme)

            if (!alertDialog.isAdded) {
                // Skips showing instead of throwing once the fragment manager is destroyed or its
                // state is saved.
                if (!fragmentManager.isDestroyed && !fragmentManager.isStateSaved) {
                    alertDialog.show(fragmentManager, "AlertDialog")
                }
            }
        }

        /**
         * Shows an alert with a custom title and custom message
         */
        fun showAlert(fragmentManager: FragmentManager, title: String, message: String) {

            val alertDialog = BFAlertDialog.createDialog(
                title,
                message,
                useAppCompatTheme)

            // No analytics event and no network check on this overload. It only guards against a
            // destroyed or saved-state fragment manager.
            if (!alertDialog.isAdded) {
                if (!fragmentManager.isDestroyed && !fragmentManager.isStateSaved) {
                    alertDialog.show(fragmentManager, "AlertDialog")
                }
            }
        }

        /**
         * Sets the client API with a specific domain taken from the view model
         */
        fun setDomainFrom(viewModel: ContentViewModel) {
            val cloud: BFVCloud = viewModel.appConfig.getvCloud()
            // This changes the domain on the shared client, so it affects every later request from
            // any caller, not just this view model.
            getClientAPIInstance(applicationContext()).domain = cloud.domain
        }

        /**
         * Gets the redirect url used for auth login redirect.
         */
        fun getRedirectURL(context: Context, deviceGuid: String) : String {
            val authPath = "videoapp.example/auth_complete"
            // The package name is the redirect scheme, so the auth redirect opens this app. The
            // host and path are taken from authPath.
            val redirectScheme = context.packageName
            return getClientAPIInstance(applicationContext()).appAuthTokenLoginURL(deviceGuid, redirectScheme, authPath)
        }

        /**
        Gets the hosted domain from the client API
         */
        fun getDomain() : String {
            // The client keeps the domain it was built with, defaultDomain, until setDomain
            // changes it; a null one is reported as defaultDomain.
            return getClientAPIInstance(applicationContext()).domain ?: defaultDomain
        }

        /**
         * Sets the client API with custom domain server changes
         */
        fun setClientWithDomain(domain: String) {
            // Same effect as setDomainFrom, but takes the domain directly. Every later request
            // uses it.
            getClientAPIInstance(applicationContext()).domain = domain
        }

        /**
         * Gets the application context.
         * @return An instance of the application context.
         */
        fun applicationContext() : Context {
            // Throws NullPointerException until setInstance has run. Nearly every helper in this
            // companion goes through here, so setInstance must come before any of them.
            return instance!!.applicationContext
        }

        /**
         * Sets the instance to this BFApplication.
         * @param instance The application instance.
         */
        fun setInstance(instance: BFApplication) {
            BFApplication.instance = instance
        }

        /**
         * Checks to see if network connectivity is available: a cellular, Wi-Fi or Ethernet network.
         */
        private fun isOnline(context: Context): Boolean {

            // activeNetwork needs API 23 (M). Below that the capability checks are skipped
            // entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val connectivityManager = context
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val capabilities = connectivityManager
                    .getNetworkCapabilities(connectivityManager.activeNetwork)
                // getNetworkCapabilities returns null when there is no active network.
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return true
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return true
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        return true
                    }
                }
                return false
            }
            return true
        }

        /**
         * Async processing of getAppConfig.
         * @param appConfigUrl The hosted location of the json app config
         * @see getClientAPIInstance
         */
        suspend fun getAppConfigAsync(appConfigUrl : String) : BFAppConfig {
            // The continuation must be resumed exactly once. A callback that fires twice makes the
            // second resume throw IllegalStateException. The wait cannot be cancelled, because
            // suspendCoroutine has no cancellation hook.
            return suspendCoroutine { cont ->

                getClientAPIInstance(applicationContext()).getAppConfig(appConfigUrl, object : Callback<BFAppConfig> {
                    override fun onResponse(response: BFAppConfig) {

                        // Save the view model keyed by the app config url
                        saveViewModel(appConfigUrl, ContentViewModel(getClientAPIInstance(applicationContext()), applicationContext(), response, appConfigUrl))

                        cont.resume(response)
                    }

                    override fun onFailure(t: Throwable) {
                        // The failure is rethrown from the suspending call, so callers catch it
                        // with try/catch around the await.
                        cont.resumeWithException(t)
                    }

                })
            }
        }

        /**
         * Suspend function to get a broadcast from the BFClientAPI async.
         * @param broadcastRequest Request object for getBroadcastsAsync
         * @see getClientAPIInstance
         */
        suspend fun getBroadcastsAsync(broadcastRequest: BroadcastRequest) : BroadcastResponse {
            return suspendCoroutine { cont ->

                getClientAPIInstance(applicationContext()).getBroadcasts(broadcastRequest, object : Callback<BroadcastResponse> {

                    // Same pattern as getAppConfigAsync: one callback, one resume. Nothing is
                    // cached here.
                    override fun onResponse(response: BroadcastResponse) { cont.resume(response) }

                    override fun onFailure(t: Throwable) { cont.resumeWithException(t) }

                })
            }
        }

        /**
         * Get a list of broadcasts from the BFClientAPI.
         * @param broadcastRequest Request object for getBroadcasts
         * @param callBack The call back object.
         * @see getClientAPIInstance
         */
        fun getBroadcasts(broadcastRequest: BroadcastRequest, callBack: Callback<BroadcastResponse>) {
            // Callback form of getBroadcastsAsync. The callback is invoked however BFClientAPI
            // delivers it.
            getClientAPIInstance(applicationContext()).getBroadcasts(broadcastRequest, callBack)
        }

        /**
         * Suspend function to get a broadcast site from the BFClientAPI async.
         * @param siteRequest Request object for getSitesAsync
         * @see getClientAPIInstance
         */
        suspend fun getSitesAsync(siteRequest: SiteRequest) : SiteResponse {
            return suspendCoroutine { cont ->

                getClientAPIInstance(applicationContext()).getSites(siteRequest, object : Callback<SiteResponse> {

                    override fun onResponse(response: SiteResponse) { cont.resume(response) }

                    override fun onFailure(t: Throwable) { cont.resumeWithException(t) }

                })
            }
        }

        /**
         * Suspend function to get a list of broadcast sections from the BFClientAPI async.
         * @param sectionRequest Request object for getSectionsAsync
         * @see getClientAPIInstance
         */
        suspend fun getSectionsAsync(sectionRequest: SectionRequest) : SectionResponse {
            return suspendCoroutine { cont ->

                getClientAPIInstance(applicationContext()).getSections(sectionRequest, object : Callback<SectionResponse> {

                    override fun onResponse(response: SectionResponse) { cont.resume(response) }

                    override fun onFailure(t: Throwable) { cont.resumeWithException(t) }

                })
            }
        }

        /**
         * Suspend function to get a list of broadcast playlists from the BFClientAPI async.
         * @param playlistRequest Request object for getPlaylistsAsync
         * @see getClientAPIInstance
         */
        suspend fun getPlaylistsAsync(playlistRequest: PlaylistRequest) : PlaylistResponse {
            return suspendCoroutine { cont ->

                getClientAPIInstance(applicationContext()).getPlaylists(playlistRequest, object : Callback<PlaylistResponse> {

                    override fun onResponse(response: PlaylistResponse) { cont.resume(response) }

                    override fun onFailure(t: Throwable) { cont.resumeWithException(t) }

                })
            }
        }

        /**
         * Suspend function to get token user.
         * @param tokenUserRequest Request object for getAppAuthTokenUser
         * @see getClientAPIInstance
         */
        suspend fun getAppAuthTokenUser(tokenUserRequest: AppAuthTokenUserRequest) : AppAuthTokenUserResponse {
            return suspendCoroutine { cont ->

                getClientAPIInstance(applicationContext()).getTokenUser(tokenUserRequest, object : Callback<AppAuthTokenUserResponse> {

                    override fun onResponse(response: AppAuthTokenUserResponse) { cont.resume(response) }

                    override fun onFailure(t: Throwable) { cont.resumeWithException(t) }

                })
            }
        }

        /**
         * Suspend function to logout token user.
         * @param request Request object for logoutAppAuthTokenUser
         * @see getClientAPIInstance
         */
        suspend fun logoutAppAuthTokenUser(request: TokenUserLogOutRequest) : TokenUserLogOutResponse {
            return suspendCoroutine { cont ->

                getClientAPIInstance(applicationContext()).logOutTokenUser(request, object : Callback<TokenUserLogOutResponse> {

                    override fun onResponse(response: TokenUserLogOutResponse) { cont.resume(response) }

                    override fun onFailure(t: Throwable) { cont.resumeWithException(t) }

                })
            }
        }

        /**
         * Suspend function to get broadcast authentication status.
         * @param appAuthStatusTokenRequest Request object for authenticateBroadcastAsync
         * @see getClientAPIInstance
         */
        suspend fun authenticateBroadcastAsync(appAuthStatusTokenRequest: AppAuthTokenUserStatusRequest) : AppAuthTokenUserStatusResponse {
            return suspendCoroutine { cont ->

                getClientAPIInstance(applicationContext()).appAuthTokenUserStatus(appAuthStatusTokenRequest, object : Callback<AppAuthTokenUserStatusResponse> {

                    override fun onResponse(response: AppAuthTokenUserStatusResponse) { cont.resume(response) }

                    override fun onFailure(t: Throwable) { cont.resumeWithException(t) }

                })
            }
        }

        /**
         * Gets the instance of the client API for making calls to the server.
         * @param applicationContext The application context
         * @return An instance of the client API
         */
        fun getClientAPIInstance(applicationContext : Context) : BFClientAPI {
            // Double-checked locking. The @Volatile field lets the fast path skip the lock once
            // the instance is built. The second null check inside the lock stops two threads from
            // each building a client.
            return clientAPIInstance ?: synchronized(this) {
                // Only the first caller's context and defaultDomain are used to build the client.
                // Later domain changes go through the domain property on this one shared instance.
                clientAPIInstance ?: BFClientAPI(applicationContext, defaultDomain).also { clientAPIInstance = it }
            }
        }

        /**
         * Log Stack Trace:  Log.d("TAG", Thread.currentThread().stackTrace...
         * (Only works when debugging the app. Will check if debug app. First)
         *
         */
        fun logStackTrace(withTag: String = "") {

            if (isDebugApp()) {
                // The trace includes the frames for getStackTrace and logStackTrace themselves at
                // the top.
                val stackTraceElements = Thread.currentThread().stackTrace
                val stackTraceStr = buildStackTraceString(stackTraceElements)
                if (stackTraceStr != null) {
                    Log.d(withTag, stackTraceStr)
                }
            }
        }

        /**
         * Builds string log for Log Stack Trace.
         */
        private fun buildStackTraceString(stackTraceElements: Array<StackTraceElement>?): String {
            // A null array gives an empty string rather than null.
            if (stackTraceElements == null) {
                return ""
            }

            val stringBuilder = StringBuilder()

            // Each frame is written as its toString() followed by "\n". For a three-frame trace
            // that gives three lines, each ending in a newline.
            for (element in stackTraceElements) {
                stringBuilder.append(
                    element.toString()
                )
                stringBuilder.append("\n")
            }
            return stringBuilder.toString()
        }

        /**
         * Checks to see if the app is a debug app. Always returns false.
         * @see logStackTrace
         */
        fun isDebugApp() : Boolean
        {
            return false
        }

        /**
         * Resets the cache and the settings manager.
         */
        fun resetCache(domain: String) {
            // The cache is cleared before the settings are reset. Both use the application
            // context, so setInstance must already have run.
            Cache(applicationContext()).resetCache()

            // The domain is passed through to SettingsManager.reset; this method does not change
            // the client's domain.
            SettingsManager.reset(applicationContext(), domain)
        }

        /**
         * Shows the support alert with information about location features and permissions.
         */
        fun showSupportAlert(fragmentManager: FragmentManager) {

            // Each source is checked feature first, then permission.
            val cellPermissionsGranted = BFCellReceiver.getInstance(applicationContext()).permissionsGranted()
            val cellAvailable = BFCellReceiver.getInstance(applicationContext()).featureAvailable()

            val wifiPermissionsGranted = BFWifiReceiver.getInstance(applicationContext()).permissionsGranted()
            val wifiAvailable = BFWifiReceiver.getInstance(applicationContext()).featureAvailable()

            // providersAvailable is only printed when the feature is missing.
            val gpsPermissionsGranted = BFNativeReceiver.getInstance(applicationContext()).permissionsGranted()
            val gpsAvailable = BFNativeReceiver.getInstance(applicationContext()).featureAvailable()
            val providersAvailable = BFNativeReceiver.getInstance(applicationContext()).providersAvailable()

            // Lines are appended in a fixed order: cell, wifi, location. For example, if cell is
            // present without permission, wifi is absent and location is fine, the message is
            // "Need permission to use cell for location\nWifi not available\n". If everything is
            // available and permitted, the dialog body is empty.
            var supportMessage = ""

            if (cellAvailable) {

                if (!cellPermissionsGranted) {
                    supportMessage += "Need permission to use cell for location\n"
                }
            } else {
                supportMessage += "Cell not available\n"
            }

            if (wifiAvailable) {

                if (!wifiPermissionsGranted) {
                    supportMessage += "Need permission to use wifi for location\n"
                }
            } else {
                supportMessage += "Wifi not available\n"
            }

            if (gpsAvailable) {
                if (!gpsPermissionsGranted) {
                    supportMessage += "Need permission to use location services\n"
                }
            } else {
                supportMessage += "Location services not available on device\n"
                // This is the last line and has no trailing newline, unlike the lines above it.
                supportMessage += "Providers: $providersAvailable"
            }

            // Uses the plain title/message overload, so no network substitution or analytics event
            // happens for the support alert.
            this.showAlert(fragmentManager, "Support", supportMessage)
        }

    }


}
