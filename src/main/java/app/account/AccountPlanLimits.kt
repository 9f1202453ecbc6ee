/*
 * Serializable per-tier limits on hosts, sessions, video, relay bitrate, terminals and
 * notifications.
 */
package app.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountPlanLimits(
  val tier: String,
  val maxHosts: Int,
  val maxConcurrentRemoteSessions: Int,
  val maxVideoHeight: Int,
  val maxFps: Int,
  val relayMaxBitrateKbps: Int?,
  val terminalsPerHost: Int,
  val taskNotifications: Boolean,
)
