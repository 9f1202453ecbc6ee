package com.obdavan.remote.controller

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import app.compat.showUpdateCheckDialog
import app.privacy.PrivacyAcknowledgementStore
import app.remote.ui.AppTheme
import app.remote.ui.ControllerUiState
import app.remote.ui.MainActivityTask
import app.remote.ui.MainContentLambda
import app.remote.ui.mainActivityContent
import app.ui.AnimationMode
import app.ui.ViewportState
import app.update.VersionGate
import kotlinx.coroutines.flow.StateFlow
import com.obdavan.remote.controller.reminder.acceptReminderOpen
import overlay.OverlayState
import session.SessionController

/** The app's entry activity: it hosts the Compose root of the controller. */
class MainActivity : ComponentActivity() {
    /** The controller's hub, kept across configuration changes. */
    val viewModel: ControllerViewModel by viewModels()

    /** The notices shown over the screen. */
    val overlayState = OverlayState()

    /** The update gate over the "codow_release_update" preferences (MainActivityTask kind 0). */
    val updater: VersionGate by lazy { MainActivityTask(this, 0)() as VersionGate }

    /** The installed app's version name (the manifest's versionName), which the update gate compares. */
    val installedVersion: String? get() = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull()

    /**
     * The view model that the main screen's panel works on: ConnectionRecordsScreenContent kind 1 hands it to
     * RemoteControlPanel as its last argument (ActionInvoker kind 1 types it ControllerViewModel).
     */
    fun panelOptions(): ControllerViewModel = viewModel

    /** The main panel's state (MainContentLambda kind 0): the controller's one state flow. */
    internal val primaryState: StateFlow<ControllerUiState> get() = viewModel.uiState

    /** The main panel's message. Guess: the view model's last sign-in failure code, null while there is none. */
    val secondaryState: StateFlow<String?> get() = viewModel.authFailureCode

    /** The model drawn over the main content (screen.ScreenModelHost). Guess: the activity's notices. */
    val screenModel: OverlayState get() = overlayState

    /** A device tapped on the main panel is selected by its id. */
    fun onPanelEvent(deviceId: String) = viewModel.selectDevice(deviceId)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val consent = SessionController(this)
        if (consent.hasRecord() && PrivacyAcknowledgementStore(this).hasValidReceipt()) {
            // The main content (MainContentLambda kind 1: AppFrame over the controller screen); the update prompt
            // shows over it (in no frame of its own, whose surface would hide the content and take its taps).
            val viewport = ViewportState(AnimationMode.HIDDEN, false)
            setContent { AppTheme { MainContentLambda(this, viewport, 1)(); showUpdateCheckDialog(updater) } }
            // The release check (MainActivityTask kind 2) runs once the main content shows, i.e. after the consent.
            MainActivityTask(this, 2)()
        } else {
            // Until the terms and privacy policy are accepted, the app opens on its entry screen (the consent).
            setContent(content = mainActivityContent(consent, this, overlayState))
        }
        acceptReminderOpen(this, intent, SystemClock.elapsedRealtime())
    }

    /** A reminder notification tapped while the activity runs arrives here (CLEAR_TOP | SINGLE_TOP). */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        acceptReminderOpen(this, intent, SystemClock.elapsedRealtime())
        viewModel.openPendingReminder()
    }
}
