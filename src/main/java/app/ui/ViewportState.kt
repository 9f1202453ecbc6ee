/*
 * Drives a timed intro animation: runAnimation turns frame clock ticks into elapsed milliseconds
 * in progress and clears isVisible and sets isSettled at fixed or shortened end times.
 * computeLayout turns view size, device scale and optional content bounds in pixels into geometry
 * in scaled units, and computeState maps progress plus that geometry to a RobotFrame of
 * interpolated boxes, offsets and fades. Both results are cached, and computeLayout must be called
 * first because it returns the layout that computeState takes and invalidates the frame cache.
 * updateTargetScale records a one-time skip point that shortens the remaining animation in both
 * the frame loop and the frame itself.
 */
package app.ui

import android.graphics.RectF
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

/**
 * Initial flags depend on mode: HIDDEN starts invisible, any mode but ANIMATED starts settled, and
 * eraserPhase false starts isPaused as true, so the start wait is skipped.
 */
class ViewportState(val mode: AnimationMode, eraserPhase: Boolean) {
    var scale: Float = 0f
    var lastBounds: RectF? = null
    var cachedLayout: RobotLayout? = null
    var cachedState: RobotFrame? = null
    /**
     * NaN never equals any double, so while this is NaN the frame cache always misses.
     */
    var lastZoom: Double = Double.NaN
    val isVisible = mutableStateOf(mode != AnimationMode.HIDDEN)
    val isSettled = mutableStateOf(mode != AnimationMode.ANIMATED)
    val isPaused = mutableStateOf(!eraserPhase)
    var timeOrigin: Offset = Offset.Zero
    /**
     * Stays -1 until runAnimation starts the clock; updateTargetScale reads a negative value as
     * time 0.
     */
    var lastFrameTime = -1L
    val progress = mutableDoubleStateOf(0.0)
    var zoomTarget: Double? = null
    var timeShift: Double? = null
    var contentBounds: RectF? = null
    var cachedKey: Size = Size.Zero
    var cachedOrigin: Offset = Offset.Zero

    companion object {
        /**
         * Lives in the companion object, so one flag is shared by every instance; JvmField exposes
         * it as a static field.
         */
        @JvmField
        val animationEnabled = AtomicBoolean(true)
    }

    /**
     * Only the first accepted call counts, because a non-null zoomTarget returns early. A call at
     * 900 ms stores 900; a call at 3200 ms or later stores nothing.
     */
    fun updateTargetScale() {
        if (!isVisible.value || zoomTarget != null) return
        val viewScale = if (lastFrameTime < 0L) 0.0 else progress.doubleValue
        if (viewScale < 3200.0) zoomTarget = viewScale
    }

