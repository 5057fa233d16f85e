/*
 * Each screen is its own activity holding three fragments: a left drawer, the central content and
 * a right drawer, each built from a bundle passed in the starting intent. Pushing content starts
 * another ParentActivity with new bundles on top, and popping or pressing back finishes the
 * current one, so navigation history is the activity back stack. The helper methods look up the
 * DrawerLayout and the drawer frames by id on every call to query, toggle, lock or unlock a
 * drawer. The central fragment is added under a tag so that disableLiveLinearPlayer can find it
 * later.
 */
package com.brivaza.bfandroid.ui.activity

import android.os.Bundle
import android.widget.FrameLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.ui.fragment.ContentContainerFragment
import com.brivaza.bfandroid.utils.ConstructFragment
import com.brivaza.bfandroid.utils.ConstructIntent
import com.brivaza.bfcommon.BFAnalytics
import com.brivaza.bfcommon.BFAnalyticsEventManager
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfcommon.Extras

class ParentActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_root)

        // All three bundles are required, and the !! throws if the intent lacks any of them;
        // pushContent always passes all three to ConstructIntent.toParentActivity.
        val leftBundle: Bundle = intent.getBundleExtra(Extras.LEFT_BUNDLE)!!
        val centralBundle: Bundle = intent.getBundleExtra(Extras.CENTRAL_BUNDLE)!!
        val rightBundle: Bundle = intent.getBundleExtra(Extras.RIGHT_BUNDLE)!!

        extractBundles(leftBundle, centralBundle, rightBundle)
    }

    /**
     * Back finishes this activity through popContent and then records a Back tap event.
     */
    override fun onBackPressed() {
        popContent()
        BFAnalyticsEventManager.sendEvent(BFAnalytics.Tapped.Back)
    }


    /*****************************************************************************************************
     *  Private Methods
     *****************************************************************************************************/

    private fun extractBundles(leftBundle: Bundle, centralBundle: Bundle, rightBundle: Bundle) {
        // commitNow runs the transaction at once, so the fragments are attached before onCreate
        // returns and the "centralFragment" tag can be found right away.
        supportFragmentManager
            .beginTransaction()
            .add(R.id.leftDrawer, ConstructFragment.fromBundle(leftBundle))
            .add(R.id.centralDrawer, ConstructFragment.fromBundle(centralBundle), "centralFragment")
            .add(R.id.rightDrawer, ConstructFragment.fromBundle(rightBundle))
            .commitNow()

        // Top padding equal to the status bar height, applied to both drawers, keeps their content
        // below the status bar.
        findViewById<FrameLayout>(R.id.leftDrawer).setPadding(0, BFApplication.getStatusBarHeight(BFApplication.applicationContext().resources), 0, 0)
        findViewById<FrameLayout>(R.id.rightDrawer).setPadding(0, BFApplication.getStatusBarHeight(BFApplication.applicationContext().resources), 0, 0)
    }


    /*****************************************************************************************************
     *  Helper Methods
     *****************************************************************************************************/

    fun isLeftDrawerOpen(): Boolean {
        return findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(findViewById<FrameLayout>(R.id.leftDrawer))
    }

    fun isRightDrawerOpen(): Boolean {
        return findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(findViewById<FrameLayout>(R.id.rightDrawer))
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED closes the drawer and stops it from being swiped open, though
     * openDrawer can still open it.
     */
    fun lockLeftDrawerSwipe() {
        findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, findViewById<FrameLayout>(R.id.leftDrawer))
    }

    fun lockRightDrawerSwipe() {
        findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, findViewById<FrameLayout>(R.id.rightDrawer))
    }

    /**
     * LOCK_MODE_UNLOCKED lets the drawer be swiped open and closed again.
     */
    fun unlockLeftDrawerSwipe() {
        findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, findViewById<FrameLayout>(R.id.leftDrawer))
    }

    fun unlockRightDrawerSwipe() {
        findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, findViewById<FrameLayout>(R.id.rightDrawer))
    }

    /**
     * Reads the current state and then closes an open drawer or opens a closed one.
     */
    fun toggleLeftDrawer() {
        if (isLeftDrawerOpen()) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(findViewById<FrameLayout>(R.id.leftDrawer))
        }
        else {
            findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(findViewById<FrameLayout>(R.id.leftDrawer))
        }
    }

    fun toggleRightDrawer() {
        if (isRightDrawerOpen()) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(findViewById<FrameLayout>(R.id.rightDrawer))
        }
        else {
            findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(findViewById<FrameLayout>(R.id.rightDrawer))
        }
    }

    /**
     * Starts a new activity on top rather than replacing the fragments in this one.
     */
    fun pushContent(leftBundle: Bundle, centralBundle: Bundle, rightBundle: Bundle) {
        startActivity(ConstructIntent.toParentActivity(applicationContext, leftBundle, centralBundle, rightBundle))
    }

    /**
     * Finishing returns the user to whichever activity lies below on the stack.
     */
    fun popContent() {
        finish()
    }

    fun disableLiveLinearPlayer() {
        val contentContainerFragment = supportFragmentManager.findFragmentByTag("centralFragment")

        // findFragmentByTag gives null when no fragment has the tag. The type check skips both
        // that case and any central fragment that is not a ContentContainerFragment.
        if (contentContainerFragment is ContentContainerFragment) {
            contentContainerFragment.disableLiveLinearPlayer()
        }
    }

}
