/*
 * Turns the session's reported media state, the plan limits and the user's picture settings into
 * the option lists and selections for frame rate, quality preset, custom resolution and custom
 * bitrate. defaultOptions covers the period before any state arrives, with empty lists and 1080p
 * selected in standard mode. buildOptions first gets a snapshot from SessionMediaSelector, and
 * that snapshot's profile and fps choices drive every later step. Each quality row is costed
 * through NumberUtils to show its bitrate. The requested quality and fps are pulled back to what
 * is allowed, and the resolution and bitrate lists are filled only in custom mode.
 */
package app.remote.ui

import app.account.PlanCatalog
import app.account.SessionPlanLimits
import app.session.FpsAvailability
import app.session.MediaState
import app.session.NumberUtils
import app.session.SessionMediaPolicy
import kotlin.math.max

/**
 * Holds no state: each call builds a whole RemoteMediaChoices from its arguments alone.
 */
internal object StreamOptionsFactory {

    /** Options shown before the session has reported its media state. */
    fun defaultOptions(maxHwFps: Double?): RemoteMediaChoices {
        // The hardware note needs a known decoder ceiling above 60 fps; a null ceiling leaves it
        // off.
        val fpsUpsell = if (maxHwFps != null && NumberUtils.fpsFloor(maxHwFps) > 60) {
            SessionMediaSelector.highFpsHardwareNote
        } else {
            null
        }
        // Arguments line up by position with the result of buildOptions: no fps options, selected
        // fps 0, no quality options, 1080p selected in standard mode, and no resolution or bitrate
        // lists.
        return RemoteMediaChoices(
            false,
            emptyList(),
            0,
            null,
            fpsUpsell,
            emptyList(),
            "1080p",
            "standard",
            emptyList(),
            null,
            emptyList(),
            null,
            null,
            null,
        )
    }

