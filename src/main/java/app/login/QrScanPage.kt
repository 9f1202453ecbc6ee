package app.login

import account.ApiErrorException
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.scanner.QrCodeAnalyzer
import app.ui.ThemeColors
import com.obdavan.remote.controller.ControllerViewModel
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import standin.camera.CameraStandIn

/**
 * The scan page: the camera looks for a desktop's QR login (qrl_…) or a TV's pairing link
 * (exampleapp://pair-tv?v=1&id=tvp_…); the scanned request is looked up, confirmed or denied through
 * LoginController over the account service, and its outcome shown. A typed nine-digit binding code
 * (the secondary button, or where no camera starts) opens that host's binding offer.
 */
@Composable
fun QrScanPage(viewModel: ControllerViewModel, onClose: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val controller = remember {
        val api = AccountLoginApi({ viewModel.accountService }) {
            viewModel.uiState.value.accountProvider.account?.accountId ?: throw ApiErrorException("account-session-required", null)
        }
        // A redeemed binding code pairs the host as the PC's page does (HostPairingKeys).
        LoginController(scope, api, app.remote.ui.HostPairingKeys(viewModel), {}, { Log.w("ArcController", "QR login request failed", it) }, api)
    }
    val state by controller.stateFlow.collectAsState()
    val permission = remember {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        mutableStateOf(if (granted) PermissionState.GRANTED else PermissionState.NEEDS_REQUEST)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = CameraPermissionObserver(context, permission)
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permission.value = if (granted) PermissionState.GRANTED else PermissionState.DENIED
    }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(state) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    val scanning = { controller.state.value = BindingWaiting(null, false) }
    BackHandler(onBack = onClose)
    CameraPermissionScreen(
        state = state,
        permission = permission.value,
        busy = controller.job?.isActive == true,
        nowMillis = now,
        onClose = onClose,
        onRequestPermission = { launcher.launch(Manifest.permission.CAMERA) },
        onOpenSettings = {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        },
        onConfirm = { controller.onAction(LoginAction.CONFIRM) },
        onDeny = { controller.onAction(LoginAction.DENY) },
        onAcknowledge = {
            val current = controller.state.value
            if (current is Confirming && current.action == null) controller.state.value = current.copy(acknowledged = !current.acknowledged)
        },
        onRescan = scanning,
        modifier = modifier.background(ThemeColors.background),
        onBind = { (controller.state.value as? BindingWaiting)?.offer?.let(controller::bind) },
        onDenyBinding = scanning,
        onDone = onClose,
        onRetry = { controller.pendingAction?.invoke() ?: scanning() },
        onSubmitCode = { code -> controller.submitCode(code, code) },
        onSecondary = { controller.state.value = CodeEntry(false) },
        preview = { previewModifier ->
            CameraPreview(previewModifier, { text -> onScanned(controller, text) }) { controller.state.value = CodeEntry(false) }
        },
    )
}

/**
 * Takes a scanned text while the page scans: a QR login id or a TV pairing link is looked up; any
 * other code fails as an invalid QR code.
 */
internal fun onScanned(controller: LoginController, text: String) {
    val current = controller.state.value
    if (current !is BindingWaiting || current.offer != null || current.pending) return
    val pairing = DEEP_LINK_PATTERN.matchEntire(text)
    when {
        QR_LOGIN_TOKEN_PATTERN.matches(text) -> controller.lookUp(text, false)
        pairing != null -> controller.lookUp(pairing.groupValues[1], true)
        else -> controller.state.value = Failed(LoginError.FAILED, false, PlatformStrings.qrInvalid)
    }
}

/**
 * The camera's picture with QR analysis: CameraX on the back camera (CameraStartTask), or the camera
 * stand-in while it is pointed; each decoded text goes to onScanned on the main thread. When the
 * camera cannot start, onUnavailable is called.
 */
@Composable
private fun CameraPreview(modifier: Modifier, onScanned: (String) -> Unit, onUnavailable: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val onSuccess = rememberUpdatedState<((QrCodeScanner.ScannedQrCode) -> Unit)?> { onScanned(it.text) }
    val onError = rememberUpdatedState<((String) -> Unit)?> { Log.w("ArcController", "QR analysis failed: $it") }
    val fallback = rememberUpdatedState(onUnavailable)
    if (CameraStandIn.isPointed()) {
        Box(modifier.background(Color.Black))
        DisposableEffect(Unit) {
            val main = ContextCompat.getMainExecutor(context)
            val stop = CameraStandIn.start(QrCodeAnalyzer { result ->
                main.execute { result.onSuccess { code -> onSuccess.value?.invoke(code) } }
            })
            onDispose { stop.run() }
        }
        return
    }
    val previewView = remember { PreviewView(context) }
    AndroidView({ previewView }, modifier)
    DisposableEffect(lifecycleOwner) {
        val cancelled = AtomicBoolean(false)
        val provider = Ref.ObjectRef<ProcessCameraProvider?>()
        val executor = Executors.newSingleThreadExecutor()
        val main = ContextCompat.getMainExecutor(context)
        // CameraX without a camera implementation configured throws here already: the same fallback as a failed start.
        val future = runCatching { ProcessCameraProvider.getInstance(context) }.getOrNull()
        if (future == null) {
            main.execute { fallback.value() }
        } else {
            future.addListener(
                CameraStartTask(cancelled, future, provider, executor, lifecycleOwner, previewView, main, onSuccess, onError, fallback),
                main,
            )
        }
        onDispose {
            cancelled.set(true)
            provider.element?.unbindAll()
            executor.shutdown()
        }
    }
}
