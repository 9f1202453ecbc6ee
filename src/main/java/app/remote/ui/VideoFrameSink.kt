/*
 * Forwards WebRTC frames to a delegate sink while tracking their upright size, and maps touches on
 * a view back into the video. onFrame records each frame's dimensions, refits the target surface
 * size and reports aspect-ratio changes. It then either delivers the frame at once or holds it in
 * frameGate until updateTargetSize reports that the surface has reached the target, or until a 150
 * ms expiry scheduled through scheduler runs. frameGate's monitor guards all of the hold state.
 */
package app.remote.ui

import android.view.MotionEvent
import android.view.View
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import remote.session.VideoFrameSink as FrameGate
import remote.session.NormalizedPointer
import remote.session.SurfaceBufferSize

class VideoFrameSink(
    private val delegate: VideoSink,
    surfaceSize: SurfaceBufferSize,
    private val onSizeChanged: (SurfaceBufferSize) -> Unit,
    private val scheduler: (() -> Unit, Long) -> Unit,
    private val onResolutionChanged: (width: Int, height: Int) -> Unit,
) : VideoSink {
    /**
     * This starts at the constructor value and changes only in onFrame, when a new video size
     * refits it.
     */
    private val targetSize = AtomicReference(surfaceSize)
    /**
     * These are 0 until the first frame arrives, which makes toVideoPoint return null.
     */
    internal val frameWidth = AtomicInteger(0)
    internal val frameHeight = AtomicInteger(0)
    /**
     * These hold the last size passed to onResolutionChanged and stay 0 until the first frame with
     * a positive size.
     */
    private val requestedWidth = AtomicInteger(0)
    private val requestedHeight = AtomicInteger(0)
    // The gate's callbacks, in order: retain, release, deliver.
    @JvmField
    internal val frameGate = FrameGate(
        { frame: VideoFrame -> frame.retain() },
        { frame: VideoFrame -> frame.release() },
        { frame: VideoFrame -> delegate.onFrame(frame) },
    )

    /**
     * Fits the video into the view keeping its aspect ratio, then normalises the touch inside the
     * fitted area. For a 1000x500 view and 1920x1080 video, scale = min(0.521, 0.463) = 0.463,
     * giving 888.9x500 rendered with left = 55.6. A touch at (500, 250) gives (0.5, 0.5), and a
     * touch at x = 30 falls in the side bar and gives null.
     */
    fun toVideoPoint(view: View, event: MotionEvent): NormalizedPointer? {
        val px = event.getX().toDouble()
        val py = event.getY().toDouble()
        val width = view.getWidth().toDouble()
        val height = view.getHeight().toDouble()
        val videoWidth = frameWidth.get().toDouble()
        val videoHeight = frameHeight.get().toDouble()
        if (width <= 0.0 || height <= 0.0 || videoWidth <= 0.0 || videoHeight <= 0.0) {
            return null
        }

        val scale = minOf(width / videoWidth, height / videoHeight)
        val renderedWidth = videoWidth * scale
        val renderedHeight = videoHeight * scale
        val left = (width - renderedWidth) / 2.0
        val top = (height - renderedHeight) / 2.0
        if (px < left || px > left + renderedWidth || py < top || py > top + renderedHeight) {
            return null
        }

        return NormalizedPointer(
            ((px - left) / renderedWidth).coerceIn(0.0, 1.0),
            ((py - top) / renderedHeight).coerceIn(0.0, 1.0),
        )
    }

    /**
     * This records the reported surface size and clears an expired mark for that size. A frame
     * held for exactly this size is released for display at once instead of waiting for its timer.
     */
    fun updateTargetSize(width: Int, height: Int) {
        synchronized(frameGate) {
            val size = width to height
            frameGate.surfaceSize = size
            if (size == frameGate.expiredSize) {
                frameGate.expiredSize = null
            }
            if (frameGate.pendingFrame != null && frameGate.pendingSize == size) {
                frameGate.flush(true)
            }
        }
    }

    override fun onFrame(frame: VideoFrame) {
        // Rotations of 90 or 270 swap the buffer's sides, so a 1280x720 buffer at 90 degrees
        // counts as 720x1280.
        val rotated = frame.rotation % 180 != 0
        val videoWidth = if (rotated) frame.buffer.height else frame.buffer.width
        val videoHeight = if (rotated) frame.buffer.width else frame.buffer.height
        val previousWidth = frameWidth.getAndSet(videoWidth)
        val previousHeight = frameHeight.getAndSet(videoHeight)
        // Only a change in video size refits the target with fitWithin, and onSizeChanged fires
        // only when the refit result differs.
        if (videoWidth != previousWidth || videoHeight != previousHeight) {
            val current = targetSize.get()
            if (current != null) {
                val adjusted = current.fitWithin(videoWidth, videoHeight)
                if (adjusted != current) {
                    targetSize.set(adjusted)
                    onSizeChanged(adjusted)
                }
            }
        }
        val resolutionWidth = requestedWidth.get()
        val resolutionHeight = requestedHeight.get()
        if (videoWidth > 0 && videoHeight > 0) {
            // After the first report, only a shift in aspect ratio is reported. If 1920x1080 was
            // requested, 1280x720 has an error of 0 and fires nothing, while 1280x1024 (ratio 1.25
            // against 1.778) has an error of 0.30 and is reported and recorded.
            if (resolutionWidth > 0 && resolutionHeight > 0) {
                val requestedAspectRatio = resolutionWidth.toDouble() / resolutionHeight
                val currentAspectRatio = videoWidth.toDouble() / videoHeight
                val relativeError = kotlin.math.abs(currentAspectRatio - requestedAspectRatio) / requestedAspectRatio
                // Ignore aspect-ratio drift below 1%.
                if (relativeError >= 0.01) {
                    requestedWidth.set(videoWidth)
                    requestedHeight.set(videoHeight)
                    onResolutionChanged(videoWidth, videoHeight)
                }
            } else {
                requestedWidth.set(videoWidth)
                requestedHeight.set(videoHeight)
                onResolutionChanged(videoWidth, videoHeight)
            }
        }

        val target = targetSize.get()?.takeIf { it.width > 0 && it.height > 0 }?.let { it.width to it.height }
        // Frames for a size the surface has not reached yet are held back; all others pass straight through.
        val generation = synchronized(frameGate) {
            if (target != null && target != frameGate.surfaceSize && target != frameGate.expiredSize) {
                frameGate.retain(frame)
                // A newer frame for the same target replaces the held one but keeps the
                // generation, so no new timer starts and the hold still expires 150 ms after its
                // first frame.
                val alreadyPending = frameGate.pendingFrame != null && frameGate.pendingSize == target
                frameGate.flush(false)
                frameGate.pendingFrame = frame
                frameGate.pendingSize = target
                if (!alreadyPending) {
                    frameGate.generation += 1L
                    frameGate.generation
                } else {
                    0L
                }
            } else {
                // When the surface already matches, or the hold for this size expired, any held
                // frame is flushed without rendering and this frame goes straight to the delegate.
                frameGate.flush(false)
                frameGate.deliver(frame)
                0L
            }
        }
        // A zero generation means no new hold began; the timer is scheduled outside the lock.
        if (generation != 0L) {
            scheduler({ frameGate.expire(generation) }, 150L)
        }
    }
}

