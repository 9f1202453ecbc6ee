/*
 * Packs many small UI callbacks into one callable type: each instance holds a target, an opcode
 * and an extra value, and invoke runs the branch the opcode picks, casting those values and the
 * call's argument to what that branch needs. Some branches register lifecycle observers or surface
 * callbacks and return a DisposeCallback or DisposeAction built from them. Others write
 * MutableState values, set layer or semantics properties, compute a popup offset, emit list rows
 * or draw a figure. The dispatcher keeps no state beyond its three constructor values; shared
 * state lives in the MutableState objects passed in.
 */
@file:Suppress("UNCHECKED_CAST")

package app.remote.ui

import android.app.Activity
import android.content.Context
import android.webkit.WebView

import androidx.compose.runtime.MutableState
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import androidx.lifecycle.Lifecycle
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.reminder.ReminderNotice
import com.obdavan.remote.controller.reminder.ReminderPushRuntime
import com.obdavan.remote.controller.reminder.ReminderRegistrationOrigin
import com.obdavan.remote.controller.reminder.ReminderRegistrationReadiness
import com.obdavan.remote.controller.remote.QuickReplyPreset
import com.alibaba.sdk.android.push.CloudPushService

import account.LoginDeviceVerificationSent
import app.login.PermissionState
import app.haptics.ActionHaptics
import app.haptics.ActionType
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
     * do not have the types that branch expects. Any opcode above 26 runs the last branch (27).
     * (Opcodes 14, 15 and the old last branch copied Compose autofill and Handler internals; the
     * libraries do that themselves. Opcodes 6 and 7 were DeviceLoginHandler's own state updates, of
     * submitPhoneNumber's success and withDeviceRemovable, which it makes itself.)
     */
    override fun invoke(param: Any?): Any? = when (opcode) {
        // Ignores param and only pairs the view model with the SyncEngine in a DisposeCallback
        // with code 0, which becomes the call's result.
        0 -> {
            val viewModel = target as ControllerViewModel
            val runtime = extra as SyncEngine
            DisposeCallback(viewModel, 0, runtime)
        }
        1 -> {
            val lifecycle = target as Lifecycle
            val dispatcher = extra as GestureDispatcher
            // The observer is added to the lifecycle before the DisposeAction is built. That
            // action receives the same lifecycle, observer and dispatcher, with code 0.
            val observer = LifecycleEventAdapter(0, dispatcher)
            lifecycle.addObserver(observer)
            DisposeAction(lifecycle, observer, dispatcher, 0)
        }
        2 -> {
            val edits = target as MutableState<Any?>
            val preset = extra as QuickReplyPreset
            val raw = param as String
            // Builds a new list instead of mutating the old one, so assigning it changes
            // edits.value. Every item whose id matches gets the full raw text, and a label cut to
            // 32 characters; a 40-character input gives a 32-character label. With no match the
            // list is copied unchanged.
            edits.value = (edits.value as List<QuickReplyPreset>).map { item ->
                if (item.id == preset.id) {
                    item.copy(label = raw.take(32), text = raw)
                } else {
                    item
                }
            }
            Unit
        }
        3 -> {
            val state = target as State<*>
            val spec = extra as RemoteEntrySpec
            val scope = param as GraphicsLayerScope
            val progress = (state.value as Number).toFloat()
            // From progress 1 onward every property is pinned to its end value: scale and alpha 1,
            // translation 0, and clip false.
            if (progress >= 1f) {
                scope.clip = false
                scope.alpha = 1f
                scope.scaleX = 1f
                scope.scaleY = 1f
                scope.translationX = 0f
                scope.translationY = 0f
            } else {
                // Translation and corner use the clamped progress, but scale at the lerp below
                // uses the raw progress. lerp does not clamp, so a progress below 0 moves scale
                // past fromScale.
                val clamped = progress.coerceIn(0f, 1f)
                val remain = (1f - clamped)
                // Horizontal translation is always 0, because remain is multiplied by 0f.
                scope.translationX = scope.size.width * (remain * 0f)
                // The vertical offset is a fraction of the layer height. With height 800,
                // fromTranslationY 0.1 and progress 0.5, it is 800 × 0.5 × 0.1 = 40 px, and it
                // reaches 0 at progress 1.
                scope.translationY = scope.size.height * (remain * spec.fromTranslationY)
                val scale = lerp(spec.fromScale, 1f, progress)
                scope.scaleX = scale
                scope.scaleY = scale
                scope.transformOrigin = TransformOrigin(spec.scaleOriginX, spec.scaleOriginY)
                // Alpha ramps linearly until progress reaches fadeUntil and stays 1 after that.
                // With fadeUntil 0.4, progress 0.2 gives 0.5. A fadeUntil of 0 or less keeps the
                // layer fully opaque.
                scope.alpha = (
                    if (spec.fadeUntil <= 0f) {
                        1f
                    } else {
                        (progress / spec.fadeUntil).coerceIn(0f, 1f)
                    }
                )
                // The corner starts at spec.corner converted to pixels and shrinks to 0 at clamped
                // progress 1. With 16 dp, density 2 and progress 0.25, it is 32 × 0.75 = 24 px.
                val cornerValue = lerp(scope.density * spec.corner.value, 0f, clamped)
                scope.shape = CornerRadiusShape(
                    Rect(
                        0f,
                        0f,
                        scope.size.width,
                        scope.size.height
                    ),
                    cornerValue
                )
                // clip is true only while the interpolated corner value is positive.
                scope.clip = cornerValue > 0f
            }
            Unit
        }
        4 -> {
            val theme = target as Animatable<*, *>
            val topPadding = extra as MutableState<*>
            val scope = param as GraphicsLayerScope
            val progress = (theme.value as Number).toFloat()
            // Alpha is progress × 1.6, capped at 1, so it reaches full opacity at progress 0.625.
            // Progress 0.5 gives 0.8.
            scope.alpha = if (progress >= 1.0f || progress * 1.6f > 1.0f) 1.0f else progress * 1.6f
            // The offset shrinks linearly to 0 at progress 1. With a padding of 20, progress 0.25
            // keeps 15 times the density.
            scope.translationX = scope.density * (topPadding.value as Number).toFloat() * (1f - progress)
            Unit
        }
        5 -> {
            val viewModel = target as ControllerViewModel
            val matchKey = extra as ActiveHost
            val error = param as Throwable
            // The failure is recorded before the key check, so it is logged even when the view
            // model no longer matches the captured host.
            ReminderPushRuntime.recordRegistrationFailure(
                ReminderRegistrationOrigin.FOREGROUND_RESTORE,
                error,
            )
            // The notice is written only while the view model still matches the key. Messages are
            // compared exactly, and a null or unknown message maps to CONNECTION_RETRY.
            if (viewModel.matchesKey(matchKey)) {
                val uiState = viewModel.uiState
                uiState.value = uiState.value.copy(
                    reminderMessage = when (error.message) {
                        "reminder-encryption-directory-mismatch" -> ReminderNotice.KEY_DIRECTORY_PENDING
                        "reminder-push-not-configured" -> ReminderNotice.UNAVAILABLE
                        else -> ReminderNotice.CONNECTION_RETRY
                    },
                )
            }
            Unit
        }
        8 -> {
            val view = target as FrameRenderView
            val surfaceId = extra as MutableState<*>
            val resources = param as SurfaceBufferSize
            // The buffer size and surface state are wrapped in a PostedTask with code 17 and
            // handed to view.post instead of being used inline.
            view.post(PostedTask(resources, 17, surfaceId))
            Unit
        }
        9 -> {
            val view = target as FrameRenderView
            val preview = extra as VideoFrameSink
            val callback = SurfaceCallbackAdapter(0, preview)
            val holder = view.holder
            holder.addCallback(callback)
            val surface = holder.surface
            // When the surface already exists and is valid, the preview gets the current frame
            // size at once instead of waiting for a callback. A null or invalid surface skips
            // this.
            val validHolder = if (surface != null && surface.isValid) holder else null
            validHolder?.surfaceFrame?.let { frame ->
                preview.updateTargetSize(frame.width(), frame.height())
            }
            // The DisposeAction with code 3 gets the same view, callback and preview that were
            // registered above.
            DisposeAction(view, callback, preview, 3)
        }
        10 -> {
            val holder = target as RendererHolder
            val view = extra as FrameRenderView
            // The renderer is assigned before the DisposeCallback with code 2 is returned, so it
            // is set as soon as this branch runs.
            holder.renderer = view
            DisposeCallback(holder, 2, view)
        }
        11 -> {
            val state = target as ControllerUiState
            val onOpenDiscovered = extra as (Any?) -> Any?
            val scope = param as LazyListScope
            // Only trusted devices are listed, and any device whose platform equals exactly
            // "linux" is dropped; the comparison is case-sensitive.
            val devices = state.devices.filter { it.trusted && it.platform != "linux" }
            // Guess: keyed by deviceId; each row shows the device's name and opens it on a click.
            scope.items(devices.size, key = { index: Int -> devices[index].deviceId }) { index ->
                val device = devices[index]
                Text(
                    device.alias ?: device.displayName,
                    Modifier.fillMaxWidth().clickable { onOpenDiscovered(device) }.padding(16.dp),
                )
            }
            Unit
        }
        12 -> {
            val list = target as String
            val tt = extra as PreparePowerMenuUi
            val p = param as SemanticsPropertyReceiver
            // Screen readers get the captured string as the description, and selected mirrors the
            // menu's open flag.
            p.contentDescription = list
            p.selected = tt.open
            Unit
        }
        13 -> {
            val targetRect = target as Rect
            val anchorInWindow = extra as MutableState<*>
            val density = param as Density
            with(density) {
                // The popup's x is the target's right edge minus 12 dp, minus a 184 dp width,
                // relative to the anchor. With density 2, right 500 and anchor x 100, x = 500 − 24
                // − 100 − 368 = 8. Its y is the bottom minus 4 dp minus anchor y, so bottom 300
                // and anchor y 50 give 242.
                IntOffset(
                    (targetRect.right -
                            12.dp.toPx() -
                            (anchorInWindow.value as Offset).x -
                            184f.dp.toPx()).roundToInt(),
                    (targetRect.bottom -
                            4.dp.toPx() -
                            (anchorInWindow.value as Offset).y).roundToInt()
                )
            }
        }
        16 -> {
            val surface = target as SoftwareKeyboardController?
            val period = extra as MutableState<Any?>
            val source = param as WebBridge
            // A null keyboard controller only skips hiding; the state is still set to the new
            // source.
            if (surface != null) {
                surface.hide()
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
            val both = param as TextLayoutResult
            // A null body makes this branch do nothing. Otherwise the body receives the captured
            // string and the text layout.
            body?.invoke(step, both)
            Unit
        }
        19 -> {
            val action = target as (Any?) -> Any?
            val state = extra as String
            val tokenizer = param as URL
            // The action must return an HttpURLConnection, or the cast throws. The extra header is
            // added only when the URL's string equals the captured string exactly, and the
            // connection is returned either way.
            val connection = action(tokenizer) as HttpURLConnection
            if (tokenizer.toString() == state) {
                connection.setRequestProperty("x-codow-account-export", "account-export-v2")
            }
            connection
        }
        20 -> {
            // Unlike most branches, this one returns whatever registerAliyun returns rather than
            // Unit.
            ReminderPushRuntime.registerAliyun(
                target as Context,
                extra as CloudPushService,
                param as ReminderRegistrationReadiness.Callback,
            )
        }
        21 -> {
            val context = target as Activity?
            val anchor = extra as MutableState<PermissionState>
            val frame = param as Boolean
            // A grant gives GRANTED. A denial gives DENIED only when there is an Activity and it
            // says a rationale should be shown; otherwise, including when the Activity is null,
            // the result is BLOCKED.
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
                // The flag clears when the action ends (guess: also when it fails), so the next call runs it again.
                composition.launch {
                    try {
                        function()
                    } finally {
                        structure.value = false
                    }
                }
            }
            Unit
        }
        23 -> {
            // Draws the figure, then a two-stroke mark on top of it while the mark is visible.
            val data = target as ViewportState
            val path = extra as IconPaths
            val src = param as DrawScope
            val layout = data.computeLayout(
                src.size.width,
                src.size.height,
                src.density,
            )
            val shadow = data.computeState(layout)
            // Nothing is drawn when contentAlpha is 0 or less. The mark below is drawn only inside
            // this check.
            if (shadow.contentAlpha > 0.0) {
                val textAtCursor = src.density
                val path2 = shadow.frame
                val path3 = shadow.secondStroke.alpha
                val transform = shadow.firstStroke.alpha
                val src2 = shadow.markAlpha
                // This scale keeps a frame width of 320 at scale 1 when c() is 1. For example,
                // width 160 with density 2 also gives 1.0.
                val topSideAlpha = (path2.width * textAtCursor / 320.0).toFloat()
                // The draw state is saved before the translate and scale and restored afterwards.
                // This keeps the transform out of later draws even if a shape draw throws.
                src.withTransform({
                    // Frame coordinates are multiplied by density before the translate.
                    translate(
                        (path2.x * textAtCursor).toFloat(),
                        (path2.y * textAtCursor).toFloat(),
                    )
                    scale(topSideAlpha, topSideAlpha, Offset.Zero)
                }) {
                    // Guess: the figure's colours are taken from the app palette (ThemeColors).
                    val shadeStart = ThemeColors.backgroundLight
                    val shadeEnd = ThemeColors.foregroundLight
                    // Shade 0 gives backgroundLight, 1 gives foregroundLight and 0.5 the colour
                    // halfway between. The remaining paths use fixed palette colours.
                    drawPath(path.primaryPath, lerp(shadeStart, shadeEnd, shadow.primaryShade.toFloat()))
                    drawPath(path.secondaryPath, lerp(shadeStart, shadeEnd, shadow.secondaryShade.toFloat()))
                    drawPath(path.tertiaryPath, ThemeColors.accentRed)
                    drawPath(path.quaternaryPath, shadeStart)
                    drawPath(path.quinaryPath, ThemeColors.foregroundDark)
                    drawPath(path.senaryPath, shadeStart)
                }

                // Each value is a layout field times density. eyeLeftX comes from layout.unit,
                // eyeLeftY from layout.left, eyeWidth from layout.top and eyeHeight from
                // layout.width.
                val eyeLeftX = (layout.unit * textAtCursor).toFloat()
                val eyeLeftY = (layout.left * textAtCursor).toFloat()
                val eyeWidth = (layout.top * textAtCursor).toFloat()
                val eyeHeight = (layout.width * textAtCursor).toFloat()
                // Both features are drawn after the transform block ends, so the frame translate
                // and scale do not apply to them.
                RobotContent.drawFeature(
                    src,
                    path.firstSvgPath,
                    2.533,
                    shadow.upperFeatureState,
                    eyeLeftY,
                    eyeWidth,
                    eyeHeight,
                    eyeLeftX,
                )
                // The second feature differs in path, number and state, and gets eyeWidth plus 1.7
                // × eyeLeftX. With eyeLeftX 10 and eyeWidth 40, that is 57.
                RobotContent.drawFeature(
                    src,
                    path.secondSvgPath,
                    5.052,
                    shadow.lowerFeatureState,
                    eyeLeftY,
                    eyeWidth + (1.7 * eyeLeftX).toFloat(),
                    eyeHeight,
                    eyeLeftX,
                )

                if (src2 > 0.0) {
                    // The mark's centre x is eyeLeftY plus half of eyeHeight, and its y is
                    // eyeWidth plus 1.35 × eyeLeftX. Both strokes rotate around this point.
                    val butTargetRepaired = eyeHeight / 2.0F + eyeLeftY
                    val wtfResult = eyeWidth + (1.35 * eyeLeftX).toFloat()
                    val fromPackageMap = Offset(butTargetRepaired, wtfResult)
                    // The stroke length and thickness scale with eyeLeftX. With eyeLeftX 10, each
                    // bar is at most 6.272 long and 1.624 thick, and markAlpha sets its opacity.
                    val androidSourceDirs = (0.6272000000000001 * eyeLeftX).toFloat()
                    val hostPackageName = (eyeLeftX * 0.16240000000000002).toFloat()
                    val ndefTextWidth = src2.toFloat()
                    // The 45° stroke grows from its left end, with the first stroke's alpha as the
                    // fraction of its length. An alpha of 0.5 draws half the bar, starting 3.136
                    // left of the centre when eyeLeftX is 10.
                    if (transform > 0.0) {
                        src.rotate(45F, fromPackageMap) {
                            drawRect(
                                ThemeColors.accentRed,
                                Offset(
                                    fromPackageMap.x - androidSourceDirs / 2.0F,
                                    fromPackageMap.y - hostPackageName / 2.0F
                                ),
                                Size(transform.toFloat() * androidSourceDirs, hostPackageName),
                                ndefTextWidth
                            )
                        }
                    }
                    // The −45° stroke grows from its right end: its left edge is the right end
                    // minus the drawn width, so partial values fill in from the right.
                    if (path3 > 0.0) {
                        src.rotate((-45.0F), fromPackageMap) {
                            val leftEyeWidth = path3.toFloat() * androidSourceDirs
                            drawRect(
                                ThemeColors.accentRed,
                                Offset(
                                    androidSourceDirs / 2.0F + fromPackageMap.x - leftEyeWidth,
                                    fromPackageMap.y - hostPackageName / 2.0F
                                ),
                                Size(leftEyeWidth, hostPackageName),
                                ndefTextWidth
                            )
                        }
                    }
                }
            }
            Unit
        }
        24 -> {
            val owner = target as Lifecycle
            val stateProvider = extra as MutableState<*>
            // The WebView is read from the state once, when this branch runs, so the observer
            // keeps that instance even if the state changes later.
            val contentView = stateProvider.value as WebView
            val observer = LifecycleEventAdapter(2, contentView)
            owner.addObserver(observer)
            // The DisposeCallback with code 17 gets the lifecycle and the observer that was just
            // added.
            DisposeCallback(owner, 17, observer)
        }
        25 -> {
            val owner = target as Lifecycle
            val audio = extra as PreviewSession
            val observer = LifecycleEventAdapter(3, audio)
            owner.addObserver(observer)
            // As with the WebView branch, the observer is added first, then the lifecycle and
            // observer go into a DisposeCallback, here with code 18.
            DisposeCallback(owner, 18, observer)
        }
        26 -> {
            val label = target as Int?
            val action = extra as (Any?) -> Any?
            if (label != null) {
                // A null label skips the action entirely.
                action(label)
            }
            Unit
        }
        else -> {
            // Opcodes 6, 7, 14 and 15, and negative opcodes, also reach this branch, since no case
            // matches them.
            val control = target as ActionHaptics
            val commit = extra as (Any?) -> Any?
            val saved2 = param as Boolean
            // The haptic plays before commit runs, TOGGLE_ON for true and TOGGLE_OFF for false.
            // commit then receives the same boolean.
            control.perform(
                if (saved2) ActionType.TOGGLE_ON else ActionType.TOGGLE_OFF
            )
            commit(saved2)
            Unit
        }
    }
}
