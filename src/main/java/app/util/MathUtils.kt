package app.util

import android.os.Build

object MathUtils {
    /** The name this device shows in the account's device list: maker and model, e.g. "Google Pixel 8". */
    fun deviceDisplayName(): String {
        val maker = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        val name = if (model.startsWith(maker, ignoreCase = true)) model else "$maker $model".trim()
        return name.ifEmpty { "Android" }.take(64)
    }
}
