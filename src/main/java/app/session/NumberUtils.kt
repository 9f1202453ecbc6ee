package app.session

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.abs
import kotlin.math.floor

/**
 * Session media logic: quality tiers, fps availability, bitrate math and
 * parsing of media snapshots and quality policies.
 *
 * Everything here is a pure function of its inputs — no session state,
 * no side effects.
 */
internal object NumberUtils {

    // ── Value sets ──
    val fpsValues = listOf(15, 30, 60, 90, 120, 144)
    val bitrateModes = listOf("saver", "standard", "high", "custom")
    val qualityTiers = listOf("720p", "1080p", "2k", "4k")

    // Known diagnostic row keys, in display order.
    val diagnosticKeys = listOf(
        "plan", "relay", "host-display", "host-encoder", "codec", "congestion",
        "controller-display", "controller-decoder", "thermal", "power-saver",
    )
    val allDiagnosticKeys = diagnosticKeys + listOf("host-performance", "controller-performance")

    val standardQualities = listOf("adaptive", "1080p", "2k", "4k")

    // Ranges that parsed values are checked against or clamped into.
    val widthRange = 320..8192
    val mbpsOptions = listOf(2, 4, 6, 8, 12, 16, 20, 30, 50)
    val bitrateRange = 500..200_000
    val scaleRange = 25..400
    val kbpsRange = 500..200_000
    val startMsRange = 10_000..3_600_000
    val maxMsRange = 60_000..7_200_000
    val marginRange = 100..300

    // Policy used when none is given, and the fallback for any field that does not parse.
    val defaultPolicy = SessionMediaPolicy(
        highFps = true,
        relayMaxFps = 60,
        adaptiveEntry = true,
        ultrawide2k = true,
        saverCapsKbps = listOf(800, 1500, 2500, 4000),
        standardCapsKbps = listOf(3000, 5000, 8000, 12000),
        fpsScale = mapOf(15 to 60, 30 to 80, 60 to 100, 90 to 125, 120 to 140, 144 to 150),
        customKbps = Pair(1000, 50000),
        adaptiveMemory = AdaptiveMemoryConfig(120_000, 1_800_000, 110),
    )

    // ── Wire-format parsing ──

    val policyKeys = setOf("quality", "maxFps", "bitrateMode", "maxBitrateKbps", "maxWidth", "maxHeight")
    val heightOptions = listOf(1080, 1440, 2160)
    val heightLabels = mapOf(1080 to "1080p", 1440 to "2K", 2160 to "4K")

    val defaultSize = Size2(1280, 720)

