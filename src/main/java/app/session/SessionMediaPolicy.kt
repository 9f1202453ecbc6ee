/*
 * Holds one session's frame-rate limits, bitrate cap lists, custom bitrate pair and
 * adaptive-memory settings as an immutable value.
 */
package app.session

data class SessionMediaPolicy(
    val highFps: Boolean,
    val relayMaxFps: Int,
    val adaptiveEntry: Boolean,
    val ultrawide2k: Boolean,
    val saverCapsKbps: List<Int>,
    val standardCapsKbps: List<Int>,
    val fpsScale: Map<Int, Int>,
    val customKbps: Pair<Int, Int>,
    val adaptiveMemory: AdaptiveMemoryConfig,
)
