package com.brivaza.bfandroid

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as the launcher does, against the video service replacement, lets it run to its
 * first screen and writes what that screen shows: target/launch/screen.png and screen.txt (the
 * visible texts). A launcher, not a test: it asserts nothing. Run: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun launch() {
        AppHost.startStub()
        AppHost.launch()
        val screen = AppHost.follow()
        // The first screen is ready once its first row has cells (or after the wait runs out)
        runCatching { AppHost.waitFor { views(screen.window.decorView).any { it is RecyclerView && it.childCount > 0 } } }
        // Two more seconds for the images and the other rows
        val settled = System.currentTimeMillis() + 2000
        AppHost.waitFor { System.currentTimeMillis() > settled }
        write(screen, File("target/launch").apply { mkdirs() })
    }

    private fun write(screen: Activity, folder: File) {
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(folder, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = views(root).filter { it is TextView && it.isShown && it.text.isNotBlank() }
            .map { (it as TextView).text.toString() }
        File(folder, "screen.txt").writeText(screen.javaClass.simpleName + "\n" + texts.joinToString("\n") + "\n")
        println("Wrote ${folder.absolutePath}/screen.png and screen.txt:\n" + texts.joinToString("\n"))
    }

    /** The view and those inside it; of stacked children (the rows' containers) only the front one. */
    private fun views(view: View): List<View> {
        if (view !is ViewGroup) return listOf(view)
        val children = (0 until view.childCount).map { view.getChildAt(it) }
        val front = children.maxOfOrNull { it.z } ?: 0f
        return listOf(view) + children.filter { it.z == front || view !is FrameLayout }.flatMap { views(it) }
    }
}