    val tierNames = listOf("720p", "1080p", "2k", "4k")
    /**
     * Wire JSON → domain [MediaState]. Strict on shape: any malformed field
     * returns null rather than silently falling back to defaults.
     */
    fun parseSnapshot(body: JsonElement?): MediaState? {
        val obj = body as? JsonObject ?: return null
        // The revision must be a non-negative integer that fits an Int.
        val revision = parseLongInRange(obj["revision"], 0L, Int.MAX_VALUE.toLong()) ?: return null
        val applied = obj["applied"] as? JsonObject ?: return null
        val capsRaw = obj["caps"] as? JsonObject ?: return null
        val limitsRaw = obj["limits"] as? JsonArray ?: return null
        // An explicit JSON null means no request; any other non-object rejects the snapshot.
        val requestedJ = obj["requested"]
        // A missing "requested" key reads as Kotlin null, not JsonNull, so it fails the object
        // cast and rejects the whole snapshot. The key must be present, even if only as null.
        val requested = if (requestedJ is JsonNull) {
            null
        } else {
            val r = requestedJ as? JsonObject ?: return null
            // Any 1–16 character string is accepted, not only known tier names.
            val q = parseString(r["quality"])?.takeIf { it.length in 1..16 } ?: return null
            val fps = parseLongInRange(r["maxFps"], 0L, 1000L)?.toInt()?.takeIf { isValidFps(it) } ?: return null
            val w = parseLongInRange(r["maxWidth"], widthRange.first.toLong(), widthRange.last.toLong())?.toInt()
            val h = parseLongInRange(r["maxHeight"], widthRange.first.toLong(), widthRange.last.toLong())?.toInt()
            // Width and height are kept only as a pair. If either fails to parse, both are
            // dropped.
            val bothSet = w != null && h != null
            val bitrateMode = parseString(r["bitrateMode"])?.takeIf { it in bitrateModes }
            // Unlike quality and fps, an invalid bitrate mode or cap becomes null instead of
            // rejecting the snapshot.
            val maxBitrateKbps = parseLongInRange(r["maxBitrateKbps"], 500L, 1_000_000L)?.toInt()
            MediaStateRequest(
                quality = q,
                maxFps = fps,
                maxWidth = if (bothSet) w else null,
                maxHeight = if (bothSet) h else null,
                bitrateMode = bitrateMode,
                maxBitrateKbps = maxBitrateKbps,
            )
        }
        // JSON null yields IntValue(null), which passes this cast. Only a missing or out-of-range
        // value rejects the snapshot.
        val width = parseIntRange(applied["width"], 2L, 16384L) as? IntValue ?: return null
        val height = parseIntRange(applied["height"], 2L, 16384L) as? IntValue ?: return null
        val appliedMaxFps = parseIntRange(applied["maxFps"], 1L, 240L) as? IntValue ?: return null
        // encoderFps may be 0.
        val encoderFps = parseIntRange(applied["encoderFps"], 0L, 240L) as? IntValue ?: return null
        val bitrateCap = parseIntRange(applied["bitrateCapKbps"], 1L, 1_000_000L) as? IntValue ?: return null
        // JSON null means no codec. Any value other than "h264" or "h265" rejects the snapshot.
        val codec = when (val c = applied["codec"]) {
            is JsonNull -> null
            else -> {
                val codecStr = parseString(c) ?: return null
                if (codecStr != "h264" && codecStr != "h265") return null
                codecStr
            }
        }
        val displayHz = parseIntRange(capsRaw["displayHz"], 1L, 1000L) as? IntValue ?: return null
        val fpsRaw = capsRaw["fps"] as? JsonArray ?: return null
        val btm = capsRaw["bitrateModes"] as? JsonArray ?: return null
        val rasterBox = parseBoolean(capsRaw["rasterBox"]) ?: return null
        val adaptive = parseBoolean(capsRaw["adaptive"]) ?: return null
        // Keep only known fps values, in [fpsValues] order.
        val wireFps = fpsRaw.mapNotNull { parseLongInRange(it, 0L, 1000L)?.toInt() }
        // Order follows fpsValues, duplicates collapse, and unknown rates such as 75 are dropped.
        val fpsCaps = fpsValues.filter { it in wireFps }
        // A host must offer 15, 30 and 60, or the snapshot is rejected.
        if (!fpsCaps.containsAll(listOf(15, 30, 60))) return null
        val limits = limitsRaw.mapNotNull { parseString(it) }
        val wireModes = btm.mapNotNull { parseString(it) }
        val applied2 = MediaStateApplied(
            width = width.value,
            height = height.value,
            appliedMaxFps = appliedMaxFps.value,
            encoderFps = encoderFps.value,
            bitrateCapKbps = bitrateCap.value,
            codec = codec,
        )
        // Filter unknown diagnostic keys out of the wire list, keeping canonical order.
        val diagnostics = allDiagnosticKeys.filter { it in limits }
        val caps = MediaStateCaps(
            displayHz = displayHz.value,
            fps = fpsCaps,
            bitrateModes = bitrateModes.filter { it in wireModes },
            rasterBox = rasterBox,
            adaptive = adaptive,
            pasteAuto = parseBoolean(capsRaw["pasteAuto"]) == true,
            feedback = parseBoolean(capsRaw["feedback"]) == true,
            displays = parseBoolean(capsRaw["displays"]) == true,
        )
        // An invalid ceiling drops only the ceiling via return@let; the snapshot itself is still
        // returned.
        val ceiling = (obj["ceiling"] as? JsonObject)?.let { o ->
            val maxVideoHeight = parseHeight(o["maxVideoHeight"]) ?: return@let null
            val maxFps = parseFps(o["maxFps"]) ?: return@let null
            val lan = parseBoolean(o["lan"]) ?: return@let null
            val lanMaxVideoHeight = parseHeight(o["lanMaxVideoHeight"]) ?: return@let null
            val lanMaxFps = parseFps(o["lanMaxFps"]) ?: return@let null
            // The LAN ceiling may never be below the active one.
            if (lanMaxVideoHeight < maxVideoHeight || lanMaxFps < maxFps) return@let null
            // On LAN the active ceiling must equal the LAN ceiling.
            if (lan && (maxVideoHeight != lanMaxVideoHeight || maxFps != lanMaxFps)) return@let null
            MediaStateCeiling(lan, maxVideoHeight, maxFps, lanMaxVideoHeight, lanMaxFps)
        }
        // A missing or non-boolean value counts as false.
        val magicButtons = parseBoolean(capsRaw["magicButtons"]) == true
        return MediaState(revision, requested, applied2, diagnostics, caps, ceiling, magicButtons)
    }