    fun computeState(layout: RobotLayout): RobotFrame {
        val zoom = progress.doubleValue
        // Reuses the previous frame while progress has not moved since the last computation.
        cachedState?.let { if (zoom == lastZoom) return it }
        val fadeInCfg = EasingCurves.standardCurve
        val lastZoomVal = timeShift
        val skipTime = zoomTarget
        val shrinkCfg = EasingCurves.emphasizedCurve
        val eraserSpan = EasingCurves.emphasizedAccelerate
        var bounds = layout.startBox
        val isReduced = mode == AnimationMode.REDUCED
        val k1BoxOff: WordOffset; val k2BoxOff: WordOffset
        val eraser2Progress: Double; val eraser3Progress: Double
        val k1Alpha: Double; val k2Alpha: Double; val layoutAlpha: Double
        val e2d: Double; val e3d: Double

        // Reduced mode keeps bounds at startBox, leaves the eraser phases at 0 and both word
        // alphas at 1, and only fades the layout in over the first segment.
        if (isReduced) {
            layoutAlpha = EasingCurves.linearOutCurve.progressAt(EasingCurves.clampedFraction(zoom, 0.0, 150.0))
            k1BoxOff = WordOffset(0.0, layoutAlpha); k2BoxOff = WordOffset(0.0, layoutAlpha)
            eraser2Progress = 0.0; eraser3Progress = 0.0; k1Alpha = 1.0; k2Alpha = 1.0
            e2d = 3000.0; e3d = 160.0
        } else {
            val spring = fadeInCfg.progressAt(EasingCurves.clampedFraction(zoom, 160.0, 1120.0))
            val t0 = layout.endBox
            // Linear blend from startBox to endBox by spring: x from 10 to 50 at spring 0.5 gives
            // 30.
            bounds = BoxBounds(
                bounds.x + (t0.x - bounds.x) * spring, bounds.y + (t0.y - bounds.y) * spring,
                bounds.width + (t0.width - bounds.width) * spring, bounds.height + (t0.height - bounds.height) * spring,
            )
            // A non-null timeShift adds to progress and switches to shorter triangle periods,
            // moving both eraser cycles in phase.
            if (lastZoomVal == null) {
                eraser2Progress = EasingCurves.triangleWave((zoom - 240.0) / 800.0)
                eraser3Progress = EasingCurves.triangleWave((zoom - 560.0) / 880.0)
            } else {
                eraser2Progress = EasingCurves.triangleWave((zoom + lastZoomVal - 330.0) / 440.0)
                eraser3Progress = EasingCurves.triangleWave((zoom + lastZoomVal - 506.0) / 484.0)
            }
            val shrinkT = fadeInCfg.progressAt(EasingCurves.clampedFraction(zoom, 480.0, 1040.0))
            // At shrinkT 0.55 the second component reaches 1 while the first is still 0.279, so it
            // saturates before the first reaches 0.
            k1BoxOff = WordOffset((1.0 - shrinkT) * 0.62, min(1.0, shrinkT / 0.55))
            k1Alpha = EasingCurves.emphasizedDecelerate.progressAt(EasingCurves.clampedFraction(zoom, 880.0, 800.0))
            k2Alpha = EasingCurves.emphasizedDecelerate.progressAt(EasingCurves.clampedFraction(zoom, 1160.0, 800.0))
            val settleT = fadeInCfg.progressAt(EasingCurves.clampedFraction(zoom, 1200.0, 1040.0))
            k2BoxOff = WordOffset((1.0 - settleT) * 0.62, min(1.0, settleT / 0.55))
            layoutAlpha = 1.0
            e2d = 2400.0; e3d = 640.0
        }

        // Start and length of this fade depend on mode, chosen in the branches above.
        var e2 = eraserSpan.progressAt(EasingCurves.clampedFraction(zoom, e2d, e3d))
        val e3 = shrinkCfg.progressAt(EasingCurves.clampedFraction(zoom, if (isReduced) 3020.0 else 2480.0, if (isReduced) 180.0 else 720.0))
        var e3v = e3
        // With an accepted skip point, each fade becomes the larger of its normal curve and a
        // short ramp starting at skipTime, so it can finish early but never runs backwards.
        if (EasingCurves.isBelowBreakpoint(skipTime)) {
            e2 = max(e2, eraserSpan.progressAt(EasingCurves.clampedFraction(zoom, skipTime!!, 120.0)))
            e3v = max(e3v, shrinkCfg.progressAt(EasingCurves.clampedFraction(zoom, skipTime, 140.0)))
        }

        val eraserOffset = if (isReduced) 0.0 else -4.0 * e2
        val k1Fade = 1.0 - e2; val k2Fade = 1.0 - e3v
        var endTime = 3200.0
        // Must match the end-time formula in runAnimation, so the frame's finished flag agrees
        // with when isVisible is cleared: a skip at 900 gives 1040.
        if (EasingCurves.isBelowBreakpoint(skipTime)) endTime = min(skipTime!! + 140.0, 3200.0)

        val result = RobotFrame(bounds, eraser2Progress, eraser3Progress, k1BoxOff, k1Alpha, k2Alpha, k2BoxOff, layoutAlpha, k1Fade, eraserOffset, k2Fade,
            zoom >= endTime)
        // Caches the frame for this progress value; computeLayout clears the match by resetting
        // lastZoom.
        cachedState = result; lastZoom = zoom; return result
    }

