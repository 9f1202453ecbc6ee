/*
 * Lays out the remote video surface inside a constrained box and hosts an Android view for it. A
 * viewport is either fixed or fitted from the buffer size, box size, inset and rotation. With a
 * target viewport, the view fills the box and is driven by a transform between the current and
 * target viewports. Without one, it sits over the clamped video rect through a custom layout. The
 * panel surface reads buffer size and frame events through updated-state holders, so the
 * remembered surface sees current values without being rebuilt.
 */
package app.remote.ui

import android.content.Context
import android.graphics.Rect
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.viewinterop.AndroidView
import com.obdavan.remote.controller.ControllerViewModel
import effects.SurfaceEffect
import app.pointer.FitMode as ScaleMode
import remote.session.SurfaceBufferSize
import remote.layout.surfaceTransform
import remote.session.ViewportRect
import remote.session.ViewportState
import geometry.clampTo as clampViewport
import remote.layout.fitViewport
import kotlin.math.roundToInt

/**
 * Content of a BoxWithConstraints ([Content]); every value it draws from is captured here, so a new
 * instance is needed to change any of them.
 */
class RemoteBoxContent(
    val fixedViewport: ViewportRect?,
    val bufferSize: SurfaceBufferSize,
    val onFrameEvent: Function1<Any?, Unit>,
    val videoSession: VideoFrameSink,
    val viewModel: ControllerViewModel,
    val context: Context,
    val handle: SurfaceHandle,
    val targetViewport: ViewportRect?,
    val onViewportChanged: () -> Unit,
    val viewportState: MutableState<ViewportState>,
    val enabled: Boolean,
    val insetState: MutableIntState,
    val rotationState: MutableIntState
) {
        @Composable
        fun Content(scope: BoxWithConstraintsScope) {
            val constraints = scope.constraints
            val boxMaxWidth = constraints.maxWidth
            val boxMaxHeight = constraints.maxHeight
            // A fixed viewport skips fitting entirely; otherwise inset and rotation are read from
            // their int states here, so a change to either recomposes this content.
            val viewport = fixedViewport ?: fitViewport(
                bufferSize,
                boxMaxWidth.toDouble(),
                boxMaxHeight.toDouble(),
                insetState.intValue.toDouble(),
                rotationState.intValue,
                ScaleMode.FIT
            )
            // The viewport may reach past the box, so clamping gives the part on screen. Right and
            // bottom are rounded from the summed edges, so x 0.4 with width 10.4 gives left 0 and
            // right 11.
            val visible = clampViewport(boxMaxWidth.toDouble(), boxMaxHeight.toDouble(), viewport)
            val videoBounds = Rect(
                visible.x.roundToInt(),
                visible.y.roundToInt(),
                (visible.x + visible.width).roundToInt(),
                (visible.y + visible.height).roundToInt()
            )
            // These holders let the surface, built once, read the latest buffer size and frame
            // callback rather than the values captured when it was created.
            val currentBufferSize = rememberUpdatedState(bufferSize)
            val currentOnFrameEvent = rememberUpdatedState(onFrameEvent)
            // The surface is rebuilt only when the video session, view model or context changes.
            val surface = remember(videoSession, viewModel, context) {
                ControllerActivityPanelSurface(
                    videoSession,
                    viewModel,
                    context,
                    StateLambda(26, currentBufferSize),
                    StateCallback(21, currentOnFrameEvent)
                )
            }
            // SideEffect runs after every successful composition; the effect object is remembered
            // per surface and scope, so the same instance is reused between runs.
            SideEffect(remember(surface, scope) { SurfaceEffect(surface, 15, scope) })
            val left = viewport.x.roundToInt()
            val top = viewport.y.roundToInt()
            val width = viewport.width.roundToInt()
            val height = viewport.height.roundToInt()
            // This layout modifier is used only on the no-target path below, placing the view at
            // the rounded viewport within the box's maximum size.
            val layoutModifier = Modifier.layout(ViewportLayout(width, height, boxMaxWidth, boxMaxHeight, left, top))
            // The hosted view is recreated whenever the surface handle changes.
            key(handle) {
                val target = targetViewport
                if (target != null) {
                    // The transform is recomputed on every composition from the current viewport,
                    // the target, the box size and the latest viewport state.
                    val transform = surfaceTransform(
                        viewport,
                        target,
                        boxMaxWidth.toDouble(),
                        boxMaxHeight.toDouble(),
                        viewportState.value
                    )
                    // Factory and update objects are remembered on their inputs, so AndroidView
                    // receives new ones only when one of these values changes.
                    val factory = remember(context, handle, transform) {
                        ContextLambda(context, handle, transform, 11)
                    }
                    val update = remember(target, onViewportChanged, transform, viewport, scope, viewportState, handle) {
                        ViewportUpdate(onViewportChanged, transform, viewport, target, scope, handle, viewportState)
                    }
                    AndroidView(factory, Modifier.fillMaxSize(), update)
                } else {
                    // Without a target viewport the view is placed over the fitted video rect.
                    val factory = remember(handle) { SurfaceViewFactory(handle, 1) }
                    // A change to the clamped pixel bounds, the enabled flag or the surface yields
                    // a new update object.
                    val update = remember(videoBounds, enabled, surface) {
                        SurfaceViewUpdate(1, videoBounds, surface, enabled)
                    }
                    AndroidView(factory, layoutModifier, update)
                }
            }
        }
    }
