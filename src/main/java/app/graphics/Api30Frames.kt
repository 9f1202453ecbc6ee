package app.graphics

import android.view.Surface
import androidx.annotation.RequiresApi

/** Surface calls that exist from API 30 (Android 11) on; callers check the SDK level first. */
object Api30Frames {
    /** Asks the display for [frameRate] on [surface]; 0 clears the request. */
    @RequiresApi(30)
    fun setFrameRate(surface: Surface, frameRate: Float) {
        surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT)
    }
}
