package com.obdavan.remote.controller.reminder

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.work.Configuration
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import androidx.work.WorkManager
import app.endpoints.ServiceEndpoints
import app.remote.ui.endSignedInApp
import app.remote.ui.idleUntil
import app.remote.ui.resolveString
import app.remote.ui.signedInApp
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import com.obdavan.remote.controller.MainActivity
import org.robolectric.Shadows.shadowOf
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import standin.AccountServer
import standin.ReminderRelay

/** The reminder switch (main screen's menu) registers with the relay, the background sync shows a reminder, and its tap opens it on the main list. */
@RunWith(RobolectricTestRunner::class)
class ReminderRelayJoinTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val account = AccountServer(0).apply { addHost("书房电脑") }
    private var server: HttpServer? = null
    private var controller: ActivityController<MainActivity>? = null
    private val push = listOf("codow.reminder.aliyun.appKey" to "24680135", "codow.reminder.aliyun.appSecret" to "standin_push_secret_01")

    @After
    fun stop() {
        endSignedInApp(controller)
        push.forEach { System.clearProperty(it.first) }
        server?.stop(0)
        account.stop()
    }

    @Test
    fun reminderIsRegisteredReceivedAndOpened() {
        push.forEach { System.setProperty(it.first, it.second) }
        val controller = signedInApp(account).also { controller = it }
        val vm = controller.get().viewModel
        // The app as the view model holds it (Robolectric keeps the first test's application in the view model factory).
        val app = vm.getApplication<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Robolectric runs no androidx.startup provider, so WorkManager is started as the manifest's initializer would
        // (once a test run: it stays for the run).
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        val work = WorkManager.getInstance(app)
        // One origin for the app: the relay's routes, and the account service's behind them.
        val origin = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { server = it }
        // The reminder comes from the account's computer, 书房电脑.
        val host = vm.uiState.value.devices.single { it.displayName == "书房电脑" }.deviceId
        val relay = ReminderRelay(origin, vm.uiState.value.accountProvider.account!!.accountId, host)
        origin.createContext("/") { exchange -> forward(exchange, account.port()) }
        origin.start()
        System.setProperty(ServiceEndpoints.ORIGIN_PROPERTY, "http://127.0.0.1:${origin.address.port}")

        // The terms accepted (the activity is recreated on the main content), the menu's reminders page turns them on.
        val consent = controller.get()
        compose.onNodeWithText("同意并继续").performClick()
        idleUntil { controller.get() !== consent }
        compose.onAllNodesWithText("菜单")[0].performClick()
        compose.onAllNodesWithText("菜单")[1].performClick()
        compose.onNodeWithText("提醒").performScrollTo().performClick()
        compose.onNode(isToggleable()).performClick()
        // Done when the switch's page says so (the registration takes its steps first).
        idleUntil { vm.uiState.value.reminderMessage == ReminderNotice.BACKGROUND_ENABLED }
        assertEquals(true, vm.uiState.value.reminderPreferences.receiveReminders)
        assertEquals(true, relay.deliversTo(relay.registeredDevices().single()))

        // The switch scheduled the background sync (ReminderBackgroundWorker; Robolectric's network never meets its
        // constraint, so the test runs the worker's sync itself): it registers, then on a reminder's wake it fetches,
        // opens, shows and acknowledges it.
        val setup = work.getWorkInfosForUniqueWork("codow-reminder-setup").get().single()
        assertEquals(true, ReminderBackgroundWorker::class.java.name in setup.tags)
        // Reopening the reminders page restores the registration (reminderRegistrationCoroutine): a relay that lost
        // this phone gets its key, directory entry and push token again.
        val device = relay.registeredDevices().single()
        // The page then says that reminders are on, also where the run began with no notice (a new start's «提醒已关闭»).
        relay.forget(device)
        vm.uiState.update { it.copy(reminderMessage = ReminderNotice.OFF) }
        controller.get().onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("提醒").performScrollTo().performClick()
        compose.waitForIdle()
        idleUntil { relay.deliversTo(device) && relay.registeredDevices() == listOf(device) }
        idleUntil { vm.uiState.value.reminderMessage == ReminderNotice.BACKGROUND_ENABLED }
        compose.onNodeWithText("已开启后台提醒").assertExists()
        assertEquals(0, runBlocking { ReminderBackgroundSync(app).run() })
        assertEquals(true, relay.send("codex", "task-completed", "构建完成", null) >= 1)
        assertEquals(1, runBlocking { ReminderBackgroundSync(app).run() })
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()

        controller.newIntent(shadowOf(notification.contentIntent).savedIntent)
        idleUntil { vm.uiState.value.reminderOpenNotice != null }
        assertEquals(true, resolveString(vm.uiState.value.reminderOpenNotice!!.text, app).contains("Codex"))
        // Opened over the reminders page, it brings the app to the main list, where its computer shows.
        compose.onNodeWithText("书房电脑").assertExists()
    }

    /** Passes a request on to the stand-in at [port] and its answer back. */
    private fun forward(exchange: HttpExchange, port: Int) {
        val connection = URL("http://127.0.0.1:$port${exchange.requestURI}").openConnection() as HttpURLConnection
        connection.requestMethod = exchange.requestMethod
        exchange.requestHeaders.forEach { (name, values) -> if (name != null) values.forEach { connection.addRequestProperty(name, it) } }
        val body = exchange.requestBody.readBytes()
        if (body.isNotEmpty()) connection.doOutput = true.also { connection.outputStream.use { it.write(body) } }
        val status = connection.responseCode
        val reply = (if (status < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        exchange.sendResponseHeaders(status, if (reply.isEmpty()) -1 else reply.size.toLong())
        if (reply.isNotEmpty()) exchange.responseBody.use { it.write(reply) }
        exchange.close()
    }
}
