/*
 * Holds two shared states for opening reminders: a capped map of decrypted summaries keyed by
 * envelope id, which awaiters observe through a StateFlow, and a single pending open request
 * stamped with elapsed time. record feeds the map, while requestOpen sets the pending value and
 * takePendingOpen consumes it once.
 */
package com.obdavan.remote.controller.reminder

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.update

/**
 * 保存通知入口的待打开意图与已解密摘要。
 */
internal class ReminderOpenBoard(
    private val maxEntries: Int = 64,
) {
    private val decrypted = MutableStateFlow<Map<String, ReminderOpenSummary>>(emptyMap())
    private val pending = MutableStateFlow<Pair<String, Long>?>(null)

    /**
     * 等待指定封装号的解密摘要；无匹配则一直挂起。
     */
    suspend fun awaitDecrypted(envelopeId: String): ReminderOpenSummary =
        decrypted.mapNotNull { it[envelopeId] }.first()

    fun decrypted(envelopeId: String): ReminderOpenSummary? =
        decrypted.value[envelopeId]

    fun record(summary: ReminderOpenSummary?) {
        val checked = summary?.validated() ?: return
        decrypted.update { current ->
            val merged = (current - checked.envelopeId) + (checked.envelopeId to checked)
            // Removing before re-adding moves the id to the end of the insertion order, so
            // takeLast keeps the most recent entries; with maxEntries 64, recording a 65th
            // distinct id drops the oldest.
            merged.entries.toList().takeLast(maxEntries).associate { it.key to it.value }
        }
    }

    fun requestOpen(envelopeId: String, acceptedAtElapsedMillis: Long) {
        if (!ENVELOPE_ID.matches(envelopeId)) return
        // A later request replaces an earlier one; only the newest is kept.
        pending.value = envelopeId to acceptedAtElapsedMillis
    }

    fun takePendingOpen(nowElapsedMillis: Long): ReminderOpenRequest? {
        val pendingOpen = pending.value ?: return null
        // Cleared before the age check, so a stale request is discarded rather than kept for a
        // later call.
        pending.value = null
        val age = nowElapsedMillis - pendingOpen.second
        // Example: accepted at 1_000 and taken at 61_000 gives age 60_000, still accepted; taken
        // at 61_001 it is dropped, as is any negative age.
        return if (age < 0L || age > PENDING_OPEN_MAX_AGE_MILLIS) {
            null
        } else {
            ReminderOpenRequest(pendingOpen.first)
        }
    }

    companion object {
        const val PENDING_OPEN_MAX_AGE_MILLIS = 60_000L
        val shared = ReminderOpenBoard()
    }
}
