/*
 * Decides when to ask the user to rate the app and shows a three-button dialog for it, keeping all
 * its state in one private preferences file. Callers invoke the counting entry point from user
 * actions. It bumps a stored counter, and once the counter, the never flag, the last prompted
 * version and the last prompt time all allow it, it shows the dialog and records the prompt.
 * Recording stores the current version name and time and resets the counter to zero. The dialog's
 * buttons then call back into the companion to forget the prompted version, leave it as stored, or
 * set the never flag.
 */
package com.brivaza.bfandroid.ui.fragment

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.brivaza.bfandroid.BuildConfig
import com.brivaza.bfandroid.R
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfcommon.Version

class RateItDialogFragment : DialogFragment() {

    companion object {
        private const val PREF_NAME = "APP_RATER"
        private const val APP_REVIEW_PROCESS_COUNT_KEY = "appReviewProcessCountKey"
        private const val LAST_REVIEWED_VERSION_KEY = "lastReviewVersion"
        private const val LAST_REVIEW_TIME_KEY = "lastReviewTime"
        private const val NEVER_REVIEW_KEY = "neverReview"

        // Call this method from user-initiated processes; it then determines whether to prompt for an app review
        fun incrementAppReviewProcessCount(context: Context, fragmentManager: FragmentManager) {

            val prefs = getSharedPreferences(context)
            val editor = prefs.edit()
            val count = appReviewProcessCount(prefs)
            // shouldRequestAppRating reads this value back through a fresh preferences lookup, and
            // apply() updates the in-memory copy at once, so the check already sees count + 1 even
            // though the disk write is asynchronous.
            editor.putInt(APP_REVIEW_PROCESS_COUNT_KEY, count + 1)
            editor.apply()

            if (shouldRequestAppRating(context)) {
                requestAppRating(context, fragmentManager)
            }
        }

        private fun requestAppRating(context: Context, fragmentManager: FragmentManager) {
            // show() only schedules the fragment transaction, so the prompt is recorded before the
            // user answers any button.
            RateItDialogFragment().show(fragmentManager, null)
            userWasPromptedForReview(context)
        }

        /**
         * Writes into the caller's editor without applying, so the caller must apply or commit it.
         */
        fun resetReviewProcessCount(edit: SharedPreferences.Editor) {
            edit.putInt(APP_REVIEW_PROCESS_COUNT_KEY, 0)
        }

        private fun shouldRequestAppRating(context: Context): Boolean {
            val prefs = getSharedPreferences(context)
            val meetsAppProcessCount = meetsAppProcessCount(prefs)
            // All four conditions must hold and are checked in order; a set never flag stops the
            // check before version and time are compared.
            return meetsAppProcessCount &&
                !prefs.getBoolean(NEVER_REVIEW_KEY, false) &&
                wasLastReviewPreviousVersion(prefs) &&
                hasEnoughTimeElapsedSinceLastReview(prefs)
        }

        // At least a day between two prompts; "Remind me later" lets the same version ask again.
        private fun hasEnoughTimeElapsedSinceLastReview(sharedPreferences: SharedPreferences): Boolean {
            val lastReviewTime = sharedPreferences.getLong(LAST_REVIEW_TIME_KEY, 0)
            // 24 * 60 * 60 * 1000 = 86,400,000 ms. With no stored time the default 0 makes the
            // difference the whole current epoch time, so this check never holds back the first
            // prompt.
            return System.currentTimeMillis() - lastReviewTime >= 24 * 60 * 60 * 1000L
        }

        private fun userWasPromptedForReview(context: Context) {
            val prefs = getSharedPreferences(context)
            val editor = prefs.edit()
            // Stores a version name derived from the numeric build code, which
            // wasLastReviewPreviousVersion later turns back into a Version for comparison.
            editor.putString(LAST_REVIEWED_VERSION_KEY, Version.convertVersionCodeToName(BuildConfig.VERSION_CODE))
            editor.putLong(LAST_REVIEW_TIME_KEY, System.currentTimeMillis())
            resetReviewProcessCount(editor)
            editor.apply()
        }

        private fun getAppReviewProcessMaxCount(): Int {
            return 5
        }

        private fun appReviewProcessCount(sharedPreferences: SharedPreferences): Int {
            return sharedPreferences.getInt(APP_REVIEW_PROCESS_COUNT_KEY, 0)
        }

        private fun meetsAppProcessCount(sharedPreferences: SharedPreferences): Boolean {
            // Strictly greater than 5, so after a reset the sixth counted call is the first that
            // can prompt: counts 1 to 5 give false and 6 gives true.
            return appReviewProcessCount(sharedPreferences) > getAppReviewProcessMaxCount()
        }

        private fun wasLastReviewPreviousVersion(sharedPreferences: SharedPreferences): Boolean {
            val lastReviewedVersionName = sharedPreferences.getString(LAST_REVIEWED_VERSION_KEY, null)
            // Having no stored version, either because no prompt was ever shown or because "Remind
            // me later" cleared it, passes this check.
            return if (lastReviewedVersionName == null) {
                true
            } else {
                Version(lastReviewedVersionName) < Version(BuildConfig.VERSION_CODE)
            }
        }

        private fun getSharedPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        }

        // The version prompted is forgotten, so the prompt comes back after enough counts and time.
        fun userSaidNotNow() {
            // Uses the application-wide context, so it needs no argument. The last prompt time is
            // left in place, so the one-day gap still applies before the next prompt.
            getSharedPreferences(BFApplication.applicationContext()).edit().remove(LAST_REVIEWED_VERSION_KEY).apply()
        }

        // The version prompted is kept, so only a newer version asks again.
        fun userGavePositiveRating() {
        }

        // "No, thanks": never asked again.
        fun userGaveNegativeRating() {
            // This flag is the first stored value shouldRequestAppRating looks at, and nothing in
            // this class clears it.
            getSharedPreferences(BFApplication.applicationContext()).edit().putBoolean(NEVER_REVIEW_KEY, true).apply()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity!! throws if the fragment is not attached when the dialog is built.
        return AlertDialog.Builder(activity!!)
            .setTitle(R.string.rate_title)
            .setMessage(R.string.rate_message)
            .setPositiveButton(R.string.rate_positive) { _: DialogInterface?, _: Int ->
                val activity = activity
                // The activity can be null if the fragment is detached, or no store app may be
                // installed; the store page is then skipped, but the rating callback and dismiss
                // still run.
                activity?.let {
                    // The market: scheme asks an installed store app to open this package's
                    // listing.
                    val uri = Uri.parse("market://details?id=" + it.packageName)
                    val marketInt = Intent(Intent.ACTION_VIEW, uri)
                    try {
                        startActivity(marketInt)
                    } catch (e: ActivityNotFoundException) {
                    }
                }
                userGavePositiveRating()
                dismiss()
            }
            .setNeutralButton(R.string.rate_remind_later) { _: DialogInterface?, _: Int ->
                userSaidNotNow()
                dismiss()
            }
            .setNegativeButton(R.string.rate_never) { _: DialogInterface?, _: Int ->
                userGaveNegativeRating()
                dismiss()
            }
            .create()
    }
}
