/*
 * Immutable snapshot of preview state: enabled flag, route, relay bytes used against budget, and
 * stream count.
 */
package app.session

data class PreviewStatus(
  val enabled: Boolean,
  val route: String,
  val relayUsedBytes: Long,
  val relayBudgetBytes: Long,
  val streams: Int
)
