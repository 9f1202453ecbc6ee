package app.remote.ui

import androidx.compose.runtime.MutableState
import app.session.RemoteRegion
import remote.layout.fitViewport
import remote.region.regionViewport
import remote.scaling.rescaleViewport
import remote.session.CandidateSet
import remote.session.FitMode
import remote.session.ImeGlide
import remote.session.ViewportRect
import remote.session.ViewportState

/**
 * Recomputes the fitted viewport into fitResult. It rescales or refits when the region or layout
 * changes, then applies a vertical shift kept in candidateSet.
 */
internal class ViewportFitContinuation(
    private val seekPosition: Long,
    private val candidateSet: CandidateSet,
    private val width: Int,
    private val inset: Int,
    private val callbackState: q0.Y_2,
    private val density: v1.b_2,
    private val initialSize: Int,
    private val fitResult: MutableState<ViewportRect?>,
    private val transform: () -> ViewportRect?,
    private val regionState: MutableState<Pair<Long, RemoteRegion>?>,
    private val generation: q0.Z_2,
    private val captureSize: MutableState<v1.j_2>,
    private val containerSize: MutableState<v1.j_2>,
    private val viewport: MutableState<v1.j_2>,
    private val frameBuffer: MutableState<RemoteRegion?>,
    private val layoutSize: MutableState<v1.j_2>,
    private val fullscreen: MutableState<Boolean>,
    private val offsetState: MutableState<I0.c_2>,
    private val metricsState: MutableState<ImeGlide?>,
) {
    fun fit() {
        var value = fitResult.value
        val previous = if (value != null) resolveViewport(transform, value) else null
        val region = regionState.value
        // A region counts as new only when its first component differs from generation.g().
        // generation.h records it once the switch is applied.
        val regionChanged = region != null && region.first != generation.g()
        val sizeKept = v1.j_2.b(captureSize.value.a, seekPosition)
        // Also true when there is no previous result, so a first call always recomputes.
        val layoutChanged =
            !(sizeKept && v1.j_2.b(containerSize.value.a, viewport.value.a) && value != null)
        if (regionChanged) {
            candidateSet.viewport = null
            candidateSet.scale = 0.0
            candidateSet.candidates = null
            frameBuffer.value = region!!.second
            generation.h(region.first)
        }
        // A layout change while frameBuffer holds a region falls to the else branch, which refits
        // from that region instead of rescaling.
        if (!regionChanged && (!layoutChanged || frameBuffer.value == null)) {
            if (layoutChanged) {
                // Sizes are packed as width in the high 32 bits and height in the low 32. For
                // example, (1920 shl 32) or 1080 gives 1920×1080.
                val oldWidth = (captureSize.value.a shr 32).toInt().toDouble()
                val oldHeight = (captureSize.value.a and 0xffffffffL).toInt().toDouble()
                val newWidth = (seekPosition shr 32).toInt().toDouble()
                val viewportSize = viewport.value
                val newHeight = (seekPosition and 0xffffffffL).toInt().toDouble()
                val viewportWidth = (viewportSize.a shr 32).toInt().toDouble()
                val viewportHeight = (viewport.value.a and 0xffffffffL).toInt().toDouble()
                candidateSet.candidates = null
                val saved = candidateSet.viewport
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
                            // The stored shift scales by the ratio of fitted widths. For example,
                            // fit widths 800 then 400 turn a shift of -60 into -30.
                            candidateSet.scale = newFit.width / oldFitWidth * candidateSet.scale
                        }
                    }
                    rescaleViewport(saved, oldWidth, oldHeight, newWidth, newHeight, viewportWidth, viewportHeight)
                } else {
                    null
                }
                candidateSet.viewport = rescaled
                // A zero captureSize gives nothing to rescale from, so a fresh fit is made.
                value = if (!v1.j_2.b(captureSize.value.a, 0L) && value != null) {
                    rescaleViewport(
                        value,
                        (captureSize.value.a shr 32).toInt().toDouble(),
                        (captureSize.value.a and 0xffffffffL).toInt().toDouble(),
                        newWidth,
                        newHeight,
                        (viewport.value.a shr 32).toInt().toDouble(),
                        (viewport.value.a and 0xffffffffL).toInt().toDouble(),
                    )
                } else {
                    val fitWidth = (viewport.value.a shr 32).toInt().toDouble()
                    val fitHeight = (viewport.value.a and 0xffffffffL).toInt().toDouble()
                    fitViewport(ViewportState(), newWidth, newHeight, fitWidth, fitHeight, FitMode.FIT)
                }
                captureSize.value = v1.j_2(seekPosition)
                containerSize.value = v1.j_2(viewport.value.a)
            }
        } else {
            candidateSet.viewport = null
            candidateSet.scale = 0.0
            candidateSet.candidates = null
            val shownRegion = frameBuffer.value
            value = shownRegion?.let {
                regionViewport(
                    it,
                    (seekPosition shr 32).toInt(),
                    (seekPosition and 0xffffffffL).toInt(),
                    (viewport.value.a shr 32).toInt(),
                    (viewport.value.a and 0xffffffffL).toInt(),
                )
            } ?: fitViewport(
                ViewportState(),
                (seekPosition shr 32).toInt().toDouble(),
                (seekPosition and 0xffffffffL).toInt().toDouble(),
                (viewport.value.a shr 32).toInt().toDouble(),
                (viewport.value.a and 0xffffffffL).toInt().toDouble(),
                FitMode.FIT,
            )
            captureSize.value = v1.j_2(seekPosition)
            containerSize.value = v1.j_2(viewport.value.a)
        }
        val layoutHeight = (layoutSize.value.a and 0xffffffffL).toInt()
        val callbackInset = callbackState.g()
        val clampedInset = inset.coerceAtLeast(0)
        // Negative insets count as 0. For example, layoutHeight 2000, width 900, inset 100 and a
        // callback inset of 0 give covered 800 and visible 1200.
        val coveredHeight = width - clampedInset - callbackInset.coerceAtLeast(0)
        val visibleHeightPx = layoutHeight - coveredHeight.coerceAtLeast(0)
        val enabled = !(width <= 0 && !fullscreen.value)
        val layoutWidth = (layoutSize.value.a shr 32).toInt().toDouble()
        val visibleHeight = visibleHeightPx.toDouble()
        val focusFraction = I0.c_2.f(offsetState.value.a).toDouble()
        val margin = density.c0(24).toDouble()
        val contentHeight = (seekPosition and 0xffffffffL).toInt().toDouble()
        // Throws if none of the steps above produced a viewport.
        var current = value!!
        // Shift the viewport vertically while enabled; otherwise restore the saved one.
        if (!enabled) {
            // Disabling restores the unshifted viewport saved on first enable and resets all shift
            // state.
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
                val key = listOf(layoutWidth, visibleHeight, focusFraction, margin, contentHeight)
                // Recomputes only when an input changes. Otherwise current already carries the
                // earlier shift.
                if (key != candidateSet.candidates) {
                    candidateSet.candidates = key
                    // The previous shift is undone first so shifts never accumulate.
                    val base = current.copy(y = current.y - candidateSet.scale)
                    val baseY = base.y
                    // Capping edge at a quarter of the visible height keeps the coerceIn range
                    // non-empty, because max − min = visibleHeight − 2·edge.
                    val edge = margin.coerceIn(0.0, visibleHeight * 0.25)
                    val focusY = focusFraction.coerceIn(0.0, 1.0) * base.height + baseY
                    val overflow = contentHeight - visibleHeight
                    // For example, content 1500 and visible 1200 give -150, clamped so the focus
                    // point stays between edge and visibleHeight − edge.
                    candidateSet.scale = (-overflow.coerceAtLeast(0.0) * 0.5)
                        .coerceIn(edge - focusY, visibleHeight - edge - focusY)
                    current = base.copy(y = baseY + candidateSet.scale)
                }
            }
        }
        // A new glide starts only when width differs from initialSize and y moved at unchanged
        // viewport width. A region or layout change drops it.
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
