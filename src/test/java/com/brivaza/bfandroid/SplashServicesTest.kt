package com.brivaza.bfandroid

import android.database.sqlite.SQLiteDatabase
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.SettingsManager
import com.google.firebase.FirebaseApp
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Job 14: the splash screen's services (AppCenter, Firebase, the Play Services check). */
@RunWith(RobolectricTestRunner::class)
class SplashServicesTest {

    /** AppCenter keeps its start in static fields: forget it, as a new process would; it sends nothing. */
    @Before
    fun freshProcess() {
        listOf(AppCenter::class.java, Analytics::class.java, Crashes::class.java).forEach {
            it.getDeclaredMethod("unsetInstance").apply { isAccessible = true }.invoke(null)
        }
        AppCenter.setNetworkRequestsAllowed(false)
        AppHost.startStub()
    }

    /** The logs AppCenter stored for sending (it cannot send from here). */
    private fun appCenterLogs(): List<String> {
        val file = RuntimeEnvironment.getApplication().getDatabasePath("com.microsoft.appcenter.persistence")
        if (!file.exists()) return emptyList()
        return SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT log FROM logs", null).use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }
        }
    }

    @Test
    fun splashStartsAppCenterAndFirebase() {
        AppHost.waitForAlert(AppHost.launch() as FragmentActivity, BFAlertCode.googlePlayServicesError)
        // The alert's analytics event reached Analytics.trackEvent with its name and code
        AppHost.waitFor { appCenterLogs().any { it.contains("\"name\":\"bflive.Shown.Alert\"") && it.contains("\"value\":901") } }
        assertEquals("placeholder-project", FirebaseApp.getInstance().options.projectId)
        // The token request ran; without Play Services it fails and is only logged
        AppHost.waitFor { ShadowLog.getLogsForTag("Dev").any { it.msg == "getInstanceId failed" } }
    }

    @Test
    fun playServicesWarningShowsOnlyOnce() {
        AppHost.waitForAlert(AppHost.launch() as FragmentActivity, BFAlertCode.googlePlayServicesError)
        val second = AppHost.launch() as FragmentActivity
        AppHost.waitFor { true }
        assertFalse(second.supportFragmentManager.fragments.any { it is DialogFragment && it.tag == "AlertDialog" })
        assertTrue(SettingsManager.fetchUserWarnedAboutGooglePlayServices(second))
    }
}
