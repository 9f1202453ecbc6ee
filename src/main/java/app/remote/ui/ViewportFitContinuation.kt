/*
 * Recomputes the remote viewport rect held in fitResult each time fit is called, using the packed
 * content size, the shown region and the container size. A region switch or a layout change
 * re-fits the rect, either to the region, as a rescale of the old rect, or as a whole-content fit;
 * otherwise the stored rect is kept. A vertical shift, remembered in candidateSet, then moves the
 * rect within the visible height. A glide record is stored when only that shift moved the rect.
 * captureSize, containerSize, generation and candidateSet carry state between calls, so each call
 * is compared with the previous one.
 */
package app.remote.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.session.RemoteRegion
import remote.layout.fitViewport
import remote.region.regionViewport
import remote.scaling.rescaleViewport
import remote.session.CandidateSet
import app.pointer.FitMode
import remote.session.ImeGlide
import remote.session.ViewportRect
import remote.session.ViewportState

internal class ViewportFitContinuation(
    private val seekPosition: Long,
    private val candidateSet: CandidateSet,
    private val width: Int,
    private val inset: Int,
    private val callbackState: MutableIntState,
    private val density: Density,
    private val initialSize: Int,
    private val fitResult: MutableState<ViewportRect?>,
    private val transform: () -> ViewportRect?,
    private val regionState: MutableState<Pair<Long, RemoteRegion>?>,
    private val generation: MutableLongState,
    private val captureSize: MutableState<IntSize>,
    private val containerSize: MutableState<IntSize>,
    private val viewport: MutableState<IntSize>,
    private val frameBuffer: MutableState<RemoteRegion?>,
    private val layoutSize: MutableState<IntSize>,
    private val fullscreen: MutableState<Boolean>,
    private val offsetState: MutableState<Offset>,
    private val metricsState: MutableState<ImeGlide?>,
) {
    fun fit() {
        var value = fitResult.value
        // previous is null on the first call, which rules out a glide below.
        val previous = if (value != null) resolveViewport(transform, value) else null
        val region = regionState.value
        // A region counts as new only when its first component differs from generation's value.
        // generation records it once the switch is applied.
        val regionChanged = region != null && region.first != generation.longValue
        // layoutChanged also holds when no fit is stored yet, so the first call always produces a
        // fit.
        val sizeKept = captureSize.value == sizeOf(seekPosition)
        val layoutChanged =
            !(sizeKept && containerSize.value == viewport.value && value != null)
        // A new region drops the saved viewport, the shift and the memo key, and becomes the shown
        // frame buffer.
        if (regionChanged) {
            candidateSet.viewport = null
            candidateSet.scale = 0.0
            candidateSet.candidates = null
            frameBuffer.value = region!!.second
            generation.longValue = region.first
        }
        // This path keeps or rescales the stored rect. It is taken when nothing changed, or when
        // the layout changed while no region is shown.
        if (!regionChanged && (!layoutChanged || frameBuffer.value == null)) {
            if (layoutChanged) {
                // seekPosition packs width in the high 32 bits and height in the low 32. For
                // example, (1920 shl 32) or 1080 gives 1920×1080.
                val oldWidth = captureSize.value.width.toDouble()
                val oldHeight = captureSize.value.height.toDouble()
                val newWidth = (seekPosition shr 32).toInt().toDouble()
                val viewportSize = viewport.value
                val newHeight = (seekPosition and 0xffffffffL).toInt().toDouble()
                val viewportWidth = viewportSize.width.toDouble()
                val viewportHeight = viewport.value.height.toDouble()
                candidateSet.candidates = null
                val saved = candidateSet.viewport
                // The saved shift scales by the ratio of the new FIT width to the old one: an old
                // fit width of 1000, a new one of 500 and a shift of 40 give 20.
                val rescaled = if (saved != null) {
                    if (oldWidth > 0.0 && oldHeight > 0.0) {
                        val oldFit = fitViewport(
                            ViewportState(), oldWidth, oldHeight, viewportWidth, viewportHeight, FitMode.FIT,
                        )
                        val newFit = fitViewport(
                            ViewportState(), newWidth, newHeight, viewportWidth, viewportHeight, FitMode.FIT,
                        )
                        val oldFitWidth = oldFit.width
                        if (oldFitWidth > 0.0) {
                            candidateSet.scale = newFit.width / oldFitWidth * candidateSet.scale
                        }
                    }
                    rescaleViewport(saved, oldWidth, oldHeight, newWidth, newHeight, viewportWidth, viewportHeight)
                } else {
                    null
                }
                candidateSet.viewport = rescaled
                // With no earlier capture size, or no stored rect, the content is fitted afresh
                // instead of rescaled.
                value = if (captureSize.value != IntSize.Zero && value != null) {
                    rescaleViewport(
                        value,
                        captureSize.value.width.toDouble(),
                        captureSize.value.height.toDouble(),
                        newWidth,
                        newHeight,
                        viewport.value.width.toDouble(),
                        viewport.value.height.toDouble(),
                    )
                } else {
                    val fitWidth = viewport.value.width.toDouble()
                    val fitHeight = viewport.value.height.toDouble()
                    fitViewport(ViewportState(), newWidth, newHeight, fitWidth, fitHeight, FitMode.FIT)
                }
                captureSize.value = sizeOf(seekPosition)
                containerSize.value = viewport.value
            }
        } else {
            // This path is taken on a region switch, or on a layout change while a region is
            // shown. The rect comes from the region, or else from a whole-content FIT, and the
            // shift starts over at zero.
            candidateSet.viewport = null
            candidateSet.scale = 0.0
            candidateSet.candidates = null
            val shownRegion = frameBuffer.value
            value = shownRegion?.let {
                regionViewport(
                    it,
                    (seekPosition shr 32).toInt(),
                    (seekPosition and 0xffffffffL).toInt(),
                    viewport.value.width,
                    viewport.value.height,
                )
            } ?: fitViewport(
                ViewportState(),
                (seekPosition shr 32).toInt().toDouble(),
                (seekPosition and 0xffffffffL).toInt().toDouble(),
                viewport.value.width.toDouble(),
                viewport.value.height.toDouble(),
                FitMode.FIT,
            )
            captureSize.value = sizeOf(seekPosition)
            containerSize.value = viewport.value
        }
        val layoutHeight = layoutSize.value.height
        val callbackInset = callbackState.intValue
        val clampedInset = inset.coerceAtLeast(0)
        // For example, width 800, inset 100 and callbackState 50 cover 650 px, so a layout height
        // of 2000 leaves 1350 visible.
        val coveredHeight = width - clampedInset - callbackInset.coerceAtLeast(0)
        val visibleHeightPx = layoutHeight - coveredHeight.coerceAtLeast(0)
        // Shifting stays on while width is positive, and always in fullscreen.
        val enabled = !(width <= 0 && !fullscreen.value)
        val layoutWidth = layoutSize.value.width.toDouble()
        val visibleHeight = visibleHeightPx.toDouble()
        val focusFraction = offsetState.value.y.toDouble()
        val margin = with(density) { 24.dp.toPx() }.toDouble()
        val contentHeight = (seekPosition and 0xffffffffL).toInt().toDouble()
        // value is non-null here, because every path that could leave it null assigns a fit.
        var current = value!!
        // Shift the viewport vertically while enabled; otherwise restore the saved one.
        if (!enabled) {
            val saved = candidateSet.viewport
            if (saved != null) {
                current = saved
            }
            candidateSet.viewport = null
            candidateSet.scale = 0.0
            candidateSet.candidates = null
        } else {
            if (candidateSet.viewport == null) {
                candidateSet.viewport = current
            }
            if (visibleHeight > 1.0 && layoutWidth > 1.0) {
                // The shift is recomputed only when one of these inputs differs from the previous
                // call's.
                val key = listOf(layoutWidth, visibleHeight, focusFraction, margin, contentHeight)
                if (key != candidateSet.candidates) {
                    candidateSet.candidates = key
                    // Undoing the previous shift first keeps shifts from adding up across calls.
                    val base = current.copy(y = current.y - candidateSet.scale)
                    val baseY = base.y
                    // edge is at most a quarter of the visible height, so the clamp's lower bound
                    // never exceeds its upper bound.
                    val edge = margin.coerceIn(0.0, visibleHeight * 0.25)
                    val focusY = focusFraction.coerceIn(0.0, 1.0) * base.height + baseY
                    val overflow = contentHeight - visibleHeight
                    // Example: content 2000 and visible 1350 give -325. With edge 48 and focusY
                    // 1000, the range is -952 to 302, so -325 stands.
                    candidateSet.scale = (-overflow.coerceAtLeast(0.0) * 0.5)
                        .coerceIn(edge - focusY, visibleHeight - edge - focusY)
                    current = base.copy(y = baseY + candidateSet.scale)
                }
            }
        }
        // A new glide is recorded only when width differs from initialSize, y moved and the rect's
        // width did not. A region or layout change clears the glide; otherwise the last one is
        // kept.
        val glide = if (!regionChanged && !layoutChanged) {
            if (previous != null &&
                initialSize != width &&
                current.y != previous.y &&
                current.width == previous.width
            ) {
                ImeGlide(previous.y, current.y, initialSize, width)
            } else {
                metricsState.value
            }
        } else {
            null
        }
        metricsState.value = glide
        fitResult.value = current
    }
}

/** The size packed in [packed]: width in the high 32 bits, height in the low 32. */
private fun sizeOf(packed: Long): IntSize = IntSize((packed shr 32).toInt(), (packed and 0xffffffffL).toInt())

/**
 * The viewport as last drawn: what [transform] reports (the view's current rect), else [fallback], the stored fit.
 * Guess from the call site: the previous result compared for a keyboard glide.
 */
private fun resolveViewport(transform: () -> ViewportRect?, fallback: ViewportRect): ViewportRect = transform() ?: fallback

/** The vertical shift kept in the set's zoom field (CandidateSet holds a shift as "zoom"). */
private var CandidateSet.scale: Double
    get() = zoom
    set(value) {
        zoom = value
    }

/**
 * Replaces only y, keeping x, width and height.
 */
private fun ViewportRect.copy(y: Double): ViewportRect = ViewportRect(x, y, width, height)
