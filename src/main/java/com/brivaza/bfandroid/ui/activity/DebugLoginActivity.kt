/*
 * Gives three buttons that each point the shared client at a fixed domain and then open the login
 * screen.
 */
package com.brivaza.bfandroid.ui.activity

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.utils.ConstructIntent
import com.brivaza.bfcommon.BFApplication

class DebugLoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug_login)

        findViewById<Button>(R.id.vCloudLogin).setOnClickListener {
            loginToDomain("vcloud.example")
        }
        findViewById<Button>(R.id.stagingLogin).setOnClickListener {
            loginToDomain("staging.example")
        }
        findViewById<Button>(R.id.devLogin).setOnClickListener {
            loginToDomain("dev.example")
        }
    }

    /**
     * The domain is stored on BFApplication before the login intent is built and started, so it is
     * already set when the login screen is launched.
     */
    private fun loginToDomain(domain: String) {
        BFApplication.setClientWithDomain(domain)
        startActivity(ConstructIntent.toLogin(applicationContext))
    }
}
