package app.account

/**
 * Host capability policy.
 */
object CapabilityPolicy {
    /**
     * Capabilities accepted when filtering and validating a host's selection.
     */
    private val knownCapabilities: Set<String> = setOf(
        "visual.view", "input.control", "clipboard.read", "clipboard.write",
        "audio.microphone", "system.restart", "system.shutdown"
    )

    /**
     * High-impact host permissions that must remain opt-in.
     */
    val highImpactCapabilities: List<String> = listOf(
        "visual.view", "input.control", "clipboard.read", "clipboard.write"
    )

    /**
     * Permission-scoped host capabilities that a user can deliberately publish to the account.
     */
    val allCapabilities: Set<String> = knownCapabilities + setOf("window.close") +
        setOf(
            "transfer.upload", "transfer.download", "workspace.read", "workspace.write",
            "agent.fixedActions", "terminal.pty", "runtime.stopOwned", "handoff.generate"
        )

    /**
     * Returns the known capabilities among [capabilities], sorted.
     */
    fun filterKnownCapabilities(capabilities: Iterable<String>): List<String> =
        capabilities.filter(knownCapabilities::contains).sorted()

    /**
     * Requires a non-empty, sorted list of known host capabilities.
     */
    fun requireKnownCapabilities(errorMessage: String, capabilities: List<String>) {
        // The caller must pass the list already sorted. An empty list, wrong order or a name
        // outside knownCapabilities, such as "window.close", throws IllegalArgumentException
        // carrying errorMessage.
        require(
            capabilities.isNotEmpty() &&
                capabilities.sorted() == capabilities &&
                capabilities.all(knownCapabilities::contains)
        ) { errorMessage }
    }
}
