/*
 * Converts between an envelope id with an optional open summary and a flat map of string extras,
 * in both directions. extras writes the id and, when the validated summary belongs to that id, its
 * fields; request reads such a map back, checking size limits and the id before building a
 * ReminderOpenRequest. Any exception inside request, including a failed require, becomes null
 * through runCatching.
 */
package com.obdavan.remote.controller.reminder

/**
 * 定义通知打开事件携带的显式键值。
 */
internal object ReminderOpenIntentContract {
    const val EXTRA_ENVELOPE_ID = "com.obdavan.remote.controller.reminder.OPEN_ENVELOPE_ID"
    const val EXTRA_SOURCE_DEVICE_ID = "com.obdavan.remote.controller.reminder.OPEN_SOURCE_DEVICE_ID"
    const val EXTRA_PROGRAM_ID = "com.obdavan.remote.controller.reminder.OPEN_PROGRAM_ID"
    const val EXTRA_STATUS_TITLE = "com.obdavan.remote.controller.reminder.OPEN_STATUS_TITLE"

    private const val MAX_ENTRY_COUNT = 64

    private const val MAX_TOTAL_BYTES = 16_384

    val consumedKeys = setOf(
        EXTRA_ENVELOPE_ID,
        EXTRA_SOURCE_DEVICE_ID,
        EXTRA_PROGRAM_ID,
        EXTRA_STATUS_TITLE,
        "envelopeId",
    )

    fun extras(envelopeId: String, summary: ReminderOpenSummary?): Map<String, String> {
        require(ENVELOPE_ID.matches(envelopeId)) { "reminder-open-envelope-id-invalid" }
        // A summary for a different envelope is dropped, so only the id is written.
        val checked = summary?.validated()?.takeIf { it.envelopeId == envelopeId }
        return buildMap {
            put(EXTRA_ENVELOPE_ID, envelopeId)
            checked?.let {
                put(EXTRA_SOURCE_DEVICE_ID, it.sourceDeviceId)
                put(EXTRA_PROGRAM_ID, it.programId)
                it.statusTitle?.let { title -> put(EXTRA_STATUS_TITLE, title) }
            }
        }
    }

    fun request(values: Map<String, String>?): ReminderOpenRequest? = runCatching {
        // At most 64 entries and 16,384 UTF-8 bytes across all keys and values are accepted; a map
        // with 65 entries gives null.
        require(values != null && values.size <= MAX_ENTRY_COUNT)
        require(values.entries.sumOf { it.key.toByteArray(Charsets.UTF_8).size + (it.value?.toByteArray(Charsets.UTF_8)?.size ?: 0) } <= MAX_TOTAL_BYTES)
        // 仅在缺少显式封装号时才回退到推送点击的数据
        val rawEnvelopeId = values[EXTRA_ENVELOPE_ID]
            ?: return@runCatching ReminderWakeContract.fcmTapEnvelopeId(values)?.let(::ReminderOpenRequest)
        // An explicit but malformed id yields null and does not fall back to the push-tap data.
        val envelopeId = rawEnvelopeId.takeIf { ENVELOPE_ID.matches(it) } ?: return@runCatching null
        // The summary stays null unless both the source device id and the program id are present;
        // the status title is optional.
        val summary = values[EXTRA_SOURCE_DEVICE_ID]?.let { sourceId ->
            values[EXTRA_PROGRAM_ID]?.let { programId ->
                ReminderOpenSummary(
                    envelopeId = envelopeId,
                    sourceDeviceId = sourceId,
                    programId = programId,
                    statusTitle = values[EXTRA_STATUS_TITLE],
                ).validated()
            }
        }
        ReminderOpenRequest(envelopeId, summary)
    }.getOrNull()
}
