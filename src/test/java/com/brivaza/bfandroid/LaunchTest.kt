/*
 * Drives the app under Robolectric through AppHost against the service replacement. It checks the
 * launch path from the splash screen to the home screen and the tab switch. It also checks the
 * alerts shown when the config, sites or sections requests fail. Each test starts from a reset
 * replacement, and failures are set per test with failOn before launching. The last test calls the
 * client classes directly to check that a reply which is not JSON reaches onFailure.
 */
package com.brivaza.bfandroid

import android.net.Uri
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.brivaza.bfandroid.ui.activity.ParentActivity
import com.brivaza.bfandroid.ui.activity.SplashActivity
import com.brivaza.bfandroid.ui.fragment.CellContainerFragment
import com.brivaza.bfandroid.ui.fragment.ContentContainerFragment
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.clientapi.BFClientAPI
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.InternalSendRequest
import com.brivaza.bfsdk.clientapi.request.SiteRequest
import com.brivaza.bfsdk.clientapi.response.SiteResponse
import com.brivaza.bfsdk.models.appconfig.BFAppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 1 (launch) and job 2 (home content container), against the replacement in stubs/. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    /**
     * startStub always sends the reset command, so a failOn path from an earlier test no longer
     * applies here.
     */
    @Before
    fun startStub() = AppHost.startStub()

    private fun home(): ParentActivity {
        val splash = AppHost.launch()
        // The launcher activity must be the splash screen, with its image already set once setup
        // returns.
        assertTrue(splash is SplashActivity)
        assertNotNull(splash.findViewById<ImageView>(R.id.splashImage)!!.drawable)
        // The cast fails the test if the next started screen is not the home screen.
        return AppHost.follow() as ParentActivity
    }

    private fun tabs(home: ParentActivity): RadioGroup {
        // A footer not yet found counts as 0 children, so the wait goes on until tabs exist.
        AppHost.waitFor { home.findViewById<RadioGroup>(R.id.footer)?.childCount ?: 0 > 0 }
        return home.findViewById(R.id.footer)!!
    }

    @Test
    fun launchFollowsOverrideAndRedirectToTheHomeScreen() {
        val home = home()
        val footer = tabs(home)
        // Only the redirect config, reached through the override and the version redirect, has rows
        assertEquals("Worship Live", home.findViewById<TextView>(R.id.headerTitle)!!.text)
        assertEquals(listOf("Recent", "Sites", "Apps", "News", "Schedules"),
            (0 until footer.childCount).map { (footer.getChildAt(it) as RadioButton).text.toString() })
        assertNotNull(home.supportFragmentManager.findFragmentById(R.id.leftDrawer))
    }

    @Test
    fun tappingATabBringsItsContainerToTheFront() {
        val home = home()
        val footer = tabs(home)
        // Index 3 is the fourth tab, "News" in the order the first test checks.
        footer.getChildAt(3).performClick()
        val content = home.supportFragmentManager.findFragmentByTag("centralFragment") as ContentContainerFragment
        val containers = content.childFragmentManager.fragments.filterIsInstance<CellContainerFragment>()
        // The chosen tab's container is raised to elevation 1000 while the first stays at 0, so it
        // draws in front.
        assertEquals(1000f, containers[3].requireView().elevation)
        assertEquals(0f, containers[0].requireView().elevation)
    }

    @Test
    fun unreachableConfigShowsItsAlert() {
        // The failure is set before launching, so the very first config request answers 500.
        AppHost.failOn("/config/app.json")
        AppHost.waitForAlert(AppHost.launch() as FragmentActivity, BFAlertCode.failedToLoadAppConfig)
    }

    /** A failing sites or sections request shows its alert and the app stays on the splash screen. */
    private fun failingRequestStopsTheLaunch(path: String, code: BFAlertCode) {
        // Must come before launch; the alert is then looked for on the splash activity itself.
        AppHost.failOn(path)
        val splash = AppHost.launch() as FragmentActivity
        AppHost.waitForAlert(splash, code)
        // The sections still load after failed sites: the home screen must not follow them
        assertTrue(runCatching { AppHost.waitFor(3000) { splash.isFinishing } }.isFailure)
    }

    @Test
    fun failingSitesShowTheirAlert() = failingRequestStopsTheLaunch("/api/viewer/site", BFAlertCode.failedToLoadSites)

    @Test
    fun failingSectionsShowTheirAlert() = failingRequestStopsTheLaunch("/api/viewer/section", BFAlertCode.failedToLoadSections)

    @Test
    fun repliesThatAreNotJsonFailThroughTheCallback() {
        val app = RuntimeEnvironment.getApplication()
        val failures = mutableListOf<Throwable>()
        val callback = object : Callback<BFAppConfig> {
            // A success does nothing, so a reply wrongly parsed as success is never counted and
            // the wait below times out.
            override fun onResponse(response: BFAppConfig) = Unit
            override fun onFailure(t: Throwable) { failures += t }
        }
        // The news feed is XML: read as an app config and as an API reply
        BFClientAPI(app, "localhost").getAppConfig("https://localhost/news/rss.xml", callback)
        // This call takes the path apart from the base address, unlike getAppConfig, which takes
        // the full address.
        InternalSendRequest(app).send(SiteRequest(), "news/rss.xml", Uri.parse("https://localhost"), SiteResponse::class.java, callback)
        // Both callbacks must fail; the default 20-second wait throws if either never does.
        AppHost.waitFor { failures.size == 2 }
    }
}
