/*
 * Turns per-host media settings, host capabilities, plan limits and controller device facts into a
 * media request for a remote session. buildOptions is the main path. It normalizes the requested
 * tier, clamps it against the plan and picks a frame rate from the availability list together with
 * downgrade reasons. It then chooses a bitrate mode and custom bitrate and asks pickResolution for
 * a size cap. normalizeQuality and effectiveQuality map a tier string and settings to a quality
 * label, and putHostSettings keeps a bounded, insertion-ordered map of settings per host id.
 */
package app.remote.ui

import app.account.PlanCatalog
import app.account.SessionPlanLimits
import app.session.Availability as FpsOptionState
import app.session.MediaProfileV2
import app.session.MediaState
import app.session.NumberUtils as QualityPolicies
import app.session.SessionMediaPolicy
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

internal object MediaSettingsCodec {
    /**
     * The four setting names, matching the RemoteMediaTargetSettings fields read below.
     */
    val allowedSettingKeys = setOf(
        "bitrateMode",
        "customKbps",
        "fitScreen",
        "box720p",
    )
    val adaptiveHint = ResourceString(2131690377)
    val customHint = ResourceString(2131690369)
    val bitrateHint = ResourceString(2131690365)
    val thermalHint = ResourceString(2131690395)
    val powerSaverHint = ResourceString(2131690396)
    val planHint = ResourceString(2131690376)
    val decoderHint = ResourceString(2131690371)
    val displayHint = ResourceString(2131690363)
    val relayHint = ResourceString(2131690393)

    /** Label of the picture-fit option. A guess: the id is not given, so it shows the display hint. */
    val fitScreenRes = displayHint

    /**
     * Adaptive quality needs both the policy entry and the host's adaptive capability.
     */
    fun isPolicyEnabled(policy: SessionMediaPolicy, state: MediaState): Boolean =
        policy.adaptiveEntry && state.caps.adaptive

    fun pickResolution(
        settings: RemoteMediaTargetSettings,
        quality: String,
        z: Boolean,
        capabilities: ControllerMediaCapabilities,
    ): Box? {
        // When z is false, no size cap is sent.
        if (!z) return null
        // The 720p box applies only when the setting is on and the tier is 1080p, and it uses the
        // default size from QualityPolicies.
        val prof = if (settings.box720p && quality == "1080p") {
            Box(QualityPolicies.defaultSize.width, QualityPolicies.defaultSize.height)
        } else {
            null
        }
        val physicalWidth = capabilities.screenWidthPx
        val physicalHeight = capabilities.screenHeightPx
        // The screen cap is used only when fitScreen is on and both physical sizes are finite and
        // positive.
        val rotated = if (
            settings.fitScreen &&
            physicalWidth != null &&
            physicalHeight != null &&
            physicalWidth.isFinite() &&
            physicalHeight.isFinite() &&
            physicalWidth > 0 &&
            physicalHeight > 0
        ) {
            // The longer side becomes the width, giving a landscape box. For example, a 1170.4 by
            // 2532.6 px screen rounds half up to 2533 wide and 1170 high, and each side is then
            // clamped into widthRange.
            val max = max(physicalWidth, physicalHeight)
            val min = min(physicalWidth, physicalHeight)
            Box(
                maxWidth = floor(max + 0.5).toInt()
                    .coerceIn(QualityPolicies.widthRange.first, QualityPolicies.widthRange.last),
                maxHeight = floor(min + 0.5).toInt()
                    .coerceIn(QualityPolicies.widthRange.first, QualityPolicies.widthRange.last),
            )
        } else {
            null
        }
        // Of the candidates, the one with the smaller pixel area wins, with the area multiplied as
        // Long; with no candidates, the result is null.
        return listOfNotNull(prof, rotated).minByOrNull { it.maxWidth.toLong() * it.maxHeight }
    }

    fun normalizeQuality(
        s: String,
        settings: RemoteMediaTargetSettings,
        plan: SessionPlanLimits?,
        z: Boolean,
    ): String {
        // Unrecognized tiers fall back to 1080p, while 2k and 4k pass through.
        val normalized = VideoTiers.normalizeTier(s)
        val saver = settings.box720p
        val base = when {
            normalized == "1080p" -> if (saver) "720p" else "1080p"
            normalized == "2k" || normalized == "4k" -> normalized
            else -> "1080p"
        }
        // A 720p result stands only when z is true and otherwise reverts to 1080p; for example,
        // 1080p with box720p and z false gives 1080p. Other results are clamped by the plan when
        // one is given.
        return if (base == "720p") {
            if (z) "720p" else "1080p"
        } else if (plan != null) {
            PlanCatalog.clampQuality(base, 15, plan).first
        } else {
            base
        }
    }

