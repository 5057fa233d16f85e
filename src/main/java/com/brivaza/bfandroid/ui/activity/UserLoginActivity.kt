/*
 * Shows a sign-in screen that either prompts the user to log in or shows the logged-in user's name
 * and email with a log-out button. On creation it builds the view model, watches its login status
 * and asks it for the token user of the current domain. Each status it reports switches the screen
 * between those two layouts. Signing in leaves the app for a custom tab; the wentToLogIn flag
 * makes the token request run again once on return. setResult is called only when a user is shown.
 */
package com.brivaza.bfandroid.ui.activity

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.Observer
import com.brivaza.bfandroid.R
import com.brivaza.bfcommon.BFAnalytics
import com.brivaza.bfcommon.BFAnalyticsEventManager
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.models.api.AppAuthTokenUser
import com.brivaza.bfsdk.viewmodels.UserLoginStatus
import com.brivaza.bfsdk.viewmodels.UserLoginViewModel
import com.brivaza.bfsdk.viewmodels.UserLoginViewModelFactory

class UserLoginActivity : AppCompatActivity() {

        private lateinit var userLoginViewModel: UserLoginViewModel
        /**
         * Set just before the custom tab opens and cleared on the next resume, so the first resume
         * after onCreate and any later plain resume do not repeat the token request.
         */
        private var wentToLogIn: Boolean = false
        /**
         * Replaced in onCreate by BFApplication.getDomain() before any request or redirect uses
         * it.
         */
        private var domain: String = "streaming.example"

        override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)

                setContentView(R.layout.activity_login)

                BFAnalyticsEventManager.sendEvent(BFAnalytics.Shown.UserLogin)

                domain = BFApplication.getDomain()

                // Drawn first so the Login button is there while the token request is still
                // pending.
                showNeedLogin()
                // userLoginViewModel is lateinit, so it must be created before it is observed or
                // called; reading it earlier would throw.
                createViewModel()
                setViewModelObservations()
                userLoginViewModel.loginTokenUser(domain)
        }

        // Back from the sign-in page in the custom tab: the token user is asked for again.
        override fun onResume() {
                super.onResume()
                if (wentToLogIn) {
                        wentToLogIn = false
                        userLoginViewModel.loginTokenUser(domain)
                }
        }

        private fun setViewModelObservations() {
                userLoginViewModel.userLoginStatus()
                        .observe(this, Observer { loginStatus ->
                                handleLoginStatus(loginStatus)
                        })
        }

        private fun createViewModel() {
                val clientAPI = BFApplication.getClientAPIInstance(applicationContext)
                userLoginViewModel =
                        UserLoginViewModelFactory(clientAPI, applicationContext)
                                .create(UserLoginViewModel::class.java)
        }

        private fun handleLoginStatus(loginStatus: UserLoginStatus) {

                // Both failure statuses show an alert over the login prompt. Logged out, response
                // failure and log-out failure only go back to the prompt. Any other status leaves
                // the screen as it is.
                when (loginStatus) {
                        UserLoginStatus.FailedToLogin -> errorLoginIn()
                        UserLoginStatus.LoggedIn -> {
                                BFAnalyticsEventManager.sendEvent(BFAnalytics.Event.LoggedIn)
                                // If loggedInUser is null, the screen stays unchanged even though
                                // the LoggedIn event has already been sent.
                                userLoginViewModel.loggedInUser?.let { showLoggedInUser(it) }
                        }
                        UserLoginStatus.LoggedOut -> showNeedLogin()
                        UserLoginStatus.LoginResponseFail -> showNeedLogin()
                        UserLoginStatus.FailedToLoginWithError -> errorLoginIn()
                        UserLoginStatus.FailedToLogOut -> showNeedLogin()
                        else -> {}
                }
        }

        private fun showLoggedInUser(loggedInUser: AppAuthTokenUser) {

                findViewById<TextView>(R.id.message).text = "Logged in as:"
                findViewById<TextView>(R.id.logInName).visibility = View.VISIBLE
                findViewById<TextView>(R.id.loginEmail).visibility = View.VISIBLE
                findViewById<Button>(R.id.backButton).visibility = View.VISIBLE
                findViewById<TextView>(R.id.logInName).text = loggedInUser.name
                findViewById<TextView>(R.id.loginEmail).text = loggedInUser.email

                findViewById<Button>(R.id.actionButton).text = "Log Out"
                // This replaces the Login listener set by showNeedLogin on the same button, so the
                // button's action always matches the label drawn last.
                findViewById<Button>(R.id.actionButton).setOnClickListener {
                        BFAnalyticsEventManager.sendEvent(BFAnalytics.Tapped.Logout)
                        // The client is reset to the current domain before logging out, as it is
                        // before the login redirect.
                        BFApplication.setClientWithDomain(domain)
                        userLoginViewModel.logoutTokenUser(domain)
                }

                findViewById<Button>(R.id.backButton).setOnClickListener {
                        BFAnalyticsEventManager.sendEvent(BFAnalytics.Tapped.Back)
                        finish()
                }

                // Returns the launching intent with RESULT_OK. If no user is ever shown, the
                // activity's result stays at the platform default.
                setResult(Activity.RESULT_OK, intent)
        }

        private fun errorLoginIn() {
                // The layout is reset first, so the alert appears over the login prompt rather
                // than a stale user view.
                showNeedLogin()
                BFApplication.showAlert(
                        supportFragmentManager,
                        BFAlertCode.failedToLogin
                )
        }

        private fun showNeedLogin() {

                findViewById<TextView>(R.id.message).text = "Please Login"
                findViewById<Button>(R.id.actionButton).text = "Login"
                findViewById<Button>(R.id.actionButton).setOnClickListener {
                        BFAnalyticsEventManager.sendEvent(BFAnalytics.Tapped.Login)
                        redirectUserToLogInTo()
                }
                findViewById<TextView>(R.id.logInName).visibility = View.GONE
                findViewById<TextView>(R.id.loginEmail).visibility = View.GONE
                findViewById<Button>(R.id.backButton).visibility = View.GONE
        }

        // Opens the login page in a custom tab
        private fun redirectUserToLogInTo() {

                // Set before leaving the app, so onResume requests the token user again when the
                // user comes back from the tab.
                wentToLogIn = true

                // The stored GUID is passed into the redirect URL, after the client has been set
                // for the domain.
                val guid = SettingsManager.getGUID(applicationContext)

                BFApplication.setClientWithDomain(domain)
                var redirectUrl = BFApplication.getRedirectURL(applicationContext, guid)

                val customTabsIntent: CustomTabsIntent = CustomTabsIntent.Builder()
                        .setShowTitle(true)
                        .setStartAnimations(
                                this,
                                R.anim.slide_in_right,
                                R.anim.slide_out_left
                        )
                        .setExitAnimations(
                                this, R.anim.slide_in_left,
                                R.anim.slide_out_right
                        )
                        .build()

                // The redirect URL becomes the intent's data, and the custom tab is then started
                // through startActivity.
                customTabsIntent.intent!!.data = Uri.parse(redirectUrl)

                startActivity(customTabsIntent.intent)
        }

}
