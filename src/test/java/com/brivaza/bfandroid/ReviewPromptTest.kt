package com.brivaza.bfandroid

import android.content.Context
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

/**
 * App review prompt: shown once the count passes five, at most once a day, and not again for a version
 * already prompted unless the user said "Remind me later".
 */
@RunWith(RobolectricTestRunner::class)
class ReviewPromptTest {

    private fun prompts(activity: FragmentActivity, times: Int): List<RateItDialogFragment> {
        repeat(times) { RateItDialogFragment.incrementAppReviewProcessCount(activity, activity.supportFragmentManager) }
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.fragments.filterIsInstance<RateItDialogFragment>()
    }

    private fun answer(prompt: RateItDialogFragment, button: Int) {
        (prompt.dialog as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Moves the saved prompt time back a day, so only the count and the version rule decide.
    private fun dayPasses(activity: FragmentActivity) {
        val prefs = activity.getSharedPreferences("APP_RATER", Context.MODE_PRIVATE)
        prefs.edit().putLong("lastReviewTime", prefs.getLong("lastReviewTime", 0) - 24 * 60 * 60 * 1000L).commit()
    }

    @Test
    fun promptComesBackAfterRemindMeLaterButNotAfterRatingTheSameVersion() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        assertEquals(0, prompts(activity, 5).size)
        answer(prompts(activity, 1).single(), DialogInterface.BUTTON_NEUTRAL)
        dayPasses(activity)
        val again = prompts(activity, 6).single()
        assertTrue(again.dialog!!.isShowing)
        // "Rate it now" opens the store page and keeps the version prompted
        answer(again, DialogInterface.BUTTON_POSITIVE)
        assertTrue(shadowOf(activity).nextStartedActivity.data.toString().startsWith("market://details?id="))
        dayPasses(activity)
        assertEquals(0, prompts(activity, 12).size)
    }
}