// The gate's fields under the names this sink gives them: the surface size reached, the size whose hold expired,
// the held frame and the size it waits for, and the hold's generation.
private var FrameGate.surfaceSize: Pair<*, *>?
    get() = pendingTag
    set(value) { pendingTag = value }
private var FrameGate.expiredSize: Pair<*, *>?
    get() = lastTag
    set(value) { lastTag = value }
private var FrameGate.pendingFrame: VideoFrame?
    get() = frame
    set(value) { frame = value }
private var FrameGate.pendingSize: Pair<*, *>?
    get() = frameTag
    set(value) { frameTag = value }
private var FrameGate.generation: Long
    get() = timestamp
    set(value) { timestamp = value }

/**
 * These helpers call the gate's own callbacks and its release method under the names this sink
 * uses.
 */
private fun FrameGate.retain(frame: VideoFrame) { onRelease.invoke(frame) }
private fun FrameGate.deliver(frame: VideoFrame) { onRender.invoke(frame) }
private fun FrameGate.flush(render: Boolean) = release(render)

/** Ends the hold of [generation] if it is still the current one: its size counts as expired and the frame is shown. */
private fun FrameGate.expire(generation: Long) = synchronized(this) {
    // A timer from an older hold sees a different generation and does nothing. Marking the held
    // size as expired lets later frames for that size pass straight through until updateTargetSize
    // reports the size and clears the mark.
    if (generation == timestamp && frame != null) {
        lastTag = frameTag
        release(true)
    }
}
