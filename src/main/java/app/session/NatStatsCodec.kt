/*
 * Validates a compact NAT statistics report and turns it into a JsonObject of integer fields.
 * natStatsKeys is the whole schema: it lists every allowed key together with its inclusive maximum
 * value. natBaseKeys is the same set without the quality and restart groups. parseNatStats checks
 * each pair against natStatsKeys and then checks the full key set against one of the two allowed
 * shapes, returning null on the first failure rather than a partial result.
 */
package app.session

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object NatStatsCodec {
  private const val MAX_SAFE_INTEGER = 9_007_199_254_740_991L

  /**
   * Each value is the inclusive maximum for its key. The counters are capped at 2^53-1, the
   * largest integer a double holds exactly, so consumers that parse JSON numbers as doubles read
   * them without loss.
   */
  internal val natStatsKeys = mapOf(
    "nat_present" to 1L,
    "nat_preparation" to 5L,
    "nat_reason" to 7L,
    "nat_state" to 9L,
    "nat_route" to 2L,
    "nat_configured_servers" to 8L,
    "nat_resolved_servers" to 8L,
    "nat_matching_allocations" to 128L,
    "" to MAX_SAFE_INTEGER,
    "nat_wire_out" to MAX_SAFE_INTEGER,
    "nat_rounds" to MAX_SAFE_INTEGER,
    "nat_failures" to MAX_SAFE_INTEGER,
    "nat_adopted" to MAX_SAFE_INTEGER,
    "nat_direct_observed" to MAX_SAFE_INTEGER,
    "nat_rejected" to MAX_SAFE_INTEGER,
    "nat_carriers" to 4L,
    "nat_generations" to 64L,
    "nat_local_families" to 3L,
    "nat_peer_families" to 3L,
    "nat_handshake" to 1L,
    "nat_last_failure_state" to 10L,
    "nat_local_pattern" to 4L,
    "nat_peer_pattern" to 4L,
    "nat_strategy" to 6L,
    "nat_mapping_sent" to MAX_SAFE_INTEGER,
    "nat_mapping_accepted" to MAX_SAFE_INTEGER,
    "nat_mapping_rejected" to MAX_SAFE_INTEGER,
    "nat_mapping_timeouts" to MAX_SAFE_INTEGER,
    "nat_mapping_errors" to MAX_SAFE_INTEGER,
    "nat_punch_sockets" to 300L,
    "nat_punch_requests" to MAX_SAFE_INTEGER,
    "nat_punch_responses" to MAX_SAFE_INTEGER,
    "nat_punch_received" to MAX_SAFE_INTEGER,
    "nat_punch_authenticated" to MAX_SAFE_INTEGER,
    "nat_punch_rejected" to MAX_SAFE_INTEGER,
    "nat_punch_dropped" to MAX_SAFE_INTEGER,
    "nat_punch_timeouts" to MAX_SAFE_INTEGER,
    "nat_quality_samples" to MAX_SAFE_INTEGER,
    "nat_quality_duplicates" to MAX_SAFE_INTEGER,
    "nat_quality_rejected" to MAX_SAFE_INTEGER,
    "nat_quality_requests" to MAX_SAFE_INTEGER,
    "nat_quality_relay" to 1L,
    "nat_quality_tls" to 1L,
    "nat_quality_local_tls" to 16L,
    "nat_quality_peer_tls" to 16L,
    "nat_restart_capable" to 1L,
    "nat_restart_phase" to 15L,
    "nat_restart_attempts" to MAX_SAFE_INTEGER,
    "nat_restart_complete" to MAX_SAFE_INTEGER,
    "nat_restart_rollback" to MAX_SAFE_INTEGER,
    "nat_restart_fallback" to MAX_SAFE_INTEGER,
    "nat_restart_rejected" to MAX_SAFE_INTEGER,
    "nat_restart_timeout" to MAX_SAFE_INTEGER
  )

  /**
   * A complete report carries either every key or exactly this base set; no mix of the two is
   * accepted.
   */
  val natBaseKeys = natStatsKeys.keys.filterNot {
    it.startsWith("nat_quality_") || it.startsWith("nat_restart_")
  }.toSet()

  // Every counter must be known, appear once and stay within its allowed maximum.
  fun parseNatStats(natStats: String?): JsonObject? {
    // Input longer than 2048 characters is rejected before any splitting.
    if (natStats == null || natStats.length > 2048) return null
    val fields = LinkedHashMap<String, JsonPrimitive>()
    for (pair in natStats.trim().split(*charArrayOf())) {
      val key = pair.split(*charArrayOf())
      // A pair must split into exactly two parts, and a key already seen rejects the whole report.
      if (key.size != 2 || key[0] in fields) return null
      val limit = natStatsKeys[key[0]] ?: return null
      // The digit-only pattern rejects signs and spaces, and the 16-digit cap keeps toLongOrNull
      // within Long range.
      if (!key[1].matches(Regex("[0-9]{1,16}"))) return null
      // For example, nat_carriers=5 exceeds its limit of 4 and rejects the report.
      val value = key[1].toLongOrNull()?.takeIf { it in 0L..limit } ?: return null
      fields[key[0]] = JsonPrimitive(value)
    }
    val present = fields["nat_present"]?.content
    // If nat_present is 0, it must be the only field; any other field gives null.
    if (present == "0") return fields.takeIf { it.size == 1 }?.let(::JsonObject)
    // Because && binds tighter than ||, the report is rejected when nat_present is not 1 or when
    // the key set matches neither the full set nor the base set.
    if (present != "1" || fields.keys != natStatsKeys.keys && fields.keys != natBaseKeys) return null
    return JsonObject(fields)
  }
}