    fun isValidFps(v: Int?): Boolean = v != null && v in fpsValues

    fun parseFps(el: JsonElement?): Int? {
        val n = parseLongInRange(el, 0L, 100_000L)?.toInt() ?: return null
        return if (isValidFps(n)) n else null
    }

    fun parseHeight(el: JsonElement?): Int? {
        val n = parseLongInRange(el, 0L, 100_000L)?.toInt() ?: return null
        return n.takeIf { it in heightOptions }
    }

    /**
     * Strict boolean parser — only the unquoted literals true/false.
     */
    fun parseBoolean(el: JsonElement?): Boolean? {
        val p = el as? JsonPrimitive ?: return null
        // A quoted "true" is a string and is rejected.
        if (p is JsonNull || p.isString) return null
        val s = p.content
        return when (s) {
            "true" -> true
            "false" -> false
            else -> null
        }
    }

    fun parseString(el: JsonElement?): String? {
        val p = el as? JsonPrimitive ?: return null
        if (p is JsonNull || !p.isString) return null
        return p.content
    }

    /**
     * Strict integer parser: the value must be integral, within the range a
     * double represents exactly, and within [min]..[max]; null otherwise.
     */
    fun parseLongInRange(el: JsonElement?, min: Long, max: Long): Long? {
        val n = parseFiniteDouble(el) ?: return null
        if (n != floor(n)) return null
        // 9_007_199_254_740_991 is 2^53 − 1, the largest integer a double holds exactly. Beyond
        // it, neighbouring integers collapse, so the Long conversion would not be faithful.
        if (abs(n) > 9_007_199_254_740_991.0) return null
        val l = n.toLong()
        return if (l in min..max) l else null
    }

    fun parseFiniteDouble(el: JsonElement?): Double? {
        val p = el as? JsonPrimitive ?: return null
        if (p is JsonNull || p.isString) return null
        // The content of a JSON number such as 1e3 parses to 1000.0 and is accepted as the integer
        // 1000. A fraction like 30.5 is rejected on the next check.
        val n = p.content.toDoubleOrNull() ?: return null
        return if (n.isFinite()) n else null
    }

    /**
     * JSON null yields an [IntValue] holding null; a missing or out-of-range
     * value yields [Unset].
     */
    fun parseIntRange(el: JsonElement?, min: Long, max: Long): Parsed {
        if (el is JsonNull) return IntValue(null)
        val n = parseLongInRange(el, min, max) ?: return Unset
        return IntValue(n.toInt())
    }

    // ── Pure computations ──

    /**
     * Normalise a bitrate mode choice: "custom" stays, anything else becomes "standard".
     */
    fun normalizeBitrateMode(choice: String): String = if (choice == "custom") "custom" else "standard"

    /** Which fps values the host allows (subset of [fpsValues], preserving its order). */
    fun availableFps(caps: MediaStateCaps): List<Int> = fpsValues.filter { it in caps.fps }

    /** Custom bitrate options in kbps that fall within the policy's custom range. */
    fun customBitrateOptions(policy: SessionMediaPolicy): List<Int> {
        val range = policy.customKbps
        // Options are in kbps. A range of 5000..20000 keeps 6000, 8000, 12000, 16000 and 20000.
        return mbpsOptions.map { it * 1000 }.filter { it >= range.first && it <= range.second }
    }

