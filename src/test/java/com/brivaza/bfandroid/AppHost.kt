package com.brivaza.bfandroid

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.RadioGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.brivaza.bfandroid.ui.activity.ParentActivity
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.BFAlertCodes
import com.microsoft.appcenter.AppCenter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.VideoService
import java.io.File
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Runs the app under Robolectric the way Android would against the video service replacement in
 * stubs/: the manifest's content providers are created (Robolectric leaves them out), the launcher's
 * intent starts the app, and each activity the app starts is started in turn.
 */
object AppHost {

    /**
     * Starts the replacement in its own process (unless it runs already: it then serves the whole
     * test run) and trusts its localhost certificate. It runs apart because the JDK's own TLS server
     * cannot start in a JVM where Robolectric made Conscrypt the first security provider.
     */
    fun startStub() {
        trustStub()
        if (runCatching { stub("reset") }.isFailure) {
            val java = File(System.getProperty("java.home"), "bin/java").path
            val server = ProcessBuilder(java, "-cp", "target/test-classes", VideoService::class.java.name)
                .inheritIO().start()
            Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
            waitFor { runCatching { stub("reset") }.isSuccess }
        }
    }

    private fun trustStub() {
        val certificate = File("stubs/localhost.crt").inputStream().use {
            CertificateFactory.getInstance("X.509").generateCertificate(it)
        }
        val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null)
            setCertificateEntry("localhost", certificate)
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
        val context = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
        SSLContext.setDefault(context)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }

    /** Makes the replacement answer 500 on a path until the next [startStub]. */
    fun failOn(path: String) = stub("fail?path=$path")

    private fun stub(command: String) {
        (URL("https://localhost/_stub/$command").openConnection() as HttpsURLConnection).inputStream.use { it.readBytes() }
    }

    fun startProviders() {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        info.providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
    }

    /** Starts the app from the manifest's MAIN/LAUNCHER activity. */
    fun launch(): Activity {
        startProviders()
        // AppCenter keeps its logs; it never sends them to its outside host from here
        AppCenter.setNetworkRequestsAllowed(false)
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        intent.setClassName(launcher.packageName, launcher.name)
        return start(intent)
    }

    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Waits, running the main looper, until the app starts its next screen or a browser view (other
     * intents, such as permission requests, are passed over), and gives its intent.
     */
    fun nextStarted(): Intent {
        var next: Intent? = null
        waitFor {
            next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            next != null && (next!!.component != null || next!!.action == Intent.ACTION_VIEW)
        }
        return next!!
    }

    /** Starts the next screen the app starts. */
    fun follow(): Activity = start(nextStarted())

    /** Launches the app and opens its home screen, waiting until its tabs are there. */
    fun home(): ParentActivity {
        launch()
        val home = follow() as ParentActivity
        waitFor { home.findViewById<RadioGroup>(R.id.footer)?.childCount ?: 0 > 0 }
        return home
    }

    /** Runs the main looper while background work (network, coroutines) goes on, until [done]. */
    fun waitFor(timeoutMs: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** Waits until the activity, or a fragment in it, shows an alert (BFApplication.showAlert) with [message]. */
    fun waitForAlert(activity: FragmentActivity, message: String) =
        waitFor { message in alerts(activity.supportFragmentManager) }

    fun waitForAlert(activity: FragmentActivity, code: BFAlertCode) =
        waitForAlert(activity, BFAlertCodes.formatErrorMessage(code))

    private fun alerts(manager: FragmentManager): List<String?> = manager.fragments.flatMap {
        (if (it is DialogFragment && it.tag == "AlertDialog") listOf(it.requireArguments().getString("message")) else listOf()) +
            alerts(it.childFragmentManager)
    }
}
