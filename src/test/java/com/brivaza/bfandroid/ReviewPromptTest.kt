package com.brivaza.bfandroid

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.brivaza.bfandroid.ui.fragment.RateItDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** App review prompt: shown once the count passes five, not again for the same version. */
@RunWith(RobolectricTestRunner::class)
class ReviewPromptTest {

    private fun prompts(activity: FragmentActivity, times: Int): List<RateItDialogFragment> {
        repeat(times) { RateItDialogFragment.incrementAppReviewProcessCount(activity, activity.supportFragmentManager) }
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.fragments.filterIsInstance<RateItDialogFragment>()
    }

    @Test
    fun promptShowsAfterSixCountsAndNotAgainForTheSameVersion() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        assertEquals(0, prompts(activity, 5).size)
        val prompt = prompts(activity, 1).single()
        val dialog = prompt.dialog as AlertDialog
        assertTrue(dialog.isShowing)
        // "Rate it now" opens the store page
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(activity).nextStartedActivity.data.toString().startsWith("market://details?id="))
        assertEquals(0, prompts(activity, 12).size)
    }
}
