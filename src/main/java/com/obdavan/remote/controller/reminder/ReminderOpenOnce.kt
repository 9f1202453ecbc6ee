package com.obdavan.remote.controller.reminder

import android.content.Context
import android.content.SharedPreferences

/** Persistent once-only memory of opened reminder envelopes. */
class ReminderOpenOnce internal constructor(
    private val read: () -> String?,
    private val write: (String) -> Unit,
    private val maxEntries: Int = 128,
) {
    /**
     * claim's read, check and write must not interleave within this instance, or two callers could
     * both see the same id as new.
     */
    private val lock = Any()

    /**
     * Stored lines that do not match ENVELOPE_ID are dropped, so a corrupt entry never counts as
     * claimed.
     */
    private fun ids(): List<String> = read()
        .orEmpty()
        .split('\n')
        .filter { ENVELOPE_ID matches it }

    /**
     * Records the envelope as shown and returns true, or returns false when it was already recorded.
     * Only the most recent [maxEntries] ids are kept.
     */
    fun claim(envelopeId: String): Boolean = synchronized(lock) {
        require(ENVELOPE_ID matches envelopeId) { "reminder-open-envelope-id-invalid" }
        val current = ids()
        if (current.contains(envelopeId)) return false
        // The oldest ids are evicted first. With 128 entries, the 129th claim drops the first id,
        // which can then be claimed again.
        write((current + envelopeId).takeLast(maxEntries).joinToString("\n"))
        true
    }

    fun shown(envelopeId: String): Boolean = synchronized(lock) {
        ids().contains(envelopeId)
    }

    companion object {
        private const val PREFERENCES_NAME = "codow-reminder-open-v1"
        private const val SHOWN_KEY = "shown-envelope-ids"

        fun of(context: Context): ReminderOpenOnce {
            val preferences =
                context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            return ReminderOpenOnce(
                read = { preferences.getString(SHOWN_KEY, null) },
                write = { value -> preferences.edit().putString(SHOWN_KEY, value).apply() },
            )
        }
    }
}
