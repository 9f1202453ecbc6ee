/*
 * Pulls a reminder envelope id out of three push payload shapes and returns null when the type,
 * keys, size or id format do not match. Each public method runs its checks inside runCatching, so
 * a failed require or a JSON parse error ends as null instead of an exception. Aliyun notices read
 * the fields from a JSON ext string and, without ext, defer to AliyunNotificationWakeContract.
 */
package com.obdavan.remote.controller.reminder

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object ReminderWakeContract {
    private const val TYPE = "reminder-available"
    private const val MAX_ENTRY_COUNT = 64
    private const val MAX_TOTAL_BYTES = 16 * 1024
    private const val MAX_EXT_BYTES = 2 * 1024
    private val json = Json {
        ignoreUnknownKeys = false
        explicitNulls = true
    }

    fun fcmEnvelopeId(data: Map<String, String>?): String? = runCatching {
        // The key set must be exactly type and envelopeId, so a map with any extra key yields
        // null.
        require(data != null && data.keys == setOf("type", "envelopeId") && data["type"] == TYPE)
        data["envelopeId"]?.takeIf(ENVELOPE_ID::matches)
    }.getOrNull()

    fun fcmTapEnvelopeId(data: Map<String, String>?): String? = runCatching {
        require(data != null && bounded(data))
        // Tap extras may carry other keys, so only total size is bounded and a non-blank
        // google.message_id is required.
        require(!data["google.message_id"].isNullOrBlank() && data["type"] == TYPE)
        data["envelopeId"]?.takeIf(ENVELOPE_ID::matches)
    }.getOrNull()

    fun aliyunNoticeEnvelopeId(params: Map<String, String>?): String? = runCatching {
        require(params != null && bounded(params))
        val ext = params["ext"]
        if (ext == null) return@runCatching AliyunNotificationWakeContract.envelopeId(params)
        // Checked before parsing, so an ext over 2048 UTF-8 bytes fails the require and yields
        // null.
        require(ext.toByteArray().size <= MAX_EXT_BYTES)
        val payload = json.parseToJsonElement(ext) as? JsonObject ?: return@runCatching null
        val type = (payload["type"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
        val envelopeId = (payload["envelopeId"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
        // Both fields must be JSON strings, so a numeric envelopeId is dropped and yields null.
        envelopeId.takeIf { type == TYPE && envelopeId != null && ENVELOPE_ID.matches(envelopeId) }
    }.getOrNull()

    // Rejects payloads with too many entries or too many UTF-8 bytes in keys and values combined.
    private fun bounded(data: Map<String, String>): Boolean = data.size <= MAX_ENTRY_COUNT &&
        data.entries.sumOf { (key, value) -> key.toByteArray().size + (value?.toByteArray()?.size ?: 0) } <= MAX_TOTAL_BYTES
}