    /**
     * When the ceiling drops from LAN to a lower non-LAN ceiling and the requested
     * quality or fps no longer fits, the quality label and fps to fall back to;
     * null otherwise.
     */
    fun computeDownscale(
        prevCeiling: MediaStateCeiling?,
        nextCeiling: MediaStateCeiling?,
        requestedQuality: String,
        requestedMaxFps: Int,
    ): Downscale? {
        if (prevCeiling == null || nextCeiling == null) return null
        val nextHeight = nextCeiling.maxVideoHeight
        val nextFps = nextCeiling.maxFps
        // Only a LAN → non-LAN transition can downscale.
        if (!prevCeiling.lan || nextCeiling.lan) return null
        if (nextHeight >= prevCeiling.maxVideoHeight && nextFps >= prevCeiling.maxFps) return null
        // "adaptive" never fits under a lowered ceiling and always takes the ceiling's height.
        // Unknown labels count as 1080.
        val requestedH = when (requestedQuality) {
            "4k" -> 2160
            "2k" -> 1440
            "1080p" -> 1080
            "720p" -> 720
            "adaptive" -> Int.MAX_VALUE

            else -> 1080
        }
        // Example: the ceiling goes from LAN 2160/120 to 1440/60, and the request is "4k" at 60.
        // 2160 > 1440, so the result is Downscale("2K", 60).
        if (requestedH <= nextHeight && requestedMaxFps <= nextFps) return null
        val nextH = minOf(requestedH, nextHeight)
        // heightLabels has no 720 entry. nextHeight comes from parseHeight-style values
        // (1080/1440/2160), so nextH is 720 only for a "720p" request. Any other height must be a
        // key of heightLabels or getValue throws.
        val nextLabel = if (nextH == 720) "720p" else heightLabels.getValue(nextH)
        val nextF = fpsFloorFor(minOf(requestedMaxFps, nextFps))
        return Downscale(nextLabel, nextF)
    }

    /**
     * Highest [fpsValues] rung at or below [panel]; 15 when none is.
     */
    fun fpsFloorFor(panel: Int): Int {
        // This never returns below 15. For example, 50 gives 30 and 10 gives 15.
        val le = fpsValues.lastOrNull { it.toDouble() <= panel.toDouble() }
        return le ?: 15
    }

    /**
     * Formats a value in thousandths with one decimal, dropping a zero
     * fraction (e.g. 2000 → "2", 1500 → "1.5").
     */
    fun formatRatio(ratio: Int): String {
        // Rounds to the nearest tenth, half up: 1549 gives "1.5" and 1550 gives "1.6".
        val tenths = floor((ratio / 100.0) + 0.5).toInt()
        val whole = tenths / 10
        val frac = tenths % 10
        return if (frac == 0) "$whole" else "$whole.$frac"
    }

    /**
     * Quality tier for a requested quality, lowered to what the panel size
     * supports when both panel dimensions are known.
     */
    fun resolveTier(quality: String, panelW: Int?, panelH: Int?): String {
        // Any other value, including "adaptive", starts at index 2 ("2k").
        var ceiling = when (quality) {
            "1080p" -> 1
            "2k" -> 2
            "4k" -> 3
            else -> 2
        }
        if (panelW != null && panelH != null) {
            // The shorter side decides, so a portrait 1440×2560 panel counts as 1440 and gives
            // "2k".
            val h = minOf(panelW, panelH)
            ceiling = minOf(
                ceiling,
                when {
                    h <= 720 -> 0
                    h <= 1080 -> 1
                    h <= 1440 -> 2
                    else -> 3
                },
            )
        }
        return qualityTiers[ceiling]
    }

    /**
     * Bitrate in kbps for the chosen mode: saver/standard scale the tier's cap
     * by the fps scale, custom clamps the custom value into the policy range.
     * An enabled cap lowers the result; 0 when neither applies.
     */
    fun effectiveBitrateKbps(
        quality: String,
        panelW: Int?,
        panelH: Int?,
        bitrateMode: String,
        customKbps: Int?,
        fps: Int,
        capEnabled: Boolean,
        capKbps: Int?,
        policy: SessionMediaPolicy,
    ): Int {
        val custom = customKbps?.toDouble()
        val tier = resolveTier(quality, panelW, panelH)
        val range = policy.customKbps
        val modeKbps: Int? = if (bitrateMode != "saver" && bitrateMode != "standard") {
            if (bitrateMode == "custom" && custom != null) {
                // The custom value is rounded half up, then clamped. With the default range, 60000
                // becomes 50000.
                minOf(range.second, maxOf(range.first, floor(custom + 0.5).toInt()))
            } else {
                null
            }
        } else {
            // The tier's index in qualityTiers selects the cap. parseScaleCurve guarantees four
            // entries, one per tier.
            val base = (if (bitrateMode == "saver") policy.saverCapsKbps else policy.standardCapsKbps)[qualityTiers.indexOf(tier)].toDouble()
            // fps must be a key of fpsScale, or getValue throws. parseQualityPolicy fills every
            // fpsValues rung. Example: standard, 1080p (base 5000), 30 fps (80%) gives 4000. Saver
            // 720p at 15 fps gives 480, which is raised to 500.
            maxOf(500, floor(policy.fpsScale.getValue(fps).toDouble() * base / 100.0 + 0.5).toInt())
        }
        val cap = if (capEnabled) capKbps else null
        // With both values present, the lower one wins. The flag is set only when the cap is
        // strictly lower, and only kbps is returned.
        val result = when {
            modeKbps == null && cap == null -> BitrateCap(0, false)
            modeKbps == null -> BitrateCap(cap!!, true)
            cap == null -> BitrateCap(modeKbps, false)
            else -> BitrateCap(minOf(modeKbps, cap), cap < modeKbps)
        }
        return result.capKbps
    }

