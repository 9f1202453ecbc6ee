/*
 * Outcome of a latency estimate against its budget, with the bottleneck and suggested actions.
 */
package app.account

data class RemoteLatencyDecision(
    val withinBudget: Boolean,
    val estimatedGlassToGlassMs: Double,
    val primaryBottleneck: String,
    val actions: List<String>,
)
