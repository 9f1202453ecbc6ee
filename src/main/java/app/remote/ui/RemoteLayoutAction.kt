/*
 * Holds two callbacks for the remote screen. The first places a frame-rendering view by applying a
 * surface transform's size, scale, translation and clip rectangle. The second takes the Uri
 * returned by a picker and checks it against the pending pick request. It then either clears the
 * request or launches a coroutine to handle the picked file. The layout callback reads the current
 * offset on every call, so it can be run again whenever layout changes.
 */
package app.remote.ui

import android.content.Context
import android.net.Uri
import android.widget.FrameLayout
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableState
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import remote.session.SurfaceBufferSize
import remote.session.SurfaceTransform
import remote.session.ViewportRect

class RemoteLayoutAction(
    private val videoTransform: () -> Float,
    private val normalizedVideoTransform: SurfaceTransform,
    private val sourceViewport: ViewportRect,
    private val targetViewport: ViewportRect,
    private val state: BoxWithConstraintsScope,
    private val renderView: FrameRenderView,
    private val surfaceBufferSize: MutableState<SurfaceBufferSize?>
) : (FrameLayout) -> Unit {
    /**
     * The root passed in is not read; every change is applied to renderView.
     */
    override fun invoke(root: FrameLayout) {
        val offset = videoTransform()
        // A non-zero vertical offset shifts the source viewport and needs a fresh transform.
        val transform = if (offset != 0f) {
            // Adds the offset to the source viewport's y before building the transform. For
            // example, y 0 with offset 40 gives a viewport starting at 40. The box's maximum
            // constraints and the current buffer size are also used.
            SurfaceTransform.stableLayoutTransform(
                sourceViewport.copy(
                    y = sourceViewport.y + offset
                ),
                targetViewport,
                state.constraints.maxWidth.toDouble(),
                state.constraints.maxHeight.toDouble(),
                surfaceBufferSize.value
            )
        } else {
            normalizedVideoTransform
        }
        val params = renderView.layoutParams
        // Layout params are reassigned only when the size differs, since assigning them requests a
        // new layout even when nothing changed.
        if (params.width != transform.width || params.height != transform.height) {
            params.width = transform.width
            params.height = transform.height
            renderView.layoutParams = params
        }
        // A top-left pivot makes scaling grow from the view's origin, so the transform's x and y
        // translations place that corner directly.
        renderView.pivotX = 0f
        renderView.pivotY = 0f
        renderView.scaleX = transform.scaleX
        renderView.scaleY = transform.scaleY
        renderView.translationX = transform.x
        renderView.translationY = transform.y
        // The clip rectangle comes from the transform's edges, in the view's own unscaled
        // coordinates.
        renderView.clipBounds = android.graphics.Rect(
            transform.clipLeft,
            transform.clipTop,
            transform.clipRight,
            transform.clipBottom
        )
        // Any touch listener on the render view is removed each time this runs.
        renderView.setOnTouchListener(null)
    }
}

/** Handles the result of a picker launched for the pending pick request. */
class PickedUriAction(
    private val tracker: PendingPickTracker,
    private val scope: CoroutineScope,
    private val pendingRequest: MutableState<PickRequest?>,
    private val viewModel: ControllerViewModel,
    private val context: Context,
    private val transferState: MutableState<Any?>,
    private val transferJob: MutableState<Job?>
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        // The pending request is read and then cleared before any check, so one picker result is
        // used at most once. A result arriving with no request does nothing.
        val request = pendingRequest.value
        pendingRequest.value = null
        // The result is dropped when tracker.accepts rejects the request for the view model's
        // current session.
        if (request != null && tracker.accepts(request, viewModel.currentSession())) {
            if (uri == null) {
                // Picker was dismissed: drop the request if it is still the active one.
                if (tracker.current === request) {
                    tracker.clear()
                }
            } else {
                // The handling job is stored in transferJob so it can be reached through that
                // state after this callback returns.
                transferJob.value = scope.launch {
                    handlePickedUri(request, context, uri, tracker, viewModel, transferState)
                }
            }
        }
    }
}
