/*
 * Packs six different UI callbacks into one Function1 class. Each secondary constructor fixes a
 * case number and stores its inputs in the same six slots. invoke casts those slots back and runs
 * the matching branch on its single argument. The branches fill a lazy list with one item per
 * discovered device, build a locked-down WebView, send a right-button touch gesture, handle IME
 * recovery actions, start camera binding and return its disposer, and send a terminal draft with
 * an enter key. Several branches act by writing Compose MutableState objects supplied by the
 * caller rather than through their return value.
 */
package app.remote.ui

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.geometry.Offset
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.terminal.TerminalCommandBookStore
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * A slot's content depends on the constructor, not on the slot's name: stateFlow holds a composing
 * view in case 0, a pointer offset in case 1 and a busy flag in case 5. The primary constructor is
 * private, so only the secondary constructors can pair a case number with a slot layout. invoke
 * must cast each slot to the type that constructor stored there.
 */
class ControllerActionLambda private constructor(
    val caseId: Int,
    val stateFlow: Any?,
    val valueFlow: Any?,
    val arg0: Any?,
    val arg1: Any?,
    val arg2: Any?,
    val arg3: Any?,
) : Function1<Any?, Any?> {

    /**
     * Case 0, the IME recovery handler; invoke expects a RecoveryAction.
     */
    constructor(controllerState: ControllerState2?, stateHolder: ControllerStateHolder, composingView: androidx.compose.runtime.MutableState<ComposingTextView?>, recoveryCounter: androidx.compose.runtime.MutableLongState, layoutResult: androidx.compose.runtime.MutableState<GridLayoutResult?>, focusSuppressed: androidx.compose.runtime.MutableState<Boolean>) : this(
        /* caseId = */ 0,
        /* stateFlow = */ composingView,
        /* valueFlow = */ layoutResult,
        /* arg0 = */ controllerState,
        /* arg1 = */ stateHolder,
        /* arg2 = */ recoveryCounter,
        /* arg3 = */ focusSuppressed,
    )

    /**
     * Case 3, the device list builder; invoke expects a LazyListScope.
     */
    constructor(catalog: TvCatalog?, webAsset: androidx.compose.runtime.MutableState<LiveWebAsset?>, webLayout: androidx.compose.runtime.MutableState<LiveWebLayout?>, scope: ConnectionScope, viewModel: ControllerViewModel, appStatuses: androidx.compose.runtime.MutableState<List<RemoteAppStatus>?>) : this(
        /* caseId = */ 3,
        /* stateFlow = */ webAsset,
        /* valueFlow = */ webLayout,
        /* arg0 = */ catalog,
        /* arg1 = */ scope,
        /* arg2 = */ viewModel,
        /* arg3 = */ appStatuses,
    )

    /**
     * Case 4, camera setup; invoke ignores its argument and returns a CameraEffectDisposer.
     */
    constructor(context: Context, lifecycleOwner: LifecycleOwner, previewView: PreviewView, permissionChecker: androidx.compose.runtime.MutableState<PermissionChecker?>, permissionRequester: androidx.compose.runtime.MutableState<PermissionRequester?>, composingView: androidx.compose.runtime.MutableState<ComposingTextView?>) : this(
        /* caseId = */ 4,
        /* stateFlow = */ permissionChecker,
        /* valueFlow = */ permissionRequester,
        /* arg0 = */ context,
        /* arg1 = */ lifecycleOwner,
        /* arg2 = */ previewView,
        /* arg3 = */ composingView,
    )

    /**
     * Case 5, run by the else branch of invoke. draft goes to arg2 and commandBook to arg3, the
     * reverse of parameter order, and the casts in invoke follow that layout.
     */
    constructor(pasteWriter: PasteWriter, session: TerminalSession, commandBook: TerminalCommandBookStore, draft: String, busy: androidx.compose.runtime.MutableState<Boolean>, terminalText: androidx.compose.runtime.MutableState<TerminalText?>) : this(
        /* caseId = */ 5,
        /* stateFlow = */ busy,
        /* valueFlow = */ terminalText,
        /* arg0 = */ pasteWriter,
        /* arg1 = */ session,
        /* arg2 = */ draft,
        /* arg3 = */ commandBook,
    )

    /**
     * Case 1; invoke expects an Offset. signalProvider goes to arg2 and fallbackViewport to arg3,
     * again not in parameter order.
     */
    constructor(mode: String, viewModel: ControllerViewModel, pointerOffset: androidx.compose.runtime.MutableState<Offset>, viewport: androidx.compose.runtime.MutableState<ViewportRect?>, fallbackViewport: androidx.compose.runtime.MutableState<ViewportRect?>, signalProvider: Function0<ViewportRect?>) : this(
        /* caseId = */ 1,
        /* stateFlow = */ pointerOffset,
        /* valueFlow = */ viewport,
        /* arg0 = */ mode,
        /* arg1 = */ viewModel,
        /* arg2 = */ signalProvider,
        /* arg3 = */ fallbackViewport,
    )

    /**
     * Case 2; invoke expects a Context and returns the new WebView.
     */
    constructor(url: String, webViewState: androidx.compose.runtime.MutableState<WebView?>, bridge: WebBridge, origin: String, webAsset: androidx.compose.runtime.MutableState<LiveWebAsset?>, webLayout: androidx.compose.runtime.MutableState<LiveWebLayout?>) : this(
        /* caseId = */ 2,
        /* stateFlow = */ webViewState,
        /* valueFlow = */ webAsset,
        /* arg0 = */ url,
        /* arg1 = */ bridge,
        /* arg2 = */ origin,
        /* arg3 = */ webLayout,
    )

    /**
     * Any caseId outside 0 to 4 falls into the else branch, which reads the slots with the
     * terminal case's layout.
     */
    override fun invoke(p1: Any?): Any? = when (caseId) {
        3 -> {
            val catalog = arg0 as TvCatalog?
            val webAsset = stateFlow as androidx.compose.runtime.MutableState<LiveWebAsset?>
            val webLayout = valueFlow as androidx.compose.runtime.MutableState<LiveWebLayout?>
            val scope = arg1 as ConnectionScope
            val viewModel = arg2 as ControllerViewModel
            val appStatuses = arg3 as androidx.compose.runtime.MutableState<List<RemoteAppStatus>?>
            val lazyListScope = p1 as LazyListScope
            // A null catalog gives an empty list and therefore zero items. For example, 3 devices
            // give count 3, with item indices 0 to 2.
            val devices: List<DiscoveredDevice> = catalog?.devices ?: kotlin.collections.emptyList()
            val count: Int = devices.size
            // Both TabKey values and ControllerItemLambda receive the same devices list reference,
            // so keys, content types and item content index into one list.
            val key = TabKey(devices)
            val contentType = TabKey(7, devices)
            val itemContent = ControllerItemLambda(devices, catalog, webAsset, webLayout, scope, viewModel, appStatuses)
            lazyListScope.items(
                count,
                key,
                contentType,
                composableLambdaInstance(-632812321, true, itemContent)
            )
            kotlin.Unit
        }

        2 -> {
            val url = arg0 as String
            val webViewState = stateFlow as androidx.compose.runtime.MutableState<WebView?>
            val bridge = arg1 as WebBridge
            val origin = arg2 as String
            val webAsset = valueFlow as androidx.compose.runtime.MutableState<LiveWebAsset?>
            val webLayout = arg3 as androidx.compose.runtime.MutableState<LiveWebLayout?>
            val context = p1 as Context
            // The view is published to webViewState before its settings, client and URL are
            // applied, so readers of that state can see a view that has not started loading.
            val webView = WebView(context)
            webViewState.value = webView
            webView.setBackgroundColor(-15987700)
            // JavaScript, DOM storage, file access and content access are all off, and third-party
            // cookies are refused for this view; pages loaded here must work without them.
            webView.getSettings().setJavaScriptEnabled(false)
            webView.getSettings().setDomStorageEnabled(false)
            webView.getSettings().setAllowFileAccess(false)
            webView.getSettings().setAllowContentAccess(false)
            webView.getSettings().setMixedContentMode(1)
            webView.getSettings().setCacheMode(2)
            CookieManager.getInstance().setAcceptThirdPartyCookies(
                webView,
                false
            )
            // The client is installed before loadUrl, so the first navigation already goes through
            // RemoteWebViewClient with the bridge, origin and both state holders.
            webView.setWebViewClient(
                RemoteWebViewClient(
                    bridge,
                    origin,
                    webAsset,
                    webLayout
                )
            )
            webView.loadUrl(url)
            webView
        }

        1 -> {
            val mode = arg0 as String
            val viewModel = arg1 as ControllerViewModel
            val pointerOffset = stateFlow as androidx.compose.runtime.MutableState<Offset>
            val viewport = valueFlow as androidx.compose.runtime.MutableState<ViewportRect?>
            val fallbackViewport = arg3 as androidx.compose.runtime.MutableState<ViewportRect?>
            val signalProvider = arg2 as Function0<ViewportRect?>
            val offset = p1 as Offset
            // In "pointer" mode the tapped offset is ignored and the stored pointerOffset is sent
            // as-is. Any other mode maps the tap through PointerHelper.toNormalized.
            val pointer: NormalizedPointer?
            if (mode == "pointer") {
                val current = pointerOffset.value
                pointer = NormalizedPointer(
                    current.x.toDouble(),
                    current.y.toDouble()
                )
            } else {
                val x = offset.x.toDouble()
                val y = offset.y.toDouble()
                // The live viewport wins. fallbackViewport is read only when viewport holds null,
                // and the resulting rect, possibly still null, goes to SignalKind.resolve.
                var rect: ViewportRect? = viewport.value
                if (rect == null) {
                    rect = fallbackViewport.value
                }
                pointer = PointerHelper.toNormalized(
                    x,
                    y,
                    SignalKind.resolve(
                        signalProvider,
                        rect
                    )
                )
            }
            // Only the non-pointer path can yield null, when toNormalized returns null, and then
            // no gesture is sent.
            if (pointer != null) {
                viewModel.sendTouchGesture(
                    pointer.x,
                    pointer.y,
                    "right"
                )
            }
            kotlin.Unit
        }

        0 -> {
            val controllerState = arg0 as ControllerState2?
            val stateHolder = arg1 as ControllerStateHolder
            val composingView = stateFlow as androidx.compose.runtime.MutableState<ComposingTextView?>
            val recoveryCounter = arg2 as androidx.compose.runtime.MutableLongState
            val layoutResult = valueFlow as androidx.compose.runtime.MutableState<GridLayoutResult?>
            val focusSuppressed = arg3 as androidx.compose.runtime.MutableState<Boolean>
            // Branches are chosen by enum ordinal, so reordering RecoveryAction's constants
            // changes which branch runs. Ordinals other than 0, 1 and 2 throw
            // NoWhenBranchMatchedException.
            p1 as RecoveryAction
            when (p1.ordinal) {
                // Ordinal 1 leaves result null when controllerState is null. It sets NONE when the
                // session is closed, blocked, not suspended or no longer active. Only RESTART_IME
                // has an effect after this block.
                1 -> {
                    var result: ImeResult? = null
                    if (controllerState != null) {
                        val imeState = controllerState.stateFlow
                        if (!controllerState.closed && !imeState.value.blocked && controllerState.suspended) {
                            if (!controllerState.isActiveCheck.invoke()) {
                                controllerState.stopWithReason(SyncReason.TARGET_CHANGED)
                                result = ImeResult.NONE
                            } else {
                                var inPlace = false
                                // A final session skips unsuspend, so inPlace stays false and it
                                // always takes the full restart below. A non-final session resumes
                                // in place only if its buffer is empty after unsuspend.
                                if (!controllerState.isFinal) {
                                    controllerState.unsuspend()
                                    inPlace = controllerState.buffer.length == 0
                                }
                                if (inPlace) {
                                    result = ImeResult.IN_PLACE
                                } else {
                                    // The restart increments epoch by one (for example 4 becomes
                                    // 5). It empties the buffer, clears isFinal and suspended, and
                                    // replaces the IME state with a fresh RemoteImeState.
                                    controllerState.reset()
                                    controllerState.epoch += 1L
                                    controllerState.buffer = ""
                                    controllerState.isFinal = false
                                    controllerState.suspended = false
                                    imeState.value = RemoteImeState(null, 31)
                                    result = ImeResult.RESTART_IME
                                }
                            }
                        } else {
                            result = ImeResult.NONE
                        }
                    }
                    // Only RESTART_IME resets the grid layout and sends the composing view an
                    // empty edit before restarting its input; IN_PLACE and NONE leave the view
                    // untouched.
                    if (result == ImeResult.RESTART_IME) {
                        layoutResult.value = createDefaultLayoutResult()
                        composingView.value?.sendEmptyEdit()
                        composingView.value?.restartInput2()
                    }
                }

                2 -> {
                    if (controllerState != null) {
                        val imeState = controllerState.stateFlow
                        // Ordinal 2 acts only on an open, unsuspended, unblocked session whose IME
                        // state is parked.
                        if (!controllerState.closed && !controllerState.suspended && !imeState.value.blocked && imeState.value.parked) {
                            if (!controllerState.isActiveCheck.invoke()) {
                                controllerState.stopWithReason(SyncReason.TARGET_CHANGED)
                            } else {
                                // attemptCount is reset on every active pass. Retry state is reset
                                // only when the hard-cap flag was set: the flag is cleared,
                                // retryAttempt becomes 0, the pending retry is cancelled and a
                                // flush is scheduled, in that order.
                                controllerState.attemptCount = 0
                                if (controllerState.bufferHardCapExceeded) {
                                    controllerState.bufferHardCapExceeded = false
                                    controllerState.retryAttempt = 0
                                    controllerState.cancelRetry()
                                    controllerState.scheduleFlush()
                                }
                            }
                        }
                    }
                }

                0 -> {
                    // Ordinal 0 never touches controllerState. It sends an empty edit if a
                    // composing view exists and always bumps recoveryCounter, for example from 2
                    // to 3.
                    composingView.value?.sendEmptyEdit()
                    recoveryCounter.longValue = recoveryCounter.longValue + 1L
                }

                else -> throw NoWhenBranchMatchedException()
            }
            // This runs after every action. Unless focusSuppressed is true, the composing view
            // requests focus and stateHolder's view shows the soft keyboard; either step is
            // skipped when its view is null.
            if (!focusSuppressed.value) {
                composingView.value?.requestFocus()
                (stateHolder.state.value as ComposingTextView?)?.showSoftInput()
            }
            kotlin.Unit
        }

        4 -> {
            val context = arg0 as Context
            val lifecycleOwner = arg1 as LifecycleOwner
            val previewView = arg2 as PreviewView
            val permissionChecker = stateFlow as androidx.compose.runtime.MutableState<PermissionChecker?>
            val permissionRequester = valueFlow as androidx.compose.runtime.MutableState<PermissionRequester?>
            val composingView = arg3 as androidx.compose.runtime.MutableState<ComposingTextView?>
            // The executor, disposed flag and provider reference are shared by CameraBindListener
            // and the returned CameraEffectDisposer, so binding and teardown work on the same
            // objects.
            val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
            val mainExecutor: Executor = ContextCompat.getMainExecutor(context)
            val disposed = AtomicBoolean(false)
            val providerRef = Ref.ObjectRef<ProcessCameraProvider?>()
            val providerFuture = ProcessCameraProvider.getInstance(context)
            // The listener runs on the main executor once the provider future completes, which may
            // be after this branch has already returned its disposer.
            providerFuture.addListener(
                CameraBindListener(
                    disposed,
                    providerFuture,
                    providerRef,
                    cameraExecutor,
                    lifecycleOwner,
                    previewView,
                    mainExecutor,
                    permissionChecker,
                    permissionRequester,
                    composingView
                ),
                mainExecutor
            )
            CameraEffectDisposer(disposed, providerRef, cameraExecutor, 5)
        }

        else -> {
            val pasteWriter = arg0 as PasteWriter
            val session = arg1 as TerminalSession
            val commandBook = arg3 as TerminalCommandBookStore
            val draft = arg2 as String
            val busy = stateFlow as androidx.compose.runtime.MutableState<Boolean>
            val terminalText = valueFlow as androidx.compose.runtime.MutableState<TerminalText?>
            val keyboardScope = p1 as KeyboardActionScope
            // Each keyboard action sends the draft followed by an enter KeyInput, together with
            // the busy and terminalText states.
            val enterKey = KeyInput("enter")
            TerminalScreen.sendDraft(
                pasteWriter,
                session,
                commandBook,
                draft,
                busy,
                terminalText,
                enterKey
            )
            kotlin.Unit
        }
    }
}
