/*
 * Drives the home screen's menu drawer under Robolectric and checks each screen it opens: search
 * and its results, about, edit sites and notifications. Each test starts the stub first. It then
 * reaches a screen by tapping a menu row, found by its title, and following the activity that the
 * tap starts. On-screen text is read by walking view trees: texts collects matching TextViews
 * recursively, rows builds every adapter row, and cells creates and binds every RecyclerView
 * holder. Favoured sites and notification topics are saved through SettingsManager, so what one
 * screen saves is read back on a later screen within the same test.
 */
package com.brivaza.bfandroid

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.brivaza.bfandroid.ui.activity.ParentActivity
import com.brivaza.bfandroid.ui.activity.UserLoginActivity
import com.brivaza.bfandroid.utils.ConstructFragmentBundle
import com.brivaza.bfandroid.utils.ConstructIntent
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.models.appconfig.BFEditSites
import com.brivaza.bfsdk.viewmodels.ContentViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 8-11: the home screen's menu drawer and the screens it opens, against stubs/. */
@RunWith(RobolectricTestRunner::class)
class MenuScreensTest {

    /**
     * A getter, so the application is looked up at each use rather than once when the test
     * instance is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test, so every test begins with the stub started through AppHost.
     */
    @Before
    fun startStub() = AppHost.startStub()

    /**
     * The cast fails with ClassCastException if the followed screen is not a ParentActivity.
     */
    private fun home(): ParentActivity {
        AppHost.launch()
        return AppHost.follow() as ParentActivity
    }

