package com.brivaza.bfandroid

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.brivaza.bfandroid.ui.activity.UserLoginActivity
import com.brivaza.bfandroid.utils.ConstructIntent
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.viewmodels.UserLoginViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.URL

/** Job 12: user login through the sign-in page of the replacement in stubs/, and debug login. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStub() = AppHost.startStub()

    /** The login screen, opened from the home screen once the app config has set the client's domain. */
    private fun loginScreen(): ActivityController<UserLoginActivity> {
        AppHost.launch()
        val home = AppHost.follow()
        AppHost.waitFor { BFApplication.getDomain() == "localhost" }
        return Robolectric.buildActivity(UserLoginActivity::class.java, ConstructIntent.toLogin(home)).setup()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun signInInTheBrowserThenLogOut() {
        val screen = loginScreen()
        val login = screen.get()
        assertEquals("Please Login", text(login, R.id.message))
        login.findViewById<Button>(R.id.actionButton)!!.performClick()
        val tab = shadowOf(app).nextStartedActivity
        assertEquals(SettingsManager.getGUID(app), tab.data!!.getQueryParameter("device_guid"))

        // The test plays the browser: the sign-in page signs the device in and links back to the app
        val page = URL(tab.dataString).readText()
        // Back on this screen from the tab, it finds the user
        screen.pause().resume()
        AppHost.waitFor { text(login, R.id.logInName) == "Test Viewer" }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)

        // The page's link back opens the login screen again, which shows the user too
        val back = Intent(Intent.ACTION_VIEW, Uri.parse(Regex("href=\"([^\"]+)\"").find(page)!!.groupValues[1]))
        val target = app.packageManager.resolveActivity(back, 0)!!.activityInfo
        assertEquals(UserLoginActivity::class.java.name, target.name)
        val again = AppHost.start(back.setClassName(target.packageName, target.name))

        AppHost.waitFor { text(again, R.id.logInName) == "Test Viewer" }
        assertEquals("viewer@localhost", text(again, R.id.loginEmail))
        assertEquals(View.VISIBLE, again.findViewById<Button>(R.id.backButton)!!.visibility)
        assertEquals("Test Viewer", SettingsManager.fetchLoggedInAppAuthTokenUser(app, "localhost")!!.name)

        val logOut = again.findViewById<Button>(R.id.actionButton)!!
        assertEquals("Log Out", logOut.text)
        logOut.performClick()
        AppHost.waitFor { text(again, R.id.message) == "Please Login" }
        assertNull(SettingsManager.fetchLoggedInAppAuthTokenUser(app, "localhost"))
        val viewModel = UserLoginActivity::class.java.getDeclaredField("userLoginViewModel").apply { isAccessible = true }.get(again)
        assertNull((viewModel as UserLoginViewModel).loggedInUser)
    }

    @Test
    fun failingTokenRequestShowsTheLoginAlert() {
        AppHost.failOn("/api/client/app/token")
        AppHost.waitForAlert(loginScreen().get(), BFAlertCode.failedToLogin)
    }

    @Test
    fun debugLoginSwitchesTheDomainAndOpensTheLoginScreen() {
        // Its domains are fixed hosts: the login screen is not started here, so none of them is called
        val saved = BFApplication.getDomain()
        val debug = AppHost.start(ConstructIntent.toDebugLogin(app))
        try {
            for ((button, domain) in listOf(R.id.vCloudLogin to "vcloud.example",
                    R.id.stagingLogin to "staging.example", R.id.devLogin to "dev.example")) {
                debug.findViewById<Button>(button)!!.performClick()
                assertEquals(domain, BFApplication.getDomain())
                assertEquals(UserLoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
            }
        } finally {
            BFApplication.setClientWithDomain(saved)
        }
    }
}