    fun computeLayout(viewWidth: Float, viewHeight: Float, device: Float): RobotLayout {
        val bounds = contentBounds
        val key = Size(viewWidth, viewHeight)
        // Returns the cached layout only when size, scale, content bounds and origin all match the
        // previous call.
        cachedLayout?.let { if (key == cachedKey && device == scale && bounds == lastBounds && timeOrigin == cachedOrigin) return it }

        val deviceScale = device.toDouble()
        val viewW = viewWidth / deviceScale
        val viewH = viewHeight / deviceScale
        // Label is centered in the content bounds at 0.5208 of their width: bounds 384 wide give a
        // 200 by 208.75 label. Without bounds, a 100 by 104.375 label is centered in the view.
        val labelRect = if (bounds != null) {
            val bx = (bounds.left - timeOrigin.x) / deviceScale
            val by = (bounds.top - timeOrigin.y) / deviceScale
            val bw = bounds.width() / deviceScale
            val bh = bounds.height() / deviceScale
            val labelW = bw * 0.5208333333333333
            val labelH = labelW * 1.04375
            BoxBounds(bw / 2.0 + bx - labelW / 2.0, bh / 2.0 + by - labelH / 2.0, labelW, labelH)
        } else {
            BoxBounds(viewW / 2.0 - 100.0 / 2.0, viewH / 2.0 - 104.375 / 2.0, 100.0, 104.375)
        }

        val isReduced = mode == AnimationMode.REDUCED
        val minDim = min(viewW, viewH)
        val isWide = viewW / viewH > 1.25
        // Clamped to 28..56 and rounded to the nearest whole number: minDim 360 gives 43.2, then
        // 43.
        val spacingTop = Math.floor(max(28.0, min(56.0, minDim * 0.12)) + 0.5)
        val eraserH = Math.floor(max(88.0, min(112.0, minDim * 0.28)) + 0.5)
        // Wide views use 0.7 of spacingTop, others 0.5: 43 gives 30 or 22.
        val gap = Math.floor((if (isWide) 0.7 else 0.5) * spacingTop + 0.5)
        val e1Size = EasingCurves.maxRatio * spacingTop; val e3Size = 2.84 * spacingTop
        val midX = viewW / 2.0; val midY = viewH / 2.0
        val eraser2Pos: BoxBounds
        var e1X: Double; var e1Y: Double
        // Reduced mode anchors the first element to the label, to its left in wide views and above
        // it otherwise; full mode centers a row or a column on the view.
        if (isReduced) {
            val labelTop = labelRect.y; val labelLeft = labelRect.x
            if (isWide) {
                eraser2Pos = labelRect
                e1Y = labelRect.height / 2.0 + labelTop - e3Size / 2.0; e1X = labelLeft - gap - e1Size
            } else {
                eraser2Pos = labelRect
                e1X = labelRect.width / 2.0 + labelLeft - e1Size / 2.0; e1Y = labelTop - gap - e3Size
            }
        } else if (isWide) {
            val spacing = (e1Size + gap + eraserH) / 2.0; e1X = midX - spacing
            val boxH = eraserH * 1.04375
            eraser2Pos = BoxBounds(e1X + e1Size + gap, midY - boxH / 2.0, eraserH, boxH)
            e1Y = midY - e3Size / 2.0
        } else {
            val labelH = eraserH * 1.04375
            // The column is shifted up by 4% of the view height from true center.
            e1Y = midY - 0.04 * viewH - (e3Size + gap + labelH) / 2.0; e1X = midX - e1Size / 2.0
            eraser2Pos = BoxBounds(midX - eraserH / 2.0, e1Y + e3Size + gap, eraserH, labelH)
        }

        val layout = RobotLayout(viewW, viewH, isWide, spacingTop, eraserH, gap, labelRect, eraser2Pos, e1X, e1Y, e1Size, e3Size)
        // lastZoom is reset because the frame depends on the layout, so the next computeState
        // recomputes even at unchanged progress.
        cachedKey = key; scale = device; lastBounds = bounds; cachedOrigin = timeOrigin; cachedLayout = layout; lastZoom = Double.NaN; return layout
    }

    suspend fun runAnimation() {
        // Waits up to 250 ms for isPaused to turn true before starting the clock.
        val start = withFrameNanos { it }
        var now = start
        while (!isPaused.value && now - start < 250_000_000L) now = withFrameNanos { it }
        // Time zero is the frame at which the wait ended, so the wait does not count as elapsed.
        lastFrameTime = now
        var frameTime = withFrameNanos { it }
        while (true) {
            // Frame times are nanoseconds; dividing by 1e6 gives milliseconds.
            val elapsed = (frameTime - lastFrameTime) / 1e6
            progress.doubleValue = elapsed
            val skipTime = zoomTarget
            var endTime = 3200.0
            if (EasingCurves.isBelowBreakpoint(skipTime)) endTime = min(skipTime!! + 140.0, 3200.0)
            if (elapsed >= endTime && isVisible.value) isVisible.value = false
            var totalDuration: Double
            if (mode != AnimationMode.ANIMATED) {
                totalDuration = 0.0
            } else {
                // A full run lasts 4160 ms; an accepted skip caps it at skipTime plus 360.
                totalDuration = 1120.0 + (160.0 * 4 + 2400.0)
                if (EasingCurves.isBelowBreakpoint(skipTime)) totalDuration = min(totalDuration, skipTime!! + 120 + 240)
            }
            // Non-animated modes use 0, so they settle on the first frame.
            if (elapsed >= totalDuration) isSettled.value = true
            // The loop ends only once both conditions hold; HIDDEN mode meets them on the first
            // pass.
            if (!isVisible.value && isSettled.value) return
            frameTime = withFrameNanos { it }
        }
    }
}
