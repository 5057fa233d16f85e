/*
 * Builds the Intents that open this app's activities, plus a Custom Tabs intent for showing web
 * pages. ParentActivity receives three fragment bundles, such as those made by
 * ConstructFragmentBundle. PlayerActivity is opened in one of two ways: from a notification with
 * only the site and broadcast id strings, or normally with a full BFBroadcast. The value under
 * Extras.PLAYER_ACTIVITY_INTENT_TYPE_KEY tells the two paths apart. The optional auth limits and
 * location are sent as JSON strings rather than as objects.
 */
package com.brivaza.bfandroid.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.ui.activity.DebugLoginActivity
import com.brivaza.bfandroid.ui.activity.ParentActivity
import com.brivaza.bfandroid.ui.activity.PlayerActivity
import com.brivaza.bfandroid.ui.activity.UserLoginActivity
import com.brivaza.bfcommon.Extras
import com.brivaza.bfsdk.adapters.Location
import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder

class ConstructIntent {

    companion object {

        fun toWebBrowser(activity: Activity, toolBarColor: Int): CustomTabsIntent {

            // Only builds the intent and does not open anything; the caller launches it with a
            // URL. The toolbar uses the given color and shows the page title.
            return CustomTabsIntent.Builder()
                .setToolbarColor(toolBarColor)
                .setShowTitle(true)
                .setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left)
                .setExitAnimations(activity, R.anim.slide_in_left, R.anim.slide_out_right)
                .build()
        }

        /**
         * Each pane's bundle is nested under its own Extras key, which ParentActivity reads back.
         */
        fun toParentActivity(context: Context, leftBundle: Bundle, centerBundle: Bundle, rightBundle: Bundle): Intent {

            val intent = Intent(context, ParentActivity::class.java)
            intent.putExtra(Extras.LEFT_BUNDLE, leftBundle)
            intent.putExtra(Extras.CENTRAL_BUNDLE, centerBundle)
            intent.putExtra(Extras.RIGHT_BUNDLE, rightBundle)
            return intent
        }

        fun toDebugLogin(context: Context): Intent {

            return Intent(context, DebugLoginActivity::class.java)
        }

        fun toLogin(context: Context): Intent {

            return Intent(context, UserLoginActivity::class.java)
        }

        fun toLoginForAuthentication(context: Context, broadcast: BFBroadcast, audioOnly: Boolean, domain: String): Intent {

            // Unlike toLogin, this intent carries the broadcast, the audio flag and the domain as
            // extras. BFBroadcast has to be Parcelable or Serializable for putExtra to accept it.
            val intent = Intent(context, UserLoginActivity::class.java)
            intent.putExtra("broadcast", broadcast)
            intent.putExtra("audioOnly", audioOnly)
            intent.putExtra("domain", domain)
            return intent
        }

        fun toPlayerActivityFromNotification(context: Context, viewModelKey: String, siteId: String, broadcastId: String): Intent {

            val intent = Intent(context, PlayerActivity::class.java)
            intent.putExtra("site_id", siteId)
            intent.putExtra("broadcast_id", broadcastId)
            // Only id strings are passed here, with no BFBroadcast object, so this type value
            // marks the launch as coming from a notification.
            intent.putExtra(Extras.PLAYER_ACTIVITY_INTENT_TYPE_KEY, Extras.PLAYER_ACTIVITY_INTENT_TYPE_FROM_NOTIFICATION)
            intent.putExtra("ViewModelKey", viewModelKey)
            return intent
        }

        fun toPlayerActivity(context: Context,
                             viewModelKey: String,
                             broadcast: BFBroadcast,
                             audioOnly: Boolean,
                             broadcastLimit: AppAuthLimits?,
                             location: Location.Info?): Intent {

            val intent = Intent(context, PlayerActivity::class.java)
            intent.putExtra("broadcast", broadcast)
            intent.putExtra("audioOnly", audioOnly)
            // Marks a normal launch, in which the full broadcast object is in the "broadcast"
            // extra.
            intent.putExtra(Extras.PLAYER_ACTIVITY_INTENT_TYPE_KEY, Extras.PLAYER_ACTIVITY_INTENT_TYPE_NORMAL)
            intent.putExtra("ViewModelKey", viewModelKey)

            // A null limit or location leaves its extra out entirely, so its key is then absent
            // from the intent.
            if (broadcastLimit != null) {
                // A new Gson instance serializes the object with snake_case field names; a field
                // named maxCount, for example, is written as max_count. Code that parses this
                // string needs the same naming policy.
                val broadcastLimitJson = GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create().toJson(broadcastLimit)
                intent.putExtra("broadcast_limit", broadcastLimitJson)
            }

            if (location != null) {
                // Location.Info uses the same Gson settings as the limits above, so both strings
                // follow one naming style.
                val locationJson = GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create().toJson(location)
                intent.putExtra("location", locationJson)
            }

            return intent
        }
    }
}
