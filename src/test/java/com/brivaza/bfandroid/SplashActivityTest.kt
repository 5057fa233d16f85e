package com.brivaza.bfandroid

import android.view.View
import android.widget.ImageView
import com.brivaza.bfandroid.ui.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun launchShowsTheSplashImage() {
        AppHost.startProviders()
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val splash = activity.findViewById<ImageView>(R.id.splashImage)!!
        assertNotNull(splash.drawable)
        assertEquals(View.VISIBLE, splash.visibility)
    }
}
