/*
 * Maps video tier tokens to display labels and media profiles, and keeps a per-host map of chosen
 * tiers. Every lookup first runs the token through normalizeTier, so null or unknown tokens act as
 * "1080p"; resolveTarget and withTargetTier read and write the host map.
 */
package app.remote.ui

import com.obdavan.remote.controller.R
import com.obdavan.remote.controller.remote.RemoteMediaProfile

/**
 * Video tier UI options, parsing, fallback labels, and host-scoped preference helpers.
 *
 * @property qualityOptions Tier tokens with their labels, in UI display order.
 */
internal object VideoTiers {
    val adaptiveLabel = TextRes(R.string.video_tier_adaptive)

    val qualityOptions = listOf(
        "adaptive" to adaptiveLabel,
        "1080p" to TextRes(R.string.video_tier_1080p),
        "2k" to TextRes(R.string.video_tier_2k),
        "4k" to TextRes(R.string.video_tier_4k)
    )

    init {
        filterAdaptive(false)
    }

    private val midLabel = TextRes(R.string.controller_stream_detail_tier_mid_1080p)

    fun getMidLabel(): TextRes = midLabel

    private val autoLabel = TextRes(R.string.controller_stream_detail_tier_auto)

    fun getAutoLabel(): TextRes = autoLabel

    val labelHd = TextRes(R.string.controller_stream_detail_tier_hd_1440p)

    val label4kAlt = TextRes(R.string.controller_stream_detail_tier_4k_alt)

    private val label4kFallback = TextRes(R.string.controller_stream_detail_tier_4k_cap)
    private val deviceIdPattern = Regex("^device_[A-Za-z0-9_-]{8,80}$")
    private val knownQualities = setOf("adaptive", "1080p", "2k", "4k")

    fun filterAdaptive(allowAdaptive: Boolean): List<Pair<String, TextRes>> {
        return if (allowAdaptive) qualityOptions else qualityOptions.filter { it.first != "adaptive" }
    }

    /**
     * Matching is exact and case-sensitive: "8k", "4K" or null all yield "1080p".
     */
    fun normalizeTier(tier: String?): String =
        tier?.takeIf { it in knownQualities } ?: "1080p"

    fun resolveTarget(hostDeviceId: String?, byHost: Map<String, String>): String {
        val stored = normalizeTier(normalizeTier(hostDeviceId?.let { byHost[it] }))
        // A missing host, null id or stored "adaptive" all resolve to "1080p", so "adaptive" is
        // never returned.
        return if (stored == "adaptive") "1080p" else stored
    }

    fun withTargetTier(
        current: Map<String, String>,
        hostDeviceId: String,
        tier: String,
        canUseHighQuality: Boolean
    ): LinkedHashMap<String, String> {
        // Fails with IllegalArgumentException for ids outside the pattern, e.g. "device_" plus
        // fewer than 8 characters.
        require(deviceIdPattern.matches(hostDeviceId)) { "video-tier-target" }
        val next = LinkedHashMap(current)
        // Removing first moves the host to the end of insertion order, so the eviction loop drops
        // the least recently written hosts and keeps at most 64.
        next.remove(hostDeviceId)
        val normalized = normalizeTier(tier)
        // "adaptive" is kept only when canUseHighQuality; otherwise it is stored as "1080p".
        val value = if (canUseHighQuality || normalized != "adaptive") normalized else "1080p"
        next[hostDeviceId] = value
        while (next.size > 64) next.remove(next.keys.first())
        return next
    }

    fun tierForWidth(width: Int?): TextRes? = when {
        width == null || width <= 0 -> null
        // Example: width 2560 gives the 4k label, 1920 gives 2k, and 1280 gives 1080p.
        width >= 2000 -> TextRes(R.string.video_tier_4k)
        width >= 1300 -> TextRes(R.string.video_tier_2k)
        else -> TextRes(R.string.video_tier_1080p)
    }

    fun isHighQuality(tier: String): Boolean =
        tier == "1080p" || tier == "2k" || tier == "4k"

    fun resolveFourKFallback(
        tier: String,
        commercialAllowed: Boolean,
        eliteEligible: Boolean,
        fourKBlocked: Boolean
    ): TextRes? {
        // Gives a label only for a 4k tier without commercialAllowed; elite users who are not
        // blocked get the alternate label.
        if (normalizeTier(tier) != "4k" || commercialAllowed) return null
        return if (eliteEligible && !fourKBlocked) label4kAlt else label4kFallback
    }

    fun buildProfile(
        tier: String,
        screenMaxFps: Int,
        commercialAllowed: Boolean,
        eliteEligible: Boolean,
        fourKBlocked: Boolean
    ): RemoteMediaProfile {
        if (normalizeTier(tier) == "adaptive" && !fourKBlocked) {
            return RemoteMediaProfile("adaptive", screenMaxFps)
        }
        // Reached only for "adaptive" when fourKBlocked, which falls back to "1080p" with fps
        // capped at 30 (60 becomes 30).
        val isLegacyAdaptive = normalizeTier(tier) == "adaptive"
        if (isLegacyAdaptive) {
            val fps = screenMaxFps.coerceAtMost(30)
            return RemoteMediaProfile("1080p", fps)
        }

        // Without commercialAllowed, "4k" drops to "2k" for elite users or "auto" otherwise, and
        // "2k" follows the same rule.
        val appliedTier = when (normalizeTier(tier)) {
            "adaptive" -> "1080p"
            "1080p" -> "1080p"
            "4k" -> if (commercialAllowed) "4k" else if (eliteEligible) "2k" else "auto"
            else -> if (eliteEligible) "2k" else "auto"
        }

        return RemoteMediaProfile(appliedTier, screenMaxFps)
    }
}
