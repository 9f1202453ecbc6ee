/*
 * Turns the action lists from a gesture recognizer into calls on twelve callbacks, converting each
 * Action's Double coordinates into Float Offsets. The recognizer is built once per instance from
 * the device's view configuration. flush drops the runnable queued on the main handler and then
 * dispatches whatever the recognizer returns from cancelGesture, so an interrupted gesture still
 * gets its closing callbacks. Actions are handled in list order, and kinds without a callback are
 * dropped.
 */
package remote.session

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewConfiguration
import app.compat.packFloatPair
import androidx.compose.ui.geometry.Offset
import app.dispatch.TaskRunner
import app.remote.ui.StateSetter

/**
 * Passes the actions of a [GestureRecognizer] on to the matching callbacks.
 * The recognizer is set up from the device's touch slop, long-press timeout
 * and double-tap slop. The callbacks are taken by their function types, which the app's callback
 * classes (StateUpdater2, StateProvider, StateSetterAction) implement.
 */
class GestureDispatcher(
    context: Context,
    val onTouchStartPrimary: (Offset) -> Any?,
    val onTouchStartSecondary: (Offset) -> Any?,
    val onTouchEndPrimary: (Offset) -> Any?,
    val onTouchEndSecondary: (Offset) -> Any?,
    val onScaleAt: PointFloatAction,
    val onTap: StateSetter,
    val onScaleBy: PointFloatAction,
    val onCancel: () -> Any?,
    val onHover: (Offset) -> Any?,
    val onPinch: PointFloatAction,
    val onReset: () -> Any?,
    val onFinish: () -> Any?
) {
    /**
     * Built at construction: both slops are density-scaled pixel values, and the long-press
     * timeout is in milliseconds.
     */
    val touchSlops = ViewConfiguration.get(context).let { configuration ->
        GestureRecognizer(
            configuration.scaledTouchSlop.toDouble(),
            ViewConfiguration.getLongPressTimeout().toLong(),
            configuration.scaledDoubleTapSlop.toDouble()
        )
    }
    val mainHandler = Handler(Looper.getMainLooper())
    val flushRunnable = TaskRunner(29, this)

    fun flush() {
        // Removing the queued runnable first means a pending run cannot follow the cancellation
        // dispatched below.
        mainHandler.removeCallbacks(flushRunnable)
        dispatch(touchSlops.cancelGesture())
    }

    /**
     * Callbacks run synchronously on the caller's thread in list order; their return values are
     * ignored.
     */
    fun dispatch(actions: List<Action>) {
        actions.forEach { a ->
            when (a.kind) {
                GestureType.TOUCH_START_PRIMARY -> onTouchStartPrimary(Offset(a.point.x.toFloat(), a.point.y.toFloat()))
                GestureType.TOUCH_START_SECONDARY -> onTouchStartSecondary(Offset(a.point.x.toFloat(), a.point.y.toFloat()))
                // Touch-end callbacks read delta, not point, so the recognizer must put the end
                // value in delta.
                GestureType.TOUCH_END_PRIMARY -> onTouchEndPrimary(Offset(a.delta.x.toFloat(), a.delta.y.toFloat()))
                GestureType.TOUCH_END_SECONDARY -> onTouchEndSecondary(Offset(a.delta.x.toFloat(), a.delta.y.toFloat()))
                // SCALE_AT and PINCH pass point, then delta, as two Offsets; factor is not used.
                GestureType.SCALE_AT          -> onScaleAt(Offset(a.point.x.toFloat(), a.point.y.toFloat()), Offset(a.delta.x.toFloat(), a.delta.y.toFloat()))
                GestureType.TAP                -> onTap(Offset(a.point.x.toFloat(), a.point.y.toFloat()))
                // Only SCALE_BY reads factor, which is narrowed to Float.
                GestureType.SCALE_BY           -> onScaleBy(Offset(a.point.x.toFloat(), a.point.y.toFloat()), a.factor.toFloat())
                GestureType.CANCEL             -> onCancel()
                GestureType.HOVER              -> onHover(Offset(a.point.x.toFloat(), a.point.y.toFloat()))
                GestureType.PINCH              -> onPinch(Offset(a.point.x.toFloat(), a.point.y.toFloat()), Offset(a.delta.x.toFloat(), a.delta.y.toFloat()))
                GestureType.RESET              -> onReset()
                GestureType.FINISH             -> onFinish()
                // The recognizer's own kinds have no callback here.
                else                           -> Unit
            }
        }
    }
}