    fun buildOptions(
        quality: String,
        fpsRequest: Int,
        settings: RemoteMediaTargetSettings,
        state: MediaState,
        plan: SessionPlanLimits?,
        policy: SessionMediaPolicy,
        fourKAllowed: Boolean,
        capabilities: ControllerMediaCapabilities,
        includeRelayFps: Boolean,
    ): RemoteMediaRequest {
        val caps = state.caps
        val hostFps = caps.fps.filterNotNull()
        var requestedQuality = VideoTiers.normalizeTier(quality)
        // Adaptive falls back to 1080p when it is not enabled, and 4k falls back to 2k when it is
        // not allowed.
        requestedQuality = when (requestedQuality) {
            "adaptive" -> if (isPolicyEnabled(policy, state)) "adaptive" else "1080p"
            "4k" -> if (fourKAllowed) "4k" else "2k"
            else -> requestedQuality
        }
        val clampedQuality = PlanCatalog.clampQuality(requestedQuality, 60, plan)
        // The relay fps cap counts only when includeRelayFps is set.
        val fpsLimit = if (includeRelayFps) policy.relayMaxFps else null
        val availability = QualityPolicies.buildAvailability(
            capsFps = hostFps,
            planMaxFps = plan?.maxFps,
            livityFpsCeiling = capabilities.displayHz,
            clientRefreshHz = capabilities.decoderMaxFps,
            relayMaxFps = fpsLimit,
            highFps = policy.highFps,
        )
        val displayHz = capabilities.displayHz
        val decoderFps = capabilities.decoderMaxFps
        val thermal = capabilities.thermal
        val powerSaver = capabilities.powerSaver
        val highFps = policy.highFps
        val reasons = mutableListOf<String>()
        // requestedState is the availability entry for the requested rate and is used below to
        // explain a downgrade.
        val requestedFps = QualityPolicies.fpsFloorFor(fpsRequest)
        val requestedState = availability.find { it.fps == requestedFps }
        // The last available option not above the requested rate wins
        var fps = availability
            .filter { it.state == FpsOptionState.AVAILABLE && it.fps <= requestedFps }
            .lastOrNull()
            ?.fps
            ?: 15
        // A lower rate records its reason: plan for a plan-limited entry, or the unavailable
        // reason unless that is legacy-host. For example, with 30 and 60 available, 120 marked
        // PLAN and a request that floors to 120, fps becomes 60 with the reason plan. With no
        // available option at or below the request, fps is 15.
        if (fps < requestedFps) {
            when (requestedState?.state) {
                FpsOptionState.PLAN -> reasons.add("plan")
                FpsOptionState.UNAVAILABLE -> QualityPolicies.unavailableReason(
                    fps = requestedFps,
                    capsFps = hostFps,
                    livityFpsCeiling = displayHz,
                    clientRefreshHz = decoderFps,
                    relayMaxFps = fpsLimit,
                    highFps = highFps,
                ).takeIf { it != "legacy-host" }?.let(reasons::add)
                else -> Unit
            }
        }
        // Above 60 fps, a serious or critical thermal state caps the rate at 60. Power saver then
        // finds 60 and adds no reason, so only the first cap that applies is recorded.
        if (fps > 60 && (thermal == "serious" || thermal == "critical")) {
            reasons.add("thermal")
            fps = 60
        }
        if (fps > 60 && powerSaver) {
            reasons.add("power-saver")
            fps = 60
        }
        // Reasons are reported in diagnosticKeys order, and any reason not in that list is
        // dropped.
        val downgrade = QualityPolicies.diagnosticKeys.filter { it in reasons }
        // The mode from effectiveQuality is kept when it is standard or when the host lists custom
        // among its bitrate modes; otherwise standard is used.
        val mode = QualityPolicies.normalizeBitrateMode(effectiveQuality(quality, settings))
            .takeIf { it == "standard" || "custom" in caps.bitrateModes }
            ?: "standard"
        val customBitrateBps = if (mode == "custom") {
            // Without a saved custom rate, the first policy option at or above the third standard
            // cap is taken. Failing that, the last option is used, and failing that, the start of
            // the policy's custom range.
            settings.customKbps ?: run {
                val options = QualityPolicies.customBitrateOptions(policy)
                options.firstOrNull { it >= policy.standardCapsKbps[2] }
                    ?: options.lastOrNull()
                    ?: policy.customKbps.first
            }
        } else {
            null
        }
        // The size is picked for the plan-clamped tier, not the requested one.
        val size = pickResolution(settings, clampedQuality.first, caps.rasterBox, capabilities)
        return RemoteMediaRequest(
            MediaProfileV2(
                quality = clampedQuality.first,
                maxFps = fps,
                bitrateMode = mode,
                maxBitrateKbps = customBitrateBps,
                maxWidth = size?.maxWidth,
                maxHeight = size?.maxHeight,
            ),
            ArrayList(availability),
            ArrayList(downgrade),
        )
    }

    /**
     * Adaptive wins over everything. Otherwise a custom bitrate mode yields custom regardless of
     * tier, so 4k with custom gives custom.
     */
    fun effectiveQuality(s: String, settings: RemoteMediaTargetSettings): String =
        when (val normalized = VideoTiers.normalizeTier(s)) {
            "adaptive" -> "adaptive"
            else -> when {
                settings.bitrateMode == "custom" -> "custom"
                normalized == "1080p" && settings.box720p -> "720p"
                normalized == "2k" || normalized == "4k" -> normalized
                else -> "1080p"
            }
        }

    fun putHostSettings(
        current: Map<String, RemoteMediaTargetSettings>,
        host: String,
        settings: RemoteMediaTargetSettings,
    ): LinkedHashMap<String, RemoteMediaTargetSettings> {
        // Ids outside the pattern throw IllegalArgumentException with the message
        // media-settings-target.
        require(deviceIdPattern.matches(host)) { "media-settings-target" }
        // Works on a copy, so the caller's map is not changed here.
        val next = LinkedHashMap(current)
        // Removing the host first moves a rewritten host to the end of the insertion order. The
        // loop below then evicts the hosts written longest ago once more than 64 are held.
        next.remove(host)
        next[host] = settings
        while (next.size > 64) {
            val oldest = next.keys.first()
            next.remove(oldest)
        }
        return next
    }

    /**
     * Matches device_ followed by 8 to 80 letters, digits, underscores or hyphens.
     */
    private val deviceIdPattern = Regex("^device_[A-Za-z0-9_-]{8,80}$")
}

/** A size cap for the requested video; both sides in pixels. */
data class Box(val maxWidth: Int, val maxHeight: Int)