    /**
     * Map a quality choice to what is actually requested. "custom" uses
     * [customResolution]; "720p" is requested as "1080p" with the flag set;
     * everything else passes through.
     */
    fun resolveQuality(choice: String, customResolution: String): Choice {
        val q = if (choice == "custom") customResolution else choice
        return when (q) {
            "adaptive" -> Choice("adaptive", false)
            "720p" -> Choice("1080p", true)
            else -> Choice(q, false)
        }
    }

    /**
     * Four finite numbers, each rounded into [bitrateRange] and raised to be
     * non-decreasing; [fallback] for anything else.
     */
    fun parseScaleCurve(el: JsonElement?, fallback: List<Int>): List<Int> {
        val arr = el as? JsonArray ?: return fallback
        if (arr.size != 4) return fallback
        // The return inside the inline map leaves the function. One non-numeric element rejects
        // the whole curve.
        val nums = arr.map { parseFiniteDouble(it) ?: return fallback }
        val clamped = nums.map { roundClamp(it, bitrateRange) }.toMutableList()
        // Clamping happens first, then each entry is raised to its predecessor. Example: [3000,
        // 2000, 5000, 4000] becomes [3000, 3000, 5000, 5000].
        for (i in 1..3) if (clamped[i] < clamped[i - 1]) clamped[i] = clamped[i - 1]
        return clamped
    }

    fun parseQualityPolicy(el: JsonElement?): SessionMediaPolicy {
        val obj = el as? JsonObject ?: return defaultPolicy
        val capsObj = obj["capsKbps"] as? JsonObject
        val scaleObj = obj["fpsScalePercent"] as? JsonObject
        val fpsScale = fpsValues.associate { tier ->
            val raw = parseFiniteDouble(scaleObj?.get(tier.toString()))
            // Each rung falls back on its own. Keys are the rung as text, such as "60", and values
            // are clamped into 25..400.
            tier to if (raw != null) roundClamp(raw, scaleRange) else defaultPolicy.fpsScale.getValue(tier)
        }
        val customRaw = obj["customKbps"] as? JsonArray
        val customKbps = customRaw?.let { arr ->
            val nums = arr.takeIf { it.size == 2 }?.map { parseFiniteDouble(it) }
            if (nums != null && nums.all { it != null })
                Pair(roundClamp(nums[0]!!, kbpsRange), roundClamp(nums[1]!!, kbpsRange))
            else null
        }?.takeIf { it.first <= it.second } ?: defaultPolicy.customKbps
        return SessionMediaPolicy(
            highFps = parseBoolean(obj["highFps"]) ?: defaultPolicy.highFps,
            relayMaxFps = parseLongInRange(obj["relayMaxFps"], 0L, 1000L)?.toInt()
                ?.takeIf { it == 15 || it == 30 || it == 60 } ?: defaultPolicy.relayMaxFps,
            adaptiveEntry = parseBoolean(obj["adaptiveEntry"]) ?: defaultPolicy.adaptiveEntry,
            ultrawide2k = parseBoolean(obj["ultrawide2k"]) ?: defaultPolicy.ultrawide2k,
            saverCapsKbps = parseScaleCurve(capsObj?.get("saver"), defaultPolicy.saverCapsKbps),
            standardCapsKbps = parseScaleCurve(capsObj?.get("standard"), defaultPolicy.standardCapsKbps),
            fpsScale = fpsScale,
            customKbps = customKbps,
            adaptiveMemory = run {
                val memObj = obj["adaptiveMemory"] as? JsonObject
                val startMs = parseScaled(memObj, "startMs", startMsRange, defaultPolicy.adaptiveMemory.startMs)
                val maxMs = parseScaled(memObj, "maxMs", maxMsRange, defaultPolicy.adaptiveMemory.maxMs)
                // An inverted pair falls back to both defaults.
                val ordered = startMs <= maxMs
                AdaptiveMemoryConfig(
                    if (ordered) startMs else defaultPolicy.adaptiveMemory.startMs,
                    if (ordered) maxMs else defaultPolicy.adaptiveMemory.maxMs,
                    parseScaled(memObj, "marginPercent", marginRange, defaultPolicy.adaptiveMemory.marginPercent),
                )
            },
        )
    }

