@file:Suppress("UNCHECKED_CAST")

package app.remote.ui

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.webkit.WebView

import androidx.compose.runtime.MutableState
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.reminder.ReminderNotice
import com.obdavan.remote.controller.reminder.ReminderPushRuntime
import com.obdavan.remote.controller.reminder.ReminderRegistrationOrigin
import com.obdavan.remote.controller.reminder.ReminderRegistrationReadiness
import com.obdavan.remote.controller.remote.QuickReplyPreset
import com.alibaba.sdk.android.push.CloudPushService

import account.LoginDeviceVerificationSent
import app.login.PermissionState
import haptics.ActionHaptics
import haptics.ActionType
import remote.session.GestureDispatcher
import remote.session.SurfaceBufferSize
import app.net.PreviewSession
import app.ui.IconPaths
import app.ui.RobotContent
import app.ui.ThemeColors
import app.ui.ViewportState
import task.PostedTask
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Shared callback that runs the body selected by [opcode] on the captured [target] and [extra] values.
 */
class UiCallbackDispatcher(
    val target: Any?,
    val opcode: Int,
    val extra: Any?,
) : (Any?) -> Any? {

    /**
     * The opcode picks the branch. The casts throw ClassCastException when target, extra or param
     * do not have the types that branch expects. Any opcode above 27 runs the last branch.
     */
    override fun invoke(param: Any?): Any? = when (opcode) {
        0 -> {
            val viewModel = target as ControllerViewModel
            val runtime = extra as SyncEngine
            DisposeCallback(viewModel, 0, runtime)
        }
        1 -> {
            val lifecycle = target as androidx.lifecycle.w_2
            val dispatcher = extra as GestureDispatcher
            val observer = LifecycleEventAdapter(0, dispatcher)
            // The observer is registered before the dispose object holding it is returned.
            lifecycle.a(observer)
            DisposeAction(lifecycle, observer, dispatcher, 0)
        }
        2 -> {
            val edits = target as MutableState<Any?>
            val preset = extra as QuickReplyPreset
            val raw = param as String
            // Only the preset with a matching id is replaced. A new list is assigned even when no
            // id matches.
            edits.value = (edits.value as List<QuickReplyPreset>).map { item ->
                if (item.id == preset.id) {
                    QuickReplyPreset.withText(item, m5.m_2.d1(32, raw), raw)
                } else {
                    item
                }
            }
            Unit
        }
        3 -> {
            val state = target as W.d0_2
            val spec = extra as RemoteEntrySpec
            val scope = param as J0.N_2
            val progress = (state.h.value as Number).toFloat()
            // From progress 1 onward every property is pinned to its end value: scale and alpha 1,
            // n and o 0, and d false.
            if (progress >= 1f) {
                scope.d(false)
                scope.a(1f)
                scope.e(1f)
                scope.f(1f)
                scope.n(0f)
                scope.o(0f)
            } else {
                // Clamping keeps remain within 0 to 1 when progress comes in below 0 or above 1.
                val clamped = progress.coerceIn(0f, 1f)
                val remain = (1f - clamped)
                scope.n(I0.f.d(scope.n) * (remain * 0f))
                scope.o(I0.f.b(scope.n) * (remain * spec.fromScale))
                val scale = P3.a_2.e0(spec.scaleOriginX, 1f, progress)
                scope.e(scale)
                scope.f(scale)
                scope.m(J0.L_2.i(spec.enterDamping, 0f))
                scope.a(
                    if (spec.fadeUntil <= 0f) {
                        1f
                    } else {
                        (progress / spec.fadeUntil).coerceIn(0f, 1f)
                    },
                )
                val cornerValue = P3.a_2.e0(scope.o.c() * spec.corner, 0f, clamped)
                scope.i(
                    CornerRadiusShape(
                        I0.d_2(
                            0f,
                            0f,
                            I0.f.d(scope.n),
                            I0.f.b(scope.n)
                        ),
                        cornerValue
                    )
                )
                // d is true only while the interpolated corner value is positive.
                scope.d(cornerValue > 0f)
            }
            Unit
        }
        4 -> {
            val theme = target as W.c_2
            val topPadding = extra as MutableState<*>
            val scope = param as J0.N_2
            val progress = (theme.d() as Number).toFloat()
            // Alpha rises 1.6 times as fast as progress and is capped at 1. It reaches full at
            // progress 0.625; progress 0.5 gives 0.8.
            scope.a(if (progress >= 1.0f || progress * 1.6f > 1.0f) 1.0f else progress * 1.6f)
            // The offset shrinks linearly to 0 at progress 1. With a padding of 20, progress 0.25
            // keeps 15 times scope.o.c().
            scope.n(scope.o.c() * (topPadding.value as Number).toFloat() * (1f - progress))
            Unit
        }
        5 -> {
            val viewModel = target as ControllerViewModel
            val matchKey = extra as PrivacyState
            val error = param as Throwable
            // The failure is recorded before the key check, so it is kept even when the view model
            // no longer matches matchKey.
            ReminderPushRuntime.recordRegistrationFailure(
                ReminderRegistrationOrigin.FOREGROUND_RESTORE,
                error,
            )
            if (viewModel.matchesKey(matchKey)) {
                val uiState = viewModel._uiState
                uiState.value = uiState.value.copy(
                    lastReminderNotice = when (error.message) {
                        "reminder-encryption-directory-mismatch" -> ReminderNotice.KEY_DIRECTORY_PENDING
                        "reminder-push-not-configured" -> ReminderNotice.UNAVAILABLE
                        else -> ReminderNotice.CONNECTION_RETRY
                    },
                )
            }
            Unit
        }
        6 -> {
            val handler = extra as DeviceLoginHandler
            val errorMessage = target as LoginDeviceVerificationSent
            val menu = param as LoginDevicesUiState
            // When deviceVerification is null the state comes back with it still null.
            menu.copy(
                deviceVerification = menu.deviceVerification?.copy(
                    maskedPhone = errorMessage.maskedPhone,
                    resendAvailableAtMillis = (errorMessage.resendAfterSeconds * 1000L + handler.clock()),
                    editingPhone = false,
                    autoSendPending = false,
                    error = null,
                ),
            )
        }
        7 -> {
            val handler = target as DeviceLoginHandler
            val resetVerification = extra as DeviceVerificationUiState
            val it = param as LoginDevicesUiState
            it.copy(
                deviceVerification = it.deviceVerification?.copy(
                    pendingToken = it.deviceVerification.pendingToken
                        ?: handler.deviceToken(),
                    errorMessage = if (resetVerification.editingPhone) {
                        DeviceLoginHandler.phoneEntryError
                    } else {
                        null
                    }
                ),
            )
        }
        8 -> {
            val view = target as FrameRenderView
            val surfaceId = extra as MutableState<*>
            val resources = param as SurfaceBufferSize
            view.post(PostedTask(resources, 17, surfaceId))
            Unit
        }
        9 -> {
            val view = target as FrameRenderView
            val preview = extra as FrameRenderer
            val callback = SurfaceCallbackAdapter(0, preview)
            val holder = view.holder
            // The callback is added before the validity check, so a surface created after the
            // check still reaches it.
            holder.addCallback(callback)
            val surface = holder.surface
            // An initial size is pushed only when the holder already has a valid surface.
            val validHolder = if (surface != null && surface.isValid) holder else null
            validHolder?.surfaceFrame?.let { frame ->
                preview.updateTargetSize(frame.width(), frame.height())
            }
            DisposeAction(view, callback, preview, 3)
        }
        10 -> {
            val holder = target as RendererHolder
            val view = extra as FrameRenderView
            holder.renderView = view
            DisposeCallback(holder, 2, view)
        }
        11 -> {
            val state = target as ControllerUiState
            val onOpenDiscovered = extra as (Any?) -> Any?
            val scope = param as c0.g_2
            // Only trusted devices whose platform is not "linux" are listed; an empty result
            // passes a count of 0.
            val devices = state.devices.filter { it.trusted && it.platform != "linux" }
            val keySelector = KeySelector(5)
            scope.b(
                devices.size,
                C0.v_2(keySelector, 8, devices),
                IndexedSelector(0, devices),
                y0.a_2(-632812321, ItemContent(devices, state, onOpenDiscovered, 1), true)
            )
            Unit
        }
        12 -> {
            val list = target as String
            val tt = extra as PreparePowerMenuUi
            val p = param as h1.k_2
            h1.t_2.e(p, list)
            h1.t_2.h(p, tt.open)
            Unit
        }
        13 -> {
            val targetRect = target as I0.d_2
            val anchorInWindow = extra as MutableState<*>
            val density = param as v1.b_2
            val offset = S0.c_2.b(
                (targetRect.c -
                        density.c0(12) -
                        I0.c_2.e((anchorInWindow.value as I0.c_2).a) -
                        density.c0(184f)).roundToInt(),
                (targetRect.d -
                        density.c0(4) -
                        I0.c_2.f((anchorInWindow.value as I0.c_2).a)).roundToInt()
            )
            v1.h_2(offset)
        }
        14 -> {
            val container = target as D0.h_2
            val view = extra as D0.g_2
            container.a[view.d] = view
            DisposeCallback(container, 3, view)
        }
        15 -> {
            val screenState = target as D0.c_2?
            val lastColors = extra as D0.g_2
            val colorScheme = param as H0.s_2
            if (colorScheme.a()) {
                if (screenState != null) {
                    val autofill = screenState as D0.a_2
                    val bounds = lastColors.b
                        ?: throw IllegalStateException("requestAutofill called before onChildPositioned()")
                    autofill.c.notifyViewEntered(
                        autofill.a,
                        lastColors.d,
                        Rect(
                            Math.round(bounds.a),
                            Math.round(bounds.b),
                            Math.round(bounds.c),
                            Math.round(bounds.d)
                        )
                    )
                }
            } else {
                if (screenState != null) {
                    val autofill = screenState as D0.a_2
                    autofill.c.notifyViewExited(autofill.a, lastColors.d)
                }
            }
            Unit
        }
        16 -> {
            val surface = target as b1.I0_2?
            val period = extra as MutableState<Any?>
            val source = param as WebBridge
            if (surface != null) {
                (surface as b1.l0_2).a()
            }
            period.value = source
            Unit
        }
        17 -> {
            val options = target as ImageAttachmentHolder
            val scene = extra as MutableState<*>
            DisposeCallback(options, 4, scene)
        }
        18 -> {
            val body = target as ((Any?, Any?) -> Any?)?
            val step = extra as String
            val both = param as j1.G_2
            body?.invoke(step, both)
            Unit
        }
        19 -> {
            val action = target as (Any?) -> Any?
            val state = extra as String
            val tokenizer = param as URL
            val connection = action(tokenizer) as HttpURLConnection
            // The header is added only when the URL string equals state exactly. A changed query
            // or a trailing slash skips it.
            if (tokenizer.toString() == state) {
                connection.setRequestProperty("x-codow-account-export", "account-export-v2")
            }
            connection
        }
        20 -> {
            ReminderPushRuntime.SetAuthToken(
                target as Context,
                extra as CloudPushService,
                param as ReminderRegistrationReadiness.Callback,
            )
        }
        21 -> {
            val context = target as Activity?
            val anchor = extra as MutableState<PermissionState>
            val frame = param as Boolean
            // A null activity, or one where no rationale should be shown, yields BLOCKED.
            anchor.value = if (frame) {
                PermissionState.GRANTED
            } else if (context != null && context.shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
                PermissionState.DENIED
            } else {
                PermissionState.BLOCKED
            }
            Unit
        }
        22 -> {
            val composition = target as CoroutineScope
            val structure = extra as MutableState<Any?>
            val function = param as () -> Any?
            if (!(structure.value as Boolean)) {
                structure.value = true
                composition.launch(block = SuspendToggleLambda(function, structure, null))
            }
            Unit
        }
        23 -> {
            // Draws the figure, then a two-stroke mark on top of it while the mark is visible.
            val data = target as ViewportState
            val path = extra as IconPaths
            val src = param as L0.d_2
            val layout = data.computeLayout(
                I0.f.d(src.g()),
                I0.f.b(src.g()),
                src.c(),
            )
            val shadow = data.computeState(layout)
            // Nothing is drawn while contentAlpha is 0 or below, and the mark needs markAlpha
            // above 0 as well.
            if (shadow.contentAlpha > 0.0) {
                val textAtCursor = src.c()
                val path2 = shadow.frame
                val path3 = shadow.secondStroke
                val transform = shadow.firstStroke
                val src2 = shadow.markAlpha
                // This scale keeps a frame width of 320 at scale 1 when c() is 1. For example,
                // width 160 with c() at 2 also gives 1.0.
                val topSideAlpha = (path2.width * textAtCursor / 320.0).toFloat()
                val drawContext = src.f0()
                val savedStateId = drawContext.y()
                // The draw state is saved before the translate and scale and restored in finally.
                // This keeps the transform out of later draws even if a shape draw throws.
                drawContext.t().e()
                try {
                    val transformer = drawContext.b_4 as x4.c_2
                    transformer.x(
                        (path2.offsetX * textAtCursor).toFloat(),
                        (path2.offsetY * textAtCursor).toFloat(),
                    )
                    transformer.u(topSideAlpha, topSideAlpha, 0L)
                    val shadeStart = ThemeColors.base
                    val shadeEnd = ThemeColors.highlight
                    L0.d_2.v(src, path.primaryShape, J0.L_2.p(shadow.primaryShade.toFloat(), shadeStart, shadeEnd), 0f, null, 60)
                    L0.d_2.v(src, path.secondaryShape, J0.L_2.p(shadow.secondaryShade.toFloat(), shadeStart, shadeEnd), 0f, null, 60)
                    L0.d_2.v(src, path.accentShape, ThemeColors.accent, 0f, null, 60)
                    L0.d_2.v(src, path.baseShape, shadeStart, 0f, null, 60)
                    L0.d_2.v(src, path.panelShape, ThemeColors.panel, 0f, null, 60)
                    L0.d_2.v(src, path.detailShape, shadeStart, 0f, null, 60)
                } finally {
                    Outlines.restoreTransform(drawContext, savedStateId)
                }

                val eyeLeftX = (layout.unit * textAtCursor).toFloat()
                val eyeLeftY = (layout.left * textAtCursor).toFloat()
                val eyeWidth = (layout.top * textAtCursor).toFloat()
                val eyeHeight = (layout.width * textAtCursor).toFloat()
                RobotContent.drawFeature(
                    src,
                    path.upperFeature,
                    2.533,
                    shadow.upperFeatureState,
                    eyeLeftY,
                    eyeWidth,
                    eyeHeight,
                    eyeLeftX,
                )
                RobotContent.drawFeature(
                    src,
                    path.lowerFeature,
                    5.052,
                    shadow.lowerFeatureState,
                    eyeLeftY,
                    eyeWidth + (1.7 * eyeLeftX).toFloat(),
                    eyeHeight,
                    eyeLeftX,
                )

                if (src2 > 0.0) {
                    // The stroke centre sits half of eyeHeight below eyeLeftY, and 1.35 times
                    // eyeLeftX past eyeWidth.
                    val butTargetRepaired = eyeHeight / 2.0F + eyeLeftY
                    val wtfResult = eyeWidth + (1.35 * eyeLeftX).toFloat()
                    val fromPackageMap = S0.c_2.d(butTargetRepaired, wtfResult)
                    val androidSourceDirs = (0.6272000000000001 * eyeLeftX).toFloat()
                    val hostPackageName = (eyeLeftX * 0.16240000000000002).toFloat()
                    val ndefTextWidth = src2.toFloat()
                    if (transform > 0.0) {
                        val strokeContext = src.f0()
                        val outCopied = strokeContext.y()
                        strokeContext.t().e()
                        try {
                            (strokeContext.b_4 as x4.c_2).t(fromPackageMap, 45F)
                            L0.d_2.s(
                                src,
                                ThemeColors.mark,
                                S0.c_2.d(
                                    I0.c_2.e(fromPackageMap) - androidSourceDirs / 2.0F,
                                    I0.c_2.f(fromPackageMap) - hostPackageName / 2.0F
                                ),
                                a.a_2.i(transform.toFloat() * androidSourceDirs, hostPackageName),
                                ndefTextWidth,
                                112
                            )
                        } finally {
                            Outlines.restoreTransform(strokeContext, outCopied)
                        }
                    }
                    if (path3 > 0.0) {
                        val strokeContext = src.f0()
                        val eyeSizeClass = strokeContext.y()
                        strokeContext.t().e()
                        try {
                            (strokeContext.b_4 as x4.c_2).t(fromPackageMap, (-45.0F))
                            // The second stroke ends at the right edge of the full-length box, so
                            // it grows leftward as path3 rises.
                            val leftEyeWidth = path3.toFloat() * androidSourceDirs
                            L0.d_2.s(
                                src,
                                ThemeColors.mark,
                                S0.c_2.d(
                                    androidSourceDirs / 2.0F + I0.c_2.e(fromPackageMap) - leftEyeWidth,
                                    I0.c_2.f(fromPackageMap) - hostPackageName / 2.0F
                                ),
                                a.a_2.i(leftEyeWidth, hostPackageName),
                                ndefTextWidth,
                                112
                            )
                        } finally {
                            Outlines.restoreTransform(strokeContext, eyeSizeClass)
                        }
                    }
                }
            }
            Unit
        }
        24 -> {
            val owner = target as androidx.lifecycle.w_2
            val stateProvider = extra as MutableState<*>
            val contentView = stateProvider.value as WebView
            val observer = LifecycleEventAdapter(2, contentView)
            // The WebView is read from the state once, when this runs, and later changes to the
            // state are not seen by this observer.
            owner.a(observer)
            DisposeCallback(owner, 17, observer)
        }
        25 -> {
            val owner = target as androidx.lifecycle.w_2
            val audio = extra as PreviewSession
            val observer = LifecycleEventAdapter(3, audio)
            owner.a(observer)
            DisposeCallback(owner, 18, observer)
        }
        26 -> {
            val label = target as Int?
            val action = extra as (Any?) -> Any?
            if (label != null) {
                // A null label skips the action.
                action(label)
            }
            Unit
        }
        27 -> {
            val control = target as ActionHaptics
            val commit = extra as (Any?) -> Any?
            val saved2 = param as Boolean
            control.perform(
                if (saved2) ActionType.TOGGLE_ON else ActionType.TOGGLE_OFF
            )
            // Haptic feedback comes before the new value is committed.
            commit(saved2)
            Unit
        }
        else -> {
            val guard = target as q5.d_2
            val handlerBuffer = extra as E.h_2
            // This drops pending posts of handlerBuffer on guard.c.
            guard.c.removeCallbacks(handlerBuffer)
            Unit
        }
    }
}
