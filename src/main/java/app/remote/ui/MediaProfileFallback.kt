/*
 * Tracks the current media profile and picks a replacement when playback fails. Each flag guards
 * one kind of fallback, so that kind is tried at most once per instance, and null means nothing is
 * left to try.
 */
package app.remote.ui

import com.obdavan.remote.controller.remote.RemoteMediaProfile
import app.remote.ui.VideoTiers.isHighQuality
import kotlin.math.min

internal class MediaProfileFallback(
    profile: RemoteMediaProfile,
    private val canRetry: Boolean,
) {
    private var profile = profile
    private var autoSwitched = false
    private var autoRetried = false
    private var downgraded = false
    private var fallbackSent = false

    fun usesAdaptiveProfile(): Boolean = isAdaptiveName(profile.quality)

    fun wasSwitchedToAuto(): Boolean = autoSwitched

    fun retryDelayMs(): Long = if (usesAdaptiveProfile()) 500 else 150

    /**
     * On timeout, adaptive first becomes 1080p with frame rate capped at 30, so adaptive at 60 fps
     * gives 1080p at 30. Other high-quality tiers except 1080p switch to auto. A non-timeout
     * failure resends the current profile once when retry is allowed or the profile is adaptive.
     */
    fun nextProfile(reason: FallbackReason): RemoteMediaProfile? {
        if (reason == FallbackReason.TIMEOUT && profile.quality == "adaptive" && !downgraded) {
            downgraded = true
            profile = RemoteMediaProfile("1080p", min(profile.maxFps, 30))
            return profile
        }
        if (reason == FallbackReason.TIMEOUT && isHighQuality(profile.quality) &&
            profile.quality != "1080p" && !autoRetried
        ) {
            autoRetried = true
            autoSwitched = true
            profile = RemoteMediaProfile("auto", profile.maxFps)
            return profile
        }
        if (reason != FallbackReason.TIMEOUT && (canRetry || usesAdaptiveProfile()) && !fallbackSent) {
            fallbackSent = true
            return profile
        }
        return null
    }

    private fun isAdaptiveName(name: String): Boolean = isHighQuality(name) || name == "adaptive"
}
