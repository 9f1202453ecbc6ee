package app.session

/**
 * Kernel connect failure: the cancel reason and its typed [FailureCode].
 */
data class KernelConnectFailure(val cancelReason: String, val code: FailureCode) {
    companion object {
        /**
         * Fixed set of lowercase, hyphenated cancel reason strings.
         */
        private val KNOWN_REASONS: Set<String> =  setOf( "permit-timeout",  "setup-timeout",  "transport-timeout",  "control-timeout",  "first-frame-timeout",  "codec-fallback",  "control-protocol",  "transport",  "media",  "other",)
    }
}
