/*
 * Drives the app's launch screen: it fades in a splash image, starts crash and analytics
 * reporting, and on flavors whose name contains "android" it also registers push messaging and
 * checks for Google Play Services. A coroutine tied to the activity's lifecycle then fetches the
 * app configuration. Along the way it may follow an override URL or a redirect URL, each time
 * restarting the same load. With a final config, it builds a ContentViewModel and watches its
 * status. On Finished it opens the root activity and closes itself; on failure it shows an alert.
 */
package com.brivaza.bfandroid.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.animation.AlphaAnimation
import android.widget.ImageView

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.brivaza.bfandroid.BuildConfig
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.utils.ConstructFragmentBundle
import com.brivaza.bfandroid.utils.ConstructIntent
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfcommon.BootStrapConfig
import com.brivaza.bfcommon.ConfigType
import com.brivaza.bfcommon.getAppConfigOverride
import com.brivaza.bfcommon.meetsVersionOverride
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.BuildConfig as SDKBuildConfig
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.viewmodels.ContentViewModel
import com.brivaza.bfsdk.viewmodels.ContentViewModelStatus
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.AbstractCrashesListener
import com.microsoft.appcenter.crashes.Crashes
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog
import com.microsoft.appcenter.crashes.model.ErrorReport

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SplashActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the splash is launched into a task that already has activities below it, it closes
        // at once so the running app is not started over.
        if (!isTaskRoot) {
            finish()
            return
        }

        setupUI()

        setupAppCenter()

        // Firebase and Play Services setup run only for build flavors whose name contains the
        // substring "android"; other flavors skip both.
        if (BuildConfig.FLAVOR.contains("android")) {
            setupFireBase()
            setupPlayServices()
        }

        // The coroutine runs in lifecycleScope, so the config load and anything it launches are
        // cancelled when the activity is destroyed.
        lifecycleScope.launch {
            val configType = BootStrapConfig.configType
            val appConfigURL = BootStrapConfig.getAppConfigURL(configType, applicationContext)
            loadAppConfig(appConfigURL, this)
        }
    }

    /**
     * Warns the user once about unavailable Google Play Services.
     */
    private fun setupPlayServices() {
        // If the user has not yet been warned then show the error dialog.
        if (!checkPlayServicesAvailability()) {

            // The saved flag makes the alert appear only once while Play Services stays
            // unavailable; a later launch that finds it available clears the flag.
            if (!SettingsManager.fetchUserWarnedAboutGooglePlayServices(applicationContext)) {
                BFApplication.showAlert(supportFragmentManager, BFAlertCode.googlePlayServicesError)

                SettingsManager.saveUserWarnedAboutGoogleServices(applicationContext, true)
                return
            }
            return
        }
        // Reset the flag so that the Google Play Services Error dialog can be shown again if needed.
        SettingsManager.saveUserWarnedAboutGoogleServices(applicationContext, false)
    }

    /**
     * Registers the FireBase listeners and subscribes to the package topic.
     */
    private fun setupFireBase() {

        setFireBaseListeners()

        // Any IllegalStateException from the subscribe call is swallowed, so startup continues.
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(
                application.applicationContext.packageName
            )
        } catch (e: IllegalStateException) {
            // Subscription failures are ignored.
        }
    }

    /**
     * Checks whether the Google Play Services is available.
     * @return true if available, else false
     */
    private fun checkPlayServicesAvailability(): Boolean {
        return GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
    }

    /**
     * The menu and content container bundles are both keyed by the config URL that was loaded, and
     * the built-in content area starts empty; all three go into one intent.
     */
    fun startRootActivity(viewModelKey: String) {
        // Start with the menu, the content container and an empty built-in content area.
        val menuArgs = ConstructFragmentBundle.forMenu(viewModelKey)
        val contentArgs = ConstructFragmentBundle.forContentContainer(viewModelKey, false)
        val builtInContentArgs = ConstructFragmentBundle.forEmpty()

        val intent = ConstructIntent.toParentActivity(this, menuArgs, contentArgs, builtInContentArgs)
        startActivity(intent)
    }

    private fun setupUI() {
        setContentView(R.layout.activity_splash)

        val fadeInAnimation = AlphaAnimation(0f, 1f)
        fadeInAnimation.duration = 500
        // Keeps the image fully opaque once the 500 ms fade ends, instead of snapping back to its
        // start alpha of 0.
        fadeInAnimation.fillAfter = true

        val imageView: ImageView = findViewById(R.id.splashImage)
        imageView.startAnimation(fadeInAnimation)
    }

    private fun setupAppCenter() {
        AppCenter.start(
            application, "<APPCENTER_APP_SECRET>",
            Analytics::class.java, Crashes::class.java
        )

        // Each crash report gets one text attachment named text.txt. It lists the app and SDK
        // build versions, git hashes and branches, the flavor, the build type and the config URL.
        // The URL is computed when the report is built.
        Crashes.setListener(object : AbstractCrashesListener() {
            override fun getErrorAttachments(report: ErrorReport): Iterable<ErrorAttachmentLog> {
                return mutableListOf(
                    ErrorAttachmentLog.attachmentWithText(
                        """
                App Version Code: ${BuildConfig.VERSION_CODE} (${BuildConfig.GitHash})
                App Version Name: ${BuildConfig.VERSION_NAME}
                App Git Branch: ${BuildConfig.GitBranch}
                Flavor: ${BuildConfig.FLAVOR}
                BuildType: ${BuildConfig.BUILD_TYPE}
                SDK Version Code: ${SDKBuildConfig.VERSION_CODE} (${BuildConfig.SDKGitHash})
                SDK Version Name: ${SDKBuildConfig.VERSION_NAME}
                SDK Git Branch: ${BuildConfig.SDKGitBranch}
                App Config URL: ${BootStrapConfig.getAppConfigURL(BootStrapConfig.configType, BFApplication.applicationContext())}
                """.trimIndent(),
                        "text.txt"
                    )
                )
            }
        })
    }

    private fun setFireBaseListeners() {
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                override fun onComplete(task: Task<InstanceIdResult>) {
                    // A failed token request is only logged, and nothing further is done with it.
                    if (!task.isSuccessful) {
                        Log.d("Dev", "getInstanceId failed", task.exception)
                        return
                    }

                    // Get new Instance ID token
                    val token: String? = task.result?.token

                    // Copy the token to the clipboard for the developer build.
                    if (BuildConfig.APPLICATION_ID == "com.brivaza.bft") {
                        val clipboard =
                            getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("fcmToken", token)
                        clipboard.setPrimaryClip(clip)
                    }
                }
            })
    }

    /**
     * Each call starts a new child coroutine in the given scope. The recursive calls for overrides
     * and redirects therefore run inside the same lifecycle-bound scope as the first load.
     */
    fun loadAppConfig(appConfigURL: String, coroutineScope: CoroutineScope) {
        coroutineScope.launch {
            Log.d("dev", appConfigURL)
            // Exceptions from fetching the config are captured in result instead of thrown. A
            // failure skips the success branch and reaches the failedToLoadAppConfig alert at the
            // end.
            val result = kotlin.runCatching { BFApplication.getAppConfigAsync(appConfigURL) }
            Log.d("dev", result.isSuccess.toString())

            if (result.isSuccess) {
                val appConfig = result.getOrThrow()
                // A flavor-specific override URL takes priority. When one is present, the fetched
                // config is discarded and the load starts over from that URL.
                val appConfigURLOverride = appConfig.getAppConfigOverride(BuildConfig.FLAVOR)
                if (appConfigURLOverride != null) {
                    loadAppConfig(appConfigURLOverride.toString(), this)
                } else {
                    // If this build meets the version override, load the redirect config and start over.
                    if (appConfig.meetsVersionOverride(BuildConfig.VERSION_CODE, BuildConfig.FLAVOR)) {
                        val redirectConfigURL =
                            BootStrapConfig.getAppConfigURL(ConfigType.Redirect, applicationContext)
                        // The redirect is followed only if it differs from the URL just loaded.
                        // For example, if the redirect config itself meets the version override,
                        // this comparison stops it from reloading itself and lets it be used
                        // directly.
                        if (redirectConfigURL != appConfigURL) {
                            loadAppConfig(redirectConfigURL, this)
                            return@launch
                        }
                    }

                    val viewModel =
                        ContentViewModel(BFApplication.getClientAPIInstance(applicationContext), applicationContext,
                            appConfig, appConfigURL
                        )

                    // The application domain is set from the view model before configure runs.
                    BFApplication.setDomainFrom(viewModel)

                    // Forward the user to the main activity.
                    viewModel.status.observe(this@SplashActivity, androidx.lifecycle.Observer { status ->
                        when (status) {
                            ContentViewModelStatus.Finished -> {
                                // Passes the URL of the config actually used, which may be an
                                // override or redirect URL rather than the first one fetched.
                                startRootActivity(appConfigURL)
                                finish()
                                return@Observer
                            }

                            ContentViewModelStatus.FailedToGetSites -> {
                                BFApplication.showAlert(supportFragmentManager, BFAlertCode.failedToLoadSites)
                                return@Observer
                            }

                            ContentViewModelStatus.FailedToGetSections -> {
                                BFApplication.showAlert(supportFragmentManager, BFAlertCode.failedToLoadSections)
                                return@Observer
                            }

                            else -> Unit
                        }

                        BFApplication.showAlert(supportFragmentManager, BFAlertCode.misc)
                    })

                    // Configuration starts only after the observer is registered, so status
                    // changes it produces are delivered to the handler above.
                    viewModel.configure()
                }
            }

            if (result.exceptionOrNull() != null) {
                BFApplication.showAlert(supportFragmentManager, BFAlertCode.failedToLoadAppConfig)
            }
        }
    }
}
