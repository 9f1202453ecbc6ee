/*
 * Holds one complete set of session tunables, and the built-in defaults that TunablesParser falls
 * back to. The companion defines the telemetry token shape, the quality level names, the scalar
 * specs and the per-level bitrate rows. defaultAdaptive and DEFAULT are assembled from these. The
 * parser clamps and rounds incoming scalars against the specs, and it substitutes these rows or
 * defaults whenever a field is missing, invalid or out of order.
 */
package app.session

data class SessionTunables(
    val revision: Int,
    val adaptive: SessionAdaptiveTunables,
    val telemetry: SessionTelemetryTunables,
    val media: SessionMediaPolicy,
    val lanCeiling: SessionLanCeiling?,
    val perf: PerfConfig,
) {
    companion object {
        /**
         * A token must be the literal sq1 followed by dot-separated segments: 22 URL-safe
         * characters, 10 digits, a single c or h, and 43 URL-safe characters.
         */
        val tokenPattern = Regex("^sq1\\.[A-Za-z0-9_-]{22}\\.\\d{10}\\.[ch]\\.[A-Za-z0-9_-]{43}$")
        /**
         * The parser builds its level map from this list and looks each name up in levelBitrates
         * with getValue, so every name listed here needs an entry there.
         */
        val levelNames = listOf("1080p", "2k", "4k")
        /**
         * Each scalar the parser reads is clamped into its spec's min..max range, and rounded
         * half-up when rounded is set; when the value is missing or not numeric, the parser uses
         * the spec's default.
         */
        val tunableSpecs = linkedMapOf(
            "settleMs" to TunableSpec(0.0, 60000.0, true, 6000.0),
            "evaluateIntervalMs" to TunableSpec(0.0, 60000.0, true, 0.0),
            "downFraction" to TunableSpec(0.05, 0.95, false, 0.4),
            "severeFraction" to TunableSpec(0.05, 0.9, false, 0.2),
            "upFraction" to TunableSpec(0.1, 1.5, false, 0.85),
            "lossCongested" to TunableSpec(0.01, 1.0, false, 0.1),
            "lossSevere" to TunableSpec(0.01, 1.0, false, 0.2),
            "lossClean" to TunableSpec(0.0, 0.5, false, 0.02),
            "rttCongestedMs" to TunableSpec(50.0, 5000.0, true, 400.0),
            "rttCongestedFactor" to TunableSpec(1.0, 10.0, false, 2.0),
            "rttCleanMs" to TunableSpec(20.0, 5000.0, true, 250.0),
            "rttCleanMarginMs" to TunableSpec(0.0, 1000.0, true, 50.0),
            "congestedSamples" to TunableSpec(1.0, 10.0, true, 2.0),
            "upHoldMs" to TunableSpec(0.0, 600000.0, true, 20000.0),
            "probeWindowMs" to TunableSpec(0.0, 600000.0, true, 30000.0),
            "backoffStartMs" to TunableSpec(0.0, 3600000.0, true, 40000.0),
            "backoffMaxMs" to TunableSpec(0.0, 3600000.0, true, 320000.0),
            "backoffResetMs" to TunableSpec(0.0, 3600000.0, true, 60000.0),
        )
        /**
         * Each level holds two rows of four kbps values. The parser builds rows with fps30 first
         * and fps60 second, and it uses these lists as per-index fallbacks. All of these values
         * already lie inside the parser's 500..200,000 clamp.
         */
        val levelBitrates = mapOf(
            "1080p" to SessionTunableLevelRows(
                listOf(3500, 5500, 5500, 5500),
                listOf(
                    5500,
                    7500,
                    7500,
                    7500
                )
            ),
            "2k" to SessionTunableLevelRows(
                listOf(8000, 10000, 12000, 12000),
                listOf(
                    10000,
                    14000,
                    16000,
                    16000
                )
            ),
            "4k" to SessionTunableLevelRows(
                listOf(10000, 20000, 30000, 40000),
                listOf(
                    20000,
                    30000,
                    40000,
                    50000
                )
            ),
        )
        /**
         * The scalar map has exactly the keys of tunableSpecs, which keeps the parser's getValue
         * lookups from failing.
         */
        val defaultAdaptive = SessionAdaptiveTunables(
            tunableSpecs.mapValues { (_, spec) -> spec.default },
            levelBitrates
        )
        /**
         * The defaults use revision 0, default telemetry, the default quality policy, no LAN
         * ceiling and the default perf config.
         */
        val DEFAULT = SessionTunables(
            0,
            defaultAdaptive,
            SessionTelemetryTunables(),
            NumberUtils.defaultPolicy,
            null,
            FeedbackConfig.DEFAULT_CONFIG
        )
    }
}
