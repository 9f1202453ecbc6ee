package com.obdavan.remote.controller

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import app.endpoints.ServiceEndpoints
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.toSize
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.Configuration
import androidx.work.WorkManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Launches MainActivity as Android does (create, start, resume, first frame) and writes its window to
 * target/screenshots/app.png. The system property "app.taps" ("同意并继续|…", blank by default; "-" reads the steps from
 * standard input, one a line, as the run goes, until the input ends) then runs each step in order: a visible text is
 * tapped, "LABEL=VALUE" types VALUE into the text field that shows LABEL, "<back>" presses the back key. After each step
 * it waits until the UI is idle and no HTTP call is open, and writes target/screenshots/NN.png (00.png the first screen).
 * While it waits, the app's clocks (the composition's and the main looper's) follow the real time that passes, as on a
 * device. A pick that the app asks for (the phone's document or photo picker) is answered with the file that "app.pick"
 * names, blank by default: the pick is cancelled. The phone is 320 dp wide: wider, a text field in a dialog never lets
 * Compose idle under Robolectric (issue 8460).
 * The start is also the phone's input method and its notification shade: "<type>TEXT" types TEXT into the view that has
 * the focus, through its input connection, as the input method commits it ([typeWithIme]); "<notification>" opens the
 * latest posted notification as a tap in the shade does ([openNotification]).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h640dp-xhdpi")
class AppRun {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val dir = File("target/screenshots")

    @Test
    fun run() {
        // The device's keystore and camera are stand-ins (stubs/standin): sign-in keeps its keys, the scan page films.
        standin.keystore.AndroidKeyStoreStandIn.install()
        val app = rule.activity.application
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.POST_NOTIFICATIONS)
        // The phone's mobile network is up and validated, as background work asks (Robolectric's is not validated), and Android
        // starts WorkManager (the reminders' background sync) through the manifest's androidx.startup provider, which
        // Robolectric does not run.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        })
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        val taps = System.getProperty("app.taps").orEmpty()
        val steps = steps(taps)
        clockedAt = System.currentTimeMillis()
        dir.mkdirs()
        dir.listFiles { f -> f.name.matches(Regex("\\d\\d\\.png")) }?.forEach { it.delete() }
        settle()
        val first = shot("app.png")
        if (taps.isNotBlank()) shot("00.png")
        val activity = rule.activity
        val origin = System.getProperty(ServiceEndpoints.ORIGIN_PROPERTY).orEmpty().ifBlank { "blank" }
        println("started ${activity.packageName}/.MainActivity (${activity.lifecycle.currentState}, ${ServiceEndpoints.ORIGIN_PROPERTY} $origin); screenshot ${first.absolutePath}; app ran")
        var i = 0
        var failed: Throwable? = null
        var notified = 0
        while (true) {
            val step = steps.poll(100, TimeUnit.MILLISECONDS)
            if (step == null) {
                passTime()
                rule.waitForIdle()
                continue
            }
            if (step == END) break
            val typed = step.indexOf('=').takeIf { it > 0 && !step.startsWith(TYPE) }
            // A step that finds no element is told and the run goes on (a typed path can be corrected); the run fails.
            val missed = runCatching {
                when {
                    step == BACK -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
                    step.startsWith(TYPE) -> typeWithIme(step.removePrefix(TYPE))
                    step == NOTIFICATION -> openNotification()
                    typed != null -> type(step.substring(0, typed).trim(), step.substring(typed + 1).trim())
                    else -> tap(step)
                }
            }.exceptionOrNull()?.also { failed = it }
            settle()
            val done = when {
                missed != null -> "no element for"
                step == BACK -> "pressed"
                typed != null || step.startsWith(TYPE) -> "typed"
                step == NOTIFICATION -> "opened"
                else -> "tapped"
            }
            println("$done \"$step\"; screenshot ${shot("%02d.png".format(++i)).absolutePath}")
            // Robolectric's WebView draws nothing: the address each shown one loaded is printed, to be opened by hand;
            // so are the notifications posted since the last step (the system's shade is not in the screenshot).
            webViews(rule.activity.window.decorView).forEach { println("web page ${shadowOf(it).lastLoadedUrl}") }
            val posted = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications
            posted.drop(notified).forEach { println("notification ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}") }
            notified = posted.size
        }
        failed?.let { throw it }
    }

    /** The steps of [taps] ("a|b|…"), or for "-" the lines of standard input as they come; [END] after the last. */
    private fun steps(taps: String): LinkedBlockingQueue<String> {
        val queue = LinkedBlockingQueue<String>()
        if (taps.trim() == "-") {
            thread(isDaemon = true) {
                System.`in`.bufferedReader().lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.forEach(queue::put)
                queue.put(END)
            }
        } else {
            taps.split('|').map { it.trim() }.filter { it.isNotEmpty() }.forEach(queue::put)
            queue.put(END)
        }
        return queue
    }

    /**
     * Taps the first clickable element that shows exactly [text] and that nothing is drawn over (an open menu or dialog
     * is looked in first, then the screen, where a page or a sheet may lie over another); else the switch or check box that stands on the line of [text] (its label), nearest to
     * it; else the first element that shows [text].
     */
    private fun tap(text: String) {
        val above = hasAnyAncestor(isPopup() or isDialog())
        val clickable = onTop(rule.onAllNodes(hasText(text) and hasClickAction() and above))
            ?: onTop(rule.onAllNodes(hasText(text) and hasClickAction()))
        if (clickable != null) {
            clickable.shownThenClicked()
            return
        }
        val toggles = rule.onAllNodes(isToggleable())
        val toggle = rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().firstNotNullOfOrNull { node ->
            val label = node.onScreen()
            nearest(toggles, label) { it.bottom > label.top && it.top < label.bottom }
        }
        (if (toggle != null) toggles[toggle] else rule.onAllNodes(hasText(text)).onFirst()).shownThenClicked()
    }

    /**
     * Types [value] into the text field that shows [label]: the field whose own text, label or placeholder it is, else
     * the field nearest to where [label] is drawn (a placeholder drawn over or beside the field).
     */
    private fun type(label: String, value: String) {
        val field = onTop(rule.onAllNodes(hasSetTextAction() and hasText(label))) ?: run {
            val fields = rule.onAllNodes(hasSetTextAction())
            fields[nearest(fields, shown(label)) { true } ?: error("no text field")]
        }
        field.scrolledIntoView().performTextReplacement(value)
    }

    /**
     * Types [text] as the phone's input method does, into the view that has the focus (the app's own editors, e.g. the
     * remote typing panel's): through the input connection that the view gives it. Into a field that asks for no
     * suggestions (a password field, or the key-by-key editor) each character is committed as its key is pressed;
     * elsewhere each word is composed as it is typed, then committed with the space after it, as a Pinyin keyboard
     * composes 你好 before it commits it.
     */
    private fun typeWithIme(text: String) = rule.runOnUiThread {
        // The focused view of the top window that has one (Robolectric's Activity.getCurrentFocus tells nothing).
        val focused = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }.mapNotNull { it.findFocus() }.lastOrNull()
        val view = focused?.takeIf { it.onCheckIsTextEditor() } ?: error("no text editor has the focus")
        val info = EditorInfo()
        val ime = view.onCreateInputConnection(info) ?: error("no input connection")
        val keyByKey = info.inputType and InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS != 0 ||
            info.inputType and InputType.TYPE_MASK_VARIATION == InputType.TYPE_TEXT_VARIATION_PASSWORD
        if (keyByKey) {
            text.codePoints().forEach { ime.commitText(String(Character.toChars(it)), 1) }
            return@runOnUiThread
        }
        Regex("\\S*\\s*").findAll(text).map { it.value }.filter { it.isNotEmpty() }.forEach { word ->
            val typing = word.trimEnd()
            for (end in 1..typing.length) ime.setComposingText(typing.substring(0, end), 1)
            ime.commitText(word, 1)
        }
    }

    /**
     * Opens the latest posted notification as a tap in the shade does: its content intent is sent (and the notification
     * cancelled where it cancels itself); an activity that it starts is this one (the app's only one), which takes it
     * as a new intent, as Android delivers it to a single-top activity on top.
     */
    private fun openNotification() {
        val manager = rule.activity.getSystemService(NotificationManager::class.java)!!
        val latest = manager.activeNotifications.maxByOrNull { it.postTime } ?: error("no notification")
        latest.notification.contentIntent?.send() ?: error("the notification opens nothing")
        if (latest.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) manager.cancel(latest.tag, latest.id)
        // The activity that the intent started: the latest start, which comes first (earlier ones, e.g. a picker, are past).
        val started = generateSequence { shadowOf(rule.activity.application).nextStartedActivity }.toList().firstOrNull()
            ?: return
        check(started.component?.className == rule.activity.javaClass.name) { "started ${started.component}" }
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, started) }
    }

    /** Where [text] is drawn on the screen: the first element showing it that nothing covers, else the first. */
    private fun shown(text: String): Rect {
        val nodes = rule.onAllNodes(hasText(text), useUnmergedTree = true)
        return (onTop(nodes) ?: nodes.onFirst()).fetchSemanticsNode().onScreen()
    }

    /**
     * The first of [nodes] whose centre no other element covers that is drawn after it (a later window, a page or a sheet
     * over it), else the first of them; null when there are none.
     */
    private fun onTop(nodes: SemanticsNodeInteractionCollection): SemanticsNodeInteraction? {
        val found = nodes.fetchSemanticsNodes()
        if (found.isEmpty()) return null
        val drawn = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        val index = found.indexOfFirst { node ->
            val centre = node.onScreen().center
            drawn.drop(drawn.indexOfFirst { it.id == node.id } + 1).none { later ->
                generateSequence(later) { it.parent }.none { it.id == node.id } && later.onScreen().contains(centre)
            }
        }
        return nodes[index.coerceAtLeast(0)]
    }

    /** Scrolls the element into view first, as a user does, where a list or page holds it off the screen. */
    private fun SemanticsNodeInteraction.shownThenClicked() {
        scrolledIntoView().performClick()
    }

    /** This element, scrolled into view where a list or page holds it off the screen. */
    private fun SemanticsNodeInteraction.scrolledIntoView() = apply { runCatching { performScrollTo() } }

    private fun SemanticsNode.onScreen() = Rect(positionOnScreen, size.toSize())

    /** The index of the node of [nodes] nearest to the centre of [at], among those whose bounds pass [where]. */
    private fun nearest(nodes: SemanticsNodeInteractionCollection, at: Rect, where: (Rect) -> Boolean): Int? {
        val c = at.center
        return nodes.fetchSemanticsNodes().withIndex().filter { where(it.value.onScreen()) }.minByOrNull { (_, node) ->
            val b = node.onScreen()
            (Offset(c.x.coerceIn(b.left, b.right), c.y.coerceIn(b.top, b.bottom)) - c).getDistance()
        }?.index
    }

    /**
     * Answers a pick that the app has asked for, as the phone's document or photo picker would: with the file that
     * "app.pick" names, as a readable content URI, else cancelled, as a user who backs out of the picker.
     */
    private fun answerPick() {
        val screen = shadowOf(rule.activity)
        val request = screen.peekNextStartedActivityForResult()?.intent ?: return
        if (request.action !in PICKS) return
        screen.nextStartedActivityForResult
        val file = File(System.getProperty("app.pick").orEmpty())
        if (file.path.isBlank()) {
            screen.receiveResult(request, Activity.RESULT_CANCELED, null)
            println("pick cancelled")
            return
        }
        val uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/${file.name}")
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        screen.receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        println("picked ${file.absolutePath} as $uri")
    }

    /** Moves the composition's clock and the main looper's clock on by the real time passed since the last call. */
    private fun passTime() {
        val now = System.currentTimeMillis()
        val passed = now - clockedAt
        clockedAt = now
        if (passed <= 0) return
        rule.mainClock.advanceTimeBy(passed, ignoreFrameDuration = true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passed))
    }

    private var clockedAt = 0L

    /**
     * Real time passes (the stand-ins answer on real sockets): waits until the UI is idle, no thread of this process is
     * inside an HTTP call and the semantics tree has not changed for a second, or 20 seconds at most; the app's clocks
     * follow.
     */
    private fun settle() {
        val deadline = System.currentTimeMillis() + 20_000
        var last = ""
        var stableSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < deadline) {
            passTime()
            rule.waitForIdle()
            answerPick()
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

    private companion object {
        const val END = "\u0000end"

        /** The step that presses the phone's back key. */
        const val BACK = "<back>"

        /** The step that types its text through the phone's input method ("<type>hello 你好"). */
        const val TYPE = "<type>"

        /** The step that opens the latest posted notification, as a tap in the shade. */
        const val NOTIFICATION = "<notification>"

        /** What the phone's pickers answer: documents, and photos (the photo picker, or its document fallback). */
        val PICKS = setOf(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT, MediaStore.ACTION_PICK_IMAGES)
    }

    private fun webViews(view: View): List<WebView> = when {
        !view.isShown -> emptyList()
        view is WebView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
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