    /** Builds the fps, quality, resolution and bitrate options for the current session state. */
    @Suppress("LongParameterList")
    fun buildOptions(
        quality: String,
        fps: Int,
        picture: PictureSettings,
        caps: MediaState,
        tier: SessionPlanLimits?,
        policy: SessionMediaPolicy,
        thermalEnabled: Boolean,
        maxHwFps: DecoderLimits,
        planCapsReady: Boolean,
        isCustomMode: Boolean,
        debugExpertMode: Boolean,
    ): RemoteMediaChoices {
        val capabilities = caps.capabilities
        // 720p support decides whether the 720p rows appear, whether downscale turns a 1080p
        // selection into 720p, and whether compactMode is reported.
        val supports720p = capabilities.supports720p
        // Every later step reads from this snapshot: its profile supplies mode, fps and custom
        // bitrate, and its choices list each fps with its availability.
        val derived = SessionMediaSelector.snapshot(
            quality,
            fps,
            picture,
            caps,
            tier,
            policy,
            thermalEnabled,
            maxHwFps,
            isCustomMode,
        )
        val profile = derived.profile
        val profileMode = profile.mode
        // Decides both whether the adaptive row is offered and whether a saved adaptive selection
        // is kept.
        val adaptiveAllowed = SessionMediaSelector.adaptiveAllowed(policy, caps)

        // One option per fps in the snapshot; only AVAILABLE rates are enabled.
        val fpsValues = derived.choices.map { ch ->
            val fpsVal = ch.fps
            val state = ch.state
            val avail = state == FpsAvailability.AVAILABLE
            // A note appears only above 60 fps. A plan-locked rate shows the upgrade note on the
            // free tier, an unavailable rate shows none, and any other rate shows the high-fps
            // note once plan caps are ready. Example: 120 fps in state PLAN on tier "free" gets
            // planUpgradeNote, while 60 fps never gets a note.
            val accessText = when {
                fpsVal <= 60 -> null
                state == FpsAvailability.PLAN ->
                    if (tier?.tier == "free") SessionMediaSelector.planUpgradeNote else null
                state == FpsAvailability.UNAVAILABLE -> null
                planCapsReady -> SessionMediaSelector.highFpsNote
                else -> null
            }
            RemoteMediaOption(
                value = fpsVal,
                label = ResourceString(2131689904, listOf(fpsVal)),
                enabled = avail,
                accessText = accessText,
            )
        }

        // Custom mode is read from the snapshot's profile, not from isCustomMode. It gates the
        // resolution and bitrate lists and the custom selections.
        val customProfile = profileMode == "custom"
        // Used both to cost each quality row and as the selected resolution in custom mode.
        val customResolution = SessionMediaSelector.customResolution(quality, picture, tier, supports720p)
        val profileFps = profile.fps

        // Each preset row gets a bitrate note, except adaptive, which is left without one.
        val qualityValues = buildQualityChoices(tier, adaptiveAllowed, supports720p).map { choice ->
            val bitrateNote = if (choice.value == "adaptive") {
                null
            } else {
                val choiceValue = choice.value as String
                // resolveQuality gives the preset's resolution and its own downscale flag,
                // combined with the custom resolution.
                val resolved = NumberUtils.resolveQuality(choiceValue, customResolution)
                // Without 4K support the 4K rung streams at 2K.
                val resolution = if (resolved.resolution == "4k" && !thermalEnabled) "2k" else resolved.resolution
                // The row's downscale flag replaces the user's, so each row is costed at the size
                // it would stream at.
                val dims = SessionMediaSelector.resolveDimensions(
                    picture.copy(downscale = resolved.downscale),
                    resolution,
                    supports720p,
                    maxHwFps,
                )
                // When dims is null, width and height pass as null. The bitrate mode comes from
                // the row value, and the rest comes from the profile and the plan.
                val kbps = NumberUtils.effectiveBitrateKbps(
                    resolution,
                    dims?.width,
                    dims?.height,
                    NumberUtils.normalizeBitrateMode(choiceValue),
                    profile.customBitrateKbps,
                    profileFps,
                    isCustomMode,
                    tier?.maxMbps,
                    policy,
                )
                ResourceString(2131690375, listOf(NumberUtils.formatRatio(kbps)))
            }
            RemoteMediaOption(
                value = choice.value,
                label = choice.label,
                enabled = choice.enabled,
                accessText = bitrateNote,
            )
        }

        // The custom row is added only when the session lists custom among its qualities. Its note
        // shows the custom bitrate only while the profile is in custom mode.
        val customOptions = if (capabilities.qualities.contains("custom")) {
            val customNote = profile.customBitrateKbps
                ?.takeIf { customProfile }
                ?.let { ResourceString(2131690375, listOf(NumberUtils.formatRatio(it))) }
            listOf(
                RemoteMediaOption(
                    value = "custom",
                    label = SessionMediaSelector.customLabel,
                    enabled = true,
                    accessText = customNote,
                ),
            )
        } else {
            emptyList()
        }

        // Custom mode selects custom directly; otherwise the requested quality is normalised and
        // pulled back. Example: 1080p with downscale on and 720p supported becomes 720p, and
        // adaptive without permission becomes 1080p. Any result other than 720p is then clamped to
        // the plan.
        var selectedQuality = "custom"
        if (!customProfile) {
            selectedQuality = QualityPresets.normalize(quality)
            if (selectedQuality == "adaptive" && !adaptiveAllowed) {
                selectedQuality = "1080p"
            } else if (selectedQuality == "1080p" && picture.downscale && supports720p) {
                selectedQuality = "720p"
            }
            if (selectedQuality != "720p" && tier != null) {
                selectedQuality = PlanCatalog.clampQuality(selectedQuality, 15, tier).first
            }
        }

        // Resolution rows exist only in custom mode. 720p is dropped without 720p support, and
        // with a plan each rung other than 720p is enabled only if the plan allows it.
        val resolutionValues = if (!customProfile) {
            emptyList()
        } else {
            NumberUtils.qualityTiers
                .filter { !(it == "720p" && !supports720p) }
                .map { value ->
                    val label = when (value) {
                        "2k" -> "2K"
                        "4k" -> "4K"
                        else -> value
                    }
                    val enabled = if (tier != null && value != "720p") {
                        PlanCatalog.allowsResolution(tier, value)
                    } else {
                        true
                    }
                    RemoteMediaOption(
                        value = value,
                        label = LiteralText(label),
                        enabled = enabled,
                        accessText = null,
                    )
                }
        }

        // Custom mode lists the policy's bitrate steps, or only the policy default when there are
        // none; every row is enabled.
        val bitrateValues = if (customProfile) {
            val steps = NumberUtils.customBitrateOptions(policy)
            (if (steps.isEmpty()) listOf(policy.bitrate.defaultKbps) else steps).map { kbps ->
                RemoteMediaOption(
                    value = kbps,
                    label = ResourceString(2131690375, listOf(NumberUtils.formatRatio(kbps))),
                    enabled = true,
                    accessText = null,
                )
            }
        } else {
            emptyList()
        }

        // True once plan caps are ready and some fps above 60 is enabled; it switches on the
        // high-fps warning.
        val mediaBlocked = planCapsReady && fpsValues.any { (it.value as Number).toInt() > 60 && it.enabled }

        // Keep the requested fps only while it is still available, else fall back to the profile's.
        var selectedFps = profile.fps
        // Example: a requested 90 fps listed as PLAN keeps the profile's fps, while 90 listed as
        // AVAILABLE is selected.
        for (ch in derived.choices) {
            if (ch.fps == fps && ch.state == FpsAvailability.AVAILABLE) {
                selectedFps = fps
                break
            }
        }

        val dataUsageNote = if (debugExpertMode) {
            // Costed from the profile itself. Example: 8000 kbps gives (480000 + 4000) / 8000 =
            // 60, and a negative result counts as 0.
            val kbps = NumberUtils.effectiveBitrateKbps(
                profile.resolution,
                profile.width,
                profile.height,
                profileMode,
                profile.customBitrateKbps,
                profile.fps,
                isCustomMode,
                tier?.maxMbps,
                policy,
            )
            // Megabytes per minute, rounded to the nearest whole number.
            ResourceString(2131690394, listOf(((max(0, kbps).toLong() * 60 + 4000) / 8000).toInt()))
        } else {
            null
        }

        // compactMode is reported only with 720p support, and the custom resolution only in custom
        // mode.
        return RemoteMediaChoices(
            true,
            fpsValues,
            selectedFps,
            profileFps,
            if (mediaBlocked) SessionMediaSelector.highFpsWarning else null,
            qualityValues + customOptions,
            selectedQuality,
            profileMode,
            resolutionValues,
            if (customProfile) customResolution else null,
            bitrateValues,
            profile.customBitrateKbps,
            if (supports720p) picture.compactMode else null,
            dataUsageNote,
        )
    }
}
