/*
 * Turns a media option into a display string by joining the resolved quality-option text for its
 * value, an optional hi-res badge, and the quality label, whose detail is fixed at construction.
 */
package app.remote.ui

import android.content.Context
import com.obdavan.remote.controller.R

class MediaQualitySpeaker(
    private val context: Context,
    private val detailed: Boolean,
) : (RemoteMediaOption) -> String {
    override fun invoke(option: RemoteMediaOption): String {
        val base = ResourceString(R.string.remote_subtitle_quality_option, listOf(option.value)).resolveString(context)
        // A null badge adds nothing.
        val badge = option.badge?.let { ResourceString(R.string.remote_subtitle_quality_hires, listOf(it)).resolveString(context) }.orEmpty()
        val text = option.quality.createLabel(detailed).labelFor(context)
        return base + badge + text
    }
}
