package app.remote.ui

import android.os.Build
import android.view.Surface
import android.view.SurfaceHolder
import androidx.compose.runtime.State
import app.graphics.Api30Frames

/**
 * With kind 0 the target must be a VideoFrameSink that receives size changes. Any other kind needs
 * a State holding Int? for the frame rate. A mismatched target fails the cast.
 */
internal class SurfaceCallbackAdapter(
    private val kind: Int,
    private val target: Any
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        when (kind) {
            0 -> {
                // no-op
            }
            else -> {
                // The frame rate is applied only on Android R or later and only with a non-null
                // surface.
                val surface: Surface? = holder.surface
                val rate = (target as State<*>).value as Int?
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || surface == null) {
                    return
                }
                // For example, 120 becomes 120f, while 60, anything lower, or null becomes 0f.
                val frameRate = rate?.takeIf { it > 60 }?.toFloat() ?: 0f
                // Failures while applying the frame rate are ignored.
                runCatching {
                    if (surface.isValid) {
                        Api30Frames.setFrameRate(surface, frameRate)
                    }
                }
            }
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        when (kind) {
            0 -> (target as VideoFrameSink).updateTargetSize(width, height)
            else -> {
                // no-op
            }
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        when (kind) {
            0 -> {
                // no-op
            }
            else -> {
                // no-op
            }
        }
    }
}
