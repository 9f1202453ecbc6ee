package com.obdavan.remote.controller

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import app.endpoints.ServiceEndpoints
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Launches MainActivity as Android does (create, start, resume, first frame) and writes its window to
 * target/screenshots/app.png. The system property "app.taps" ("同意并继续|…", blank by default) then taps each visible
 * text in order, waits after each tap until the UI is idle and no HTTP call is open, and writes target/screenshots/NN.png
 * after each step (00.png the first screen).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppRun {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val dir = File("target/screenshots")

    @Test
    fun run() {
        // The device's keystore and camera are stand-ins (stubs/standin): sign-in keeps its keys, the scan page films.
        standin.keystore.AndroidKeyStoreStandIn.install()
        org.robolectric.Shadows.shadowOf(rule.activity.application).grantPermissions(android.Manifest.permission.CAMERA)
        val taps = System.getProperty("app.taps").orEmpty().split('|').map { it.trim() }.filter { it.isNotEmpty() }
        dir.mkdirs()
        dir.listFiles { f -> f.name.matches(Regex("\\d\\d\\.png")) }?.forEach { it.delete() }
        settle()
        val first = shot("app.png")
        if (taps.isNotEmpty()) shot("00.png")
        taps.forEachIndexed { i, text ->
            val clickable = rule.onAllNodes(hasText(text) and hasClickAction())
            val nodes = if (clickable.fetchSemanticsNodes().isEmpty()) rule.onAllNodes(hasText(text)) else clickable
            nodes.onFirst().performClick()
            settle()
            println("tapped \"$text\"; screenshot ${shot("%02d.png".format(i + 1)).absolutePath}")
        }
        val activity = rule.activity
        val origin = System.getProperty(ServiceEndpoints.ORIGIN_PROPERTY).orEmpty().ifBlank { "blank" }
        println("started ${activity.packageName}/.MainActivity (${activity.lifecycle.currentState}, ${ServiceEndpoints.ORIGIN_PROPERTY} $origin); screenshot ${first.absolutePath}; app ran")
    }

    /**
     * Real time passes (the stand-ins answer on real sockets): waits until the UI is idle, no thread of this process is
     * inside an HTTP call and the semantics tree has not changed for a second, or 20 seconds at most.
     */
    private fun settle() {
        val deadline = System.currentTimeMillis() + 20_000
        var last = ""
        var stableSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < deadline) {
            rule.waitForIdle()
            val tree = rule.onAllNodes(isRoot()).fetchSemanticsNodes().joinToString { it.config.toString() + it.children.size }
            if (tree != last || inHttpCall()) {
                last = tree
                stableSince = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - stableSince >= 1_000) {
                return
            }
            Thread.sleep(100)
        }
    }

    private fun inHttpCall(): Boolean = Thread.getAllStackTraces().values.any { stack ->
        stack.any { it.className.startsWith("sun.net.www.protocol.http.") || it.className.startsWith("okhttp3.internal.connection.RealCall") }
    }

    /** Draws every window of the app (the activity's, then dialogs and popups above it) into [name]. */
    private fun shot(name: String): File {
        val decor = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val at = IntArray(2)
        for (view in listOf(decor) + WindowManagerGlobal.getInstance().windowViews.filter { it !== decor && it.isShown }) {
            view.getLocationOnScreen(at)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        return File(dir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}
