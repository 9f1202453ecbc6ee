/*
 * Translates touches on a video view into remote pointer commands and local viewport zoom. One
 * finger moves the remote pointer, a tap sends a left click, and a press held past the system
 * long-press timeout sends a pointer move at the press point; moving past touch slop first turns
 * the gesture into a drag sent on release. Two or more fingers pinch-zoom and pan a ViewportState
 * read from stateProvider and published through stateListener. Gesture fields are reset on
 * ACTION_DOWN and cleared on release, so events are expected in down, move, up order on the main
 * thread.
 */
package app.remote.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.lifecycle.viewModelScope
import com.obdavan.remote.controller.ControllerViewModel
import kotlin.math.abs
import kotlin.math.hypot
import kotlinx.coroutines.launch
import app.pointer.FitMode
import remote.session.ViewportState
import app.pointer.PointerHelper

class TouchpadListener(
    private val sink: VideoFrameSink,
    private val controller: ControllerViewModel,
    context: Context,
    private val stateProvider: () -> ViewportState,
    private val stateListener: (ViewportState) -> Unit
) : View.OnTouchListener {
    /**
     * Where the first finger went down, in view pixels; touch slop is measured from here.
     */
    private var downX = 0f
    private var downY = 0f
    private var gestureY = 0f
    /**
     * Set once the finger leaves slop, a second finger lands, or the gesture is cancelled; any of
     * these rules out a tap.
     */
    private var moved = false
    /**
     * A second finger clears this, so a pinch never ends in a drag.
     */
    private var longPressArmed = false
    private var longPressFired = false
    /**
     * Press point in video coordinates; null when the press fell outside the video, which also
     * disables the long press and the drag.
     */
    private var pressPoint: Pair<Double, Double>? = null
    /**
     * Finger distance when the second finger landed; the total scale is measured against it.
     */
    private var startSpan = 0f
    /**
     * Distance at the previous move, so each move scales by the step ratio rather than the total.
     */
    private var lastSpan = 0f
    private var lastCentroidX = 0f
    private var lastCentroidY = 0f
    private var zooming = false
    /**
     * Viewport the pinch started from and updates step by step; null outside a pinch.
     */
    private var zoomState: ViewportState? = null
    /**
     * Must match the view's pixel size, since pan distances compare the zoomed rect with it.
     */
    internal var viewWidth: Int = 1
    internal var viewHeight: Int = 1
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    private val handler = Handler(Looper.getMainLooper())
    private val longPressTimeout = ViewConfiguration.getLongPressTimeout().toLong()
    /**
     * Rechecks pressPoint and moved because the gesture may have changed since the post.
     */
    private val longPressRunnable = Runnable {
        val original = pressPoint ?: return@Runnable
        if (moved) return@Runnable
        longPressFired = true
        controller.sendPointerMove(original.first, original.second)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                gestureY = event.y
                moved = false
                longPressArmed = true
                longPressFired = false
                // A press outside the video yields null: nothing is sent and no long press is
                // scheduled.
                pressPoint = sink.toVideoPoint(v, event)?.let { Pair(it.x, it.y) }
                pressPoint?.let { controller.sendPointerMove(it.first, it.second) }
                // Drops any earlier post so only one long-press timer is live.
                handler.removeCallbacks(longPressRunnable)
                if (pressPoint != null) {
                    handler.postDelayed(longPressRunnable, longPressTimeout)
                }
                return true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger cancels the long press and tap and starts a pinch from the
                // current viewport.
                handler.removeCallbacks(longPressRunnable)
                gestureY = averageY(event)
                moved = true
                longPressArmed = false
                startSpan = pointerDistance(event)
                lastSpan = startSpan
                lastCentroidX = averageX(event)
                lastCentroidY = averageY(event)
                zooming = true
                zoomState = stateProvider()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val point = sink.toVideoPoint(v, event)
                // Two or more pointers pinch-zoom and pan the viewport.
                if (event.pointerCount >= 2) {
                    val centroidX = averageX(event)
                    val centroidY = averageY(event)
                    val span = pointerDistance(event)
                    // Total scale against the starting span; e.g. 200 px growing to 208 px gives
                    // 1.04, enough to turn zooming on if it was off.
                    val scale = if (startSpan > 0f) span / startSpan else 1f
                    if (!zooming && abs(scale - 1f) >= 0.04f) zooming = true
                    if (zooming) {
                        val current = zoomState ?: stateProvider()
                        // Step ratio: spans 200 then 220 give 1.1, so a scale of 1.5 becomes 1.65.
                        val spanDelta = if (lastSpan > 0f) span / lastSpan else 1f
                        var next = PointerHelper.clampViewport(current)
                        if (!spanDelta.isInfinite() && !spanDelta.isNaN() && spanDelta > 0f) {
                            // Scale stays within 1 to 3; landing exactly on 1 replaces the state
                            // with a new default ViewportState instead of keeping its positions.
                            val nextScale = (next.scale * spanDelta).coerceIn(1.0, 3.0)
                            next = if (nextScale == 1.0) ViewportState() else next.copy(scale = nextScale)
                        }
                        // Frame sizes are raised to at least 1 so the rect can be computed before
                        // the first frame.
                        val rect = PointerHelper.computeViewportRect(
                            state = next,
                            viewWidth = viewWidth,
                            viewHeight = viewHeight,
                            videoWidth = sink.frameWidth.get().coerceAtLeast(1),
                            videoHeight = sink.frameHeight.get().coerceAtLeast(1),
                            fitMode = FitMode.FIT
                        )
                        val dx = (centroidX - lastCentroidX).toDouble()
                        val dy = (centroidY - lastCentroidY).toDouble()
                        // Pan is a fraction of the overflow: a rect 2000 px wide in a 1000 px view
                        // gives 1000, so a 100 px finger move right lowers horizontalPosition by
                        // 0.1; with no overflow the position is left as is.
                        val moveX = rect.width - viewWidth
                        val moveY = rect.height - viewHeight
                        val clamped = PointerHelper.clampViewport(next).let { candidate ->
                            if (dx.isFinite() && dy.isFinite() && moveX.isFinite() && moveY.isFinite()) {
                                PointerHelper.clampViewport(
                                    candidate.copy(
                                        horizontalPosition = if (moveX > 0.0) {
                                            candidate.horizontalPosition - dx / moveX
                                        } else {
                                            candidate.horizontalPosition
                                        },
                                        verticalPosition = if (moveY > 0.0) {
                                            candidate.verticalPosition - dy / moveY
                                        } else {
                                            candidate.verticalPosition
                                        }
                                    )
                                )
                            } else {
                                candidate
                            }
                        }
                        // The result is the base for the next move as well as the published state.
                        zoomState = clamped
                        stateListener(clamped)
                    }
                    // Updated even when not zooming, so the next move's deltas start from here.
                    lastCentroidX = centroidX
                    lastCentroidY = centroidY
                    lastSpan = span
                    gestureY = centroidY
                    moved = true
                    return true
                }
                // A one-finger move outside the video is consumed without sending anything.
                point ?: return true
                val totalDx = event.x - downX
                val totalDy = event.y - downY
                // Total distance from the down point: with a slop of 8 px, moving 6 px right and 6
                // px down gives about 8.49, so the gesture counts as moved.
                if (hypot(totalDx.toDouble(), totalDy.toDouble()).toFloat() > touchSlop) {
                    moved = true
                    handler.removeCallbacks(longPressRunnable)
                }
                // The pointer follows every move, even within slop.
                controller.sendPointerMove(point.x, point.y)
                return true
            }
            MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(longPressRunnable)
                if (!moved && !longPressFired) {
                    // performClick lets the view's click handling and accessibility see the tap
                    // before the left touch is sent at the release point.
                    v.performClick()
                    sink.toVideoPoint(v, event)?.let {
                        controller.sendTouchGesture(it.x, it.y, "left")
                    }
                } else if (moved && longPressArmed && !longPressFired) {
                    // Drag from the press point to the release point.
                    val original = pressPoint
                    val drop = sink.toVideoPoint(v, event)
                    if (original != null && drop != null) {
                        val startX = original.first
                        val startY = original.second
                        val dropX = drop.x
                        val dropY = drop.y
                        // Both preparation calls run even when dragging then turns out to be
                        // disabled.
                        controller.prepareForDrag()
                        controller.finishPendingGestures()
                        if (!controller.uiState.value.isDragDisabled) {
                            // Request id and target are taken at release, before the coroutine
                            // starts.
                            val requestId = controller.nextRequestId()
                            val target = controller.session.currentTarget()
                            dropX.coerceIn(0.0, 1.0)
                            dropY.coerceIn(0.0, 1.0)
                            // The drag runs in the view model's scope so the touch callback
                            // returns at once.
                            controller.viewModelScope.launch {
                                controller.performDrag(requestId, target, startX, startY, dropX, dropY)
                            }
                        }
                    }
                }
                // Cleared after every release so the next gesture starts fresh.
                pressPoint = null
                longPressArmed = false
                zooming = false
                zoomState = null
                return true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                handler.removeCallbacks(longPressRunnable)
                moved = true
                longPressArmed = false
                // pointerCount still includes the finger being lifted, so 2 means one finger
                // remains and the pinch ends.
                if (event.pointerCount <= 2) {
                    zooming = false
                    zoomState = null
                }
                return true
            }
            // A cancel clears everything and sends no click or drag.
            MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(longPressRunnable)
                moved = true
                pressPoint = null
                longPressArmed = false
                zooming = false
                zoomState = null
                return true
            }
        }
        return true
    }

    companion object {
        /**
         * Only pointers 0 and 1 count; under two pointers the span is 0, which makes the ratios
         * above fall back to 1.
         */
        fun pointerDistance(event: MotionEvent): Float {
            if (event.pointerCount < 2) return 0f
            return hypot(
                (event.getX(1) - event.getX(0)).toDouble(),
                (event.getY(1) - event.getY(0)).toDouble()
            ).toFloat()
        }

        fun averageX(event: MotionEvent): Float {
            var sum = 0f
            for (index in 0 until event.pointerCount) sum += event.getX(index)
            // Centroid of all pointers; the count is raised to at least 1 so division never uses
            // zero.
            return sum / event.pointerCount.coerceAtLeast(1)
        }

        fun averageY(event: MotionEvent): Float {
            var sum = 0f
            for (index in 0 until event.pointerCount) sum += event.getY(index)
            return sum / event.pointerCount.coerceAtLeast(1)
        }
    }
}
