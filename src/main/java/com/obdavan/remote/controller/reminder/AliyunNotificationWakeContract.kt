/*
 * Pulls a reminder envelope id out of an Aliyun push, from either a notification's extra map or a
 * pass-through message body. It returns null on any limit, type or pattern mismatch. Each check is
 * a require inside runCatching, so a failure becomes null rather than an exception.
 */
package com.obdavan.remote.controller.reminder

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object AliyunNotificationWakeContract {
  private const val MAX_ENTRY_COUNT = 64
  private const val MAX_TOTAL_BYTES = 16 * 1024
  private val ENVELOPE_ID = Regex("^envelope_[A-Za-z0-9_-]{8,120}$")

  fun envelopeId(data: Map<String, String>?): String? = runCatching {
    require(data != null)
    require(data.size <= MAX_ENTRY_COUNT)
    // Counts encoded bytes of keys and values together. For example, 64 entries of 300 bytes each
    // give 19200, which exceeds 16384 and yields null.
    require(
      data.entries.sumOf { (key, value) ->
        key.toByteArray().size + value.toByteArray().size
      } <= MAX_TOTAL_BYTES,
    )
    require(data["type"] == "reminder-available")
    // A missing or badly shaped id also gives null, even when the type matches.
    data["envelopeId"]?.takeIf {
      ENVELOPE_ID.matches(it)
    }
  }.getOrNull()

  // Accepts only a JSON object whose keys are exactly "type" and "envelopeId".
  fun messageEnvelopeId(body: String?): String? = runCatching {
    // A null body counts as zero bytes and passes this check. The elvis on the next line then
    // returns null.
    require((body?.toByteArray()?.size ?: 0) <= 2048)
    val value = Json.parseToJsonElement(body ?: return@runCatching null)
    if (value !is JsonObject) return@runCatching null
    // Key-set equality rejects extra fields, such as a third key, as well as missing ones.
    require(value.keys == setOf("type", "envelopeId"))
    val type = (value["type"] as? JsonPrimitive)?.content
    val envelopeId = (value["envelopeId"] as? JsonPrimitive)?.content
    require(type == "reminder-available")
    envelopeId?.takeIf(ENVELOPE_ID::matches)
  }.getOrNull()
}
