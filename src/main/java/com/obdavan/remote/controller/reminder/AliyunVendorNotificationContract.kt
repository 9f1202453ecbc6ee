/*
 * Reads the envelope id from an Aliyun vendor-channel notification body. The body is a JSON object
 * whose "ext" field is a string that itself holds JSON. Both layers are size-capped and strictly
 * parsed, and any failure collapses to null.
 */
package com.obdavan.remote.controller.reminder

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object AliyunVendorNotificationContract {
  private const val MAX_VENDOR_BODY_BYTES = 16 * 1024
  private const val MAX_VENDOR_EXT_BYTES = 2048
  private val json = Json(builderAction = ::configureJson)
  private val ENVELOPE_ID = Regex("^envelope_[A-Za-z0-9_-]{8,120}$")

  private fun configureJson(builder: JsonBuilder) {
    builder.isLenient = false
    // Unknown fields in either layer are skipped, so only "ext" and "envelopeId" matter.
    builder.ignoreUnknownKeys = true
  }

  fun envelopeId(body: String?): String? = runCatching {
    require(body != null)
    require(body.toByteArray().size <= MAX_VENDOR_BODY_BYTES)
    // If "ext" is absent or JSON null, the result is null without an error.
    val ext = json.parseToJsonElement(body)
      .jsonObject["ext"]
      ?.jsonPrimitive
      ?.contentOrNull
      ?: return@runCatching null
    // The inner string is measured before its second parse.
    require(ext.toByteArray().size <= MAX_VENDOR_EXT_BYTES)
    json.parseToJsonElement(ext)
      .jsonObject["envelopeId"]
      ?.jsonPrimitive
      ?.contentOrNull
      ?.takeIf(ENVELOPE_ID::matches)
  }.getOrNull()
}