    fun parseScaled(obj: JsonObject?, key: String, range: IntRange, fallback: Int): Int {
        val raw = parseFiniteDouble(obj?.get(key)) ?: return fallback
        return roundClamp(raw, range)
    }

    /**
     * LAN ceiling from a host info body; null when absent or invalid.
     */
    fun parseLanCeiling(body: JsonElement?): SessionLanCeiling? {
        val obj = body as? JsonObject
        val lan = obj?.get("lanCeiling") as? JsonObject ?: return null
        return SessionLanCeiling(
            parseHeight(lan["maxVideoHeight"]) ?: return null,
            parseFps(lan["maxFps"]) ?: return null,
        )
    }

    /**
     * The value is clamped before rounding half up. 1499.5 becomes 1500, and 100 in kbpsRange
     * becomes 500.
     */
    fun roundClamp(n: Double, range: IntRange): Int =
        floor(n.coerceIn(range.first.toDouble(), range.last.toDouble()) + 0.5).toInt()

    /**
     * Availability of every [fpsValues] rung, in the same order: UNAVAILABLE when
     * [unavailableReason] gives a reason, PLAN when above [planMaxFps], else AVAILABLE.
     */
    fun buildAvailability(
        capsFps: List<Int>?,
        planMaxFps: Int?,
        livityFpsCeiling: Double?,
        clientRefreshHz: Int?,
        relayMaxFps: Int?,
        highFps: Boolean,
    ): List<FpsOption> = fpsValues.map { fps ->
        val reason = unavailableReason(
            fps, capsFps, livityFpsCeiling, clientRefreshHz, relayMaxFps, highFps,
        )
        val availability = when {
            reason != null -> Availability.UNAVAILABLE
            // A hardware or host reason outranks the plan limit.
            planMaxFps != null && fps > planMaxFps -> Availability.PLAN
            else -> Availability.AVAILABLE
        }
        FpsOption(fps, availability)
    }

    /**
     * Why an fps above 60 is unavailable, or null when it's playable.
     * [capsFps] null means the host does not report fps caps.
     */
    fun unavailableReason(
        fps: Int,
        capsFps: List<Int>?,
        livityFpsCeiling: Double?,
        clientRefreshHz: Int?,
        relayMaxFps: Int?,
        highFps: Boolean,
    ): String? {
        // Rungs at or below 60 are never blocked here. The plan limit is applied by
        // buildAvailability.
        if (fps <= 60) return null
        if (capsFps == null) return "legacy-host"
        if (!highFps) return "plan"
        if (fps !in capsFps) return "host-display"
        // Without a reported display ceiling, or with no client refresh rate, rungs above 60 count
        // as unavailable.
        val displayCap = livityFpsCeiling?.let { fpsFloor(it) } ?: 60
        if (fps > displayCap) return "controller-display"
        if (fps > (clientRefreshHz ?: 60)) return "controller-decoder"
        if (relayMaxFps != null && fps > relayMaxFps) return "relay"
        return null
    }

    /**
     * Highest [fpsValues] rung not more than one Hz above [hz]; 15 when none
     * qualifies or [hz] is not finite.
     */
    fun fpsFloor(hz: Double): Int {
        if (hz.isInfinite() || hz.isNaN()) return 15
        // The one-Hz tolerance lets fractional panel rates reach the rung: 59.94 gives 60 and
        // 143.9 gives 144.
        return fpsValues.lastOrNull { hz >= it - 1 } ?: 15
    }
}
