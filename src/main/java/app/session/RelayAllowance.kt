/*
 * Relay byte budget, daily limit, per-second rate and reset instant; toString labels the record
 * PreviewRelayAllowance.
 */
package app.session

import java.time.Instant

data class RelayAllowance(
  val relayBudgetBytes: Long,
  val relayDailyLimitBytes: Long,
  val relayBytesPerSecond: Long,
  val resetsAt: Instant
) {
  override fun toString() =
    "PreviewRelayAllowance(relayBudgetBytes=$relayBudgetBytes, relayDailyLimitBytes=$relayDailyLimitBytes, " +
      "relayBytesPerSecond=$relayBytesPerSecond, resetsAt=$resetsAt)"
}