    /**
     * Depth-first over the view tree. A TextView with the id contributes its text, a ViewGroup
     * contributes its children's results in child order, and anything else contributes nothing.
     * Assertions compare whole lists, so this order matters.
     */
    private fun texts(view: View, id: Int): List<String> = when {
        view.id == id && view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it), id) }
        else -> emptyList()
    }

    /**
     * Asks the adapter for every row view with no recycled view, so rows that are off screen are
     * read too; the result follows adapter positions.
     */
    private fun rows(list: AdapterView<*>, id: Int) = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        .flatMap { texts(it, id) }

    /** The texts with [id] of every cell of the screen's results row, bound one by one. */
    private fun cells(screen: android.app.Activity, id: Int): List<String> {
        // Returns an empty list instead of failing when the screen has no grid yet, so waitFor
        // loops can poll it before the results are attached.
        val grid = screen.findViewById<RecyclerView>(R.id.containerRecyclerView) ?: return emptyList()
        val cells = grid.adapter!!
        return (0 until cells.itemCount).flatMap {
            // Creates a fresh holder for each position using the adapter's own view type and binds
            // it directly, without layout, so every cell is read whether or not it is visible.
            val holder = cells.createViewHolder(grid, cells.getItemViewType(it))
            cells.bindViewHolder(holder, it)
            texts(holder.itemView, id)
        }
    }

    /**
     * The position is found by matching row text rather than by a fixed index, so a reordered menu
     * still taps the intended entry.
     */
    private fun tap(list: AdapterView<*>, id: Int, text: String) =
        list.performItemClick(null, rows(list, id).indexOf(text), 0)

    /** Taps [title] in the home screen's menu and follows to the screen it pushes. */
    private fun open(title: String, home: ParentActivity = home()): ParentActivity {
        // Tapping a drawer row pushes a new screen, and follow returns that screen.
        tap(home.findViewById(R.id.menuListView), R.id.menuItemTitle, title)
        return AppHost.follow() as ParentActivity
    }

    /**
     * The shadow queues started activities; each call takes the next one, so calls must come in
     * the same order as the taps that started them.
     */
    private fun nextIntent(): Intent = shadowOf(app).nextStartedActivity

    /**
     * Polls until a DialogFragment whose arguments hold this title is attached to the screen's
     * fragment manager; the dialog's contents are not inspected.
     */
    private fun alert(screen: ParentActivity, title: String) = AppHost.waitFor {
        screen.supportFragmentManager.fragments.any { it is DialogFragment && it.arguments?.getString("title") == title }
    }

    @Test
    fun menuListsSettingsAndLinksAndOpensThem() {
        val home = home()
        val menu = home.findViewById<ListView>(R.id.menuListView)
        // The expected list is the drawer's order, read through every adapter row by position.
        assertEquals(listOf("Search", "Edit Sites", "Account", "Notifications", "About", "Our Website"),
            rows(menu, R.id.menuItemTitle))
        tap(menu, R.id.menuItemTitle, "Our Website")
        // An external link gives an ACTION_VIEW intent carrying the URL rather than a screen of
        // the app.
        nextIntent().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://localhost/website", it.dataString) }
        tap(menu, R.id.menuItemTitle, "Account")
        // Account opens the login screen as a separate activity.
        assertEquals(UserLoginActivity::class.java.name, nextIntent().component!!.className)
    }

    @Test
    fun searchFiltersByTitleSectionAndDate() {
        val search = open("Search")
        assertEquals(listOf("Search", "Find broadcasts and sites by title, section and date."),
            listOf(texts(search.window.decorView, R.id.infoTitle), texts(search.window.decorView, R.id.infoDescription)).flatten())
        search.findViewById<Button>(R.id.sectionButton).performClick()
        // The section picker is a list AlertDialog. Position 1 is picked, and its title replaces
        // the button's text.
        val sections = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        sections.performItemClick(null, 1, 0)
        assertEquals("Sunday Service", search.findViewById<Button>(R.id.sectionButton).text)
        search.findViewById<Button>(R.id.afterButton).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2026, 10, 10) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // DatePicker months count from zero, so the month index 10 picked above shows as 11 in the
        // label. The label is polled rather than asserted at once.
        AppHost.waitFor { search.findViewById<Button>(R.id.afterButton).text == "After 11-10-26" }
        search.findViewById<EditText>(R.id.titleEdit).setText("bible")
        search.findViewById<Button>(R.id.searchButton).performClick()
        // follow returns the results screen that the search pushed.
        val results = AppHost.follow()
        AppHost.waitFor { cells(results, R.id.broadcastTitle).isNotEmpty() }
        // Only titles that match the title text, the section and the date bound are expected, in
        // the order the grid holds them.
        assertEquals(listOf("Bible Study 57", "Bible Study 45", "Bible Study 33", "Bible Study 21"), cells(results, R.id.broadcastTitle))
    }

    @Test
    fun emptyTitleFindsEverySiteAndAnUnknownTitleNothing() {
        val search = open("Search")
        // The site radio button switches the search to sites; the title is left empty, so all four
        // sites should come back.
        search.findViewById<View>(R.id.siteRadioButton).performClick()
        search.findViewById<Button>(R.id.searchButton).performClick()
        // The started intent is built into a controller instead of being followed, so the test can
        // apply a configuration change to that same activity.
        val turned = Robolectric.buildActivity(ParentActivity::class.java, AppHost.nextStarted()).setup()
        AppHost.waitFor { cells(turned.get(), R.id.siteTitle).size == 4 }
        // Turned, the results screen keeps its one row of results
        RuntimeEnvironment.setQualifiers("+land")
        // configurationChange recreates the activity under the landscape qualifier set just
        // before, and returns the new instance.
        val sites = turned.configurationChange().get()
        AppHost.waitFor { cells(sites, R.id.siteTitle).size == 4 }
        // Exactly one child fragment under the central fragment shows that recreating the screen
        // did not add a second results row.
        assertEquals(1, sites.supportFragmentManager.findFragmentByTag("centralFragment")!!.childFragmentManager.fragments.size)
        // The first search screen is still usable after the results screen was recreated.
        search.findViewById<View>(R.id.broadcastRadioButton).performClick()
        search.findViewById<EditText>(R.id.titleEdit).setText("no such broadcast")
        search.findViewById<Button>(R.id.searchButton).performClick()
        val none = AppHost.follow()
        // A title that matches nothing gives an empty grid whose message view reads No Broadcasts.
        AppHost.waitFor { texts(none.window.decorView, R.id.containerMessage) == listOf("No Broadcasts") }
    }

    @Test
    fun searchKeysShowSupportDebugAndResetTheCache() {
        val search = open("Search")
        val title = search.findViewById<EditText>(R.id.titleEdit)
        // Each key is typed and then submitted with the IME done action, not the search button.
        title.setText("\$UPPORT"); title.onEditorAction(EditorInfo.IME_ACTION_DONE)
        alert(search, "Support")
        title.setText("@ppd&bug"); title.onEditorAction(EditorInfo.IME_ACTION_DONE)
        alert(search, "Dev Debug UI")
        // A favoured site is saved first, so the reset below has something to clear.
        SettingsManager.saveFavoredSite(app, 1, BFApplication.getDomain())
        title.setText("C@\$H&RESET"); title.onEditorAction(EditorInfo.IME_ACTION_DONE)
        alert(search, "Dev options")
        // Once the reset dialog shows, the domain's favoured sites are gone.
        assertTrue(SettingsManager.fetchFavoredSites(app, BFApplication.getDomain()).isEmpty())
    }

    @Test
    fun aboutListsItsRowsAndEachOpensWhatItSays() {
        val about = open("About")
        assertEquals(listOf("About", "About this app."), listOf(R.id.infoTitle, R.id.infoDescription).flatMap { texts(about.window.decorView, it) })
        val list = about.findViewById<ListView>(R.id.aboutListView)
        assertEquals(listOf("Support Url", "Call Support", "Email Support", "Copyright", "App Info", "Rate this App"), rows(list, R.id.title))
        assertEquals("Copyright 2026 Worship Live", rows(list, R.id.subtitle)[3])
        val opened = listOf("Support Url", "Call Support", "Email Support", "Rate this App").map {
            tap(list, R.id.title, it); nextIntent().dataString
        }
        assertEquals(listOf("https://localhost/contact", "tel:555-0100", "mailto:hello@localhost",
            "market://details?id=com.brivaza.worshiplive"), opened)
    }

    @Test
    fun editSitesSortsSitesAndSavesFavourites() {
        val edit = open("Edit Sites")
        val list = edit.findViewById<ListView>(R.id.editSitesListView)
        // Sites are listed sorted by title.
        assertEquals(listOf("Cornerstone Youth", "Grace Chapel", "Hillside Church", "Riverside Fellowship"), rows(list, R.id.siteTitle))
        // The heart is clicked on a freshly built view for position 1. The expected saved list
        // holds the id 1 under the current domain.
        list.adapter.getView(1, null, list).findViewById<View>(R.id.heart).performClick()
        assertEquals(listOf(1L), SettingsManager.fetchFavoredSites(app, BFApplication.getDomain()))
    }

    @Test
    fun editSitesWithoutSitesSaysSo() {
        val home = home()
        // The drawer fragment's arguments point to the home view model, whose app config is reused
        // for a new model.
        val menu = home.supportFragmentManager.findFragmentById(R.id.leftDrawer)!!.requireArguments()
        val appConfig = BFApplication.getViewModelFromBundle(menu).appConfig
        // A separate view model is saved under the key noSites and handed only to the edit sites
        // fragment built below.
        BFApplication.saveViewModel("noSites", ContentViewModel(BFApplication.getClientAPIInstance(app), app, appConfig, "noSites"))
        // Builds the parent screen directly, with empty side fragments and the edit sites fragment
        // in the middle.
        val edit = AppHost.start(ConstructIntent.toParentActivity(home, ConstructFragmentBundle.forEmpty(),
            ConstructFragmentBundle.forEditSites("noSites", BFEditSites().apply { title = "Edit Sites" }),
            ConstructFragmentBundle.forEmpty()))
        // The list's empty view is a TextView that carries the message.
        assertEquals("No Sites", edit.findViewById<ListView>(R.id.editSitesListView).emptyView.let { (it as TextView).text })
    }

    @Test
    fun notificationTopicsAreSavedAndShownAgain() {
        val home = home()
        val list = open("Notifications", home).findViewById<ExpandableListView>(R.id.notificationsListView)
        val sites = list.expandableListAdapter
        // Finds the group by its header text rather than by a fixed index; single fails if no
        // group or more than one group matches.
        val g = (0 until sites.groupCount).single { texts(sites.getGroupView(it, false, null, list), R.id.headerTitle) == listOf("Hillside Church") }
        list.expandGroup(g)
        // Turns a child index of group g into the flat position that performItemClick expects in
        // an expanded ExpandableListView.
        val child = { c: Int -> list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)) }
        list.performItemClick(null, child(2), 0) // Hillside Church, Bible Study
        list.performItemClick(null, child(0), 0) // Select All
        // The order follows the taps: first the topic from the single tap, then the others that
        // Select All adds.
        assertEquals(listOf("localhost_2_11", "localhost_2_10", "localhost_2_12", "localhost_2_13"),
            SettingsManager.fetchNotificationTopics(app))
        // Opening the screen again from the same home screen reads the topics back from what was
        // saved.
        val again = open("Notifications", home).findViewById<ExpandableListView>(R.id.notificationsListView)
        // Children 1 to 4 come after Select All at child 0. The index g found on the first screen
        // is reused, which relies on the new list having the same group order.
        val checks = (1..4).map { again.expandableListAdapter.getChildView(g, it, false, null, again).findViewById<View>(R.id.checkIcon).visibility }
        assertEquals(List(4) { View.VISIBLE }, checks)
    }
}
