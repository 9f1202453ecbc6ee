/*
 * Keeps a map from device ids to display names as one JSON string, read and written through
 * injectable functions. The Context constructor backs those functions with one shared preferences
 * key, and writing null removes it. replace filters and normalizes entries before storing them,
 * name looks up one entry and normalizes it again, and names decodes the stored map.
 */
package com.obdavan.remote.controller.reminder

import android.content.Context
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class ReminderComputerNames(
    private val read: () -> String?,
    private val write: (String?) -> Unit,
) {
    constructor(context: Context) : this(
        read = context.applicationContext.getSharedPreferences(PREFERENCES, 0).let { preferences ->
            { preferences.getString(KEY, null) }
        },
        write = context.applicationContext.getSharedPreferences(PREFERENCES, 0).let { preferences ->
            { value: String? ->
                val editor = preferences.edit()
                if (value == null) editor.remove(KEY) else editor.putString(KEY, value)
                editor.apply()
            }
        },
    )

    fun replace(entries: Map<String, String>) {
        // Sorting by id before take makes the kept set deterministic: with 70 valid entries, the
        // 64 smallest ids stay. Entries with an id that fails the pattern, or a name that
        // normalizes to null, are dropped.
        val names = entries.entries
            .sortedBy { it.key }
            .mapNotNull { (deviceId, name) ->
                reminderComputerDisplayName(name)?.takeIf { DEVICE_ID.matches(deviceId) }?.let { deviceId to it }
            }.take(MAX_ENTRIES).toMap()
        // Unchanged input causes no preference edit, and an empty result is written as null, which
        // removes the key.
        if (names == names()) return
        write(names.takeIf { it.isNotEmpty() }?.let { json.encodeToString(MapSerializer(String.serializer(), String.serializer()), it) })
    }

    /**
     * Returns null for a null or unknown id, or for a stored name that normalizes to nothing.
     */
    fun name(sessionId: String?): String? = sessionId
        ?.let { names()[it] }
        ?.let(::reminderComputerDisplayName)

    fun clear() = write(null)

    /**
     * A missing value, or any read or parse exception, yields an empty map.
     */
    fun names(): Map<String, String> =
        runCatching { read()?.let { json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), it) } ?: emptyMap() }.getOrDefault(emptyMap())

    companion object {
        private const val PREFERENCES = "codow-reminder-computer-names-v1"
        private const val KEY = "names"
        private const val MAX_ENTRIES = 64
        private val DEVICE_ID = Regex("^[A-Za-z0-9_-]{8,128}$")
        private val json = Json { explicitNulls = false }
    }
}
