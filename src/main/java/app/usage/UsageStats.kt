package app.usage

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Daily usage marks kept in a preferences store: each set-valued preference holds the days (formatDay) on which
 * something was used, and [countKey] how many of those sets are still current (MultiActionLambda mode 8 prunes them).
 */
object UsageStats {
    /** A guess: the key name appears nowhere in the first commit. */
    val countKey: Preferences.Key<Long> = longPreferencesKey("usage-count")

    private val dayFormat: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    /** The local calendar day of [epochMillis], e.g. "2024-05-01" (a guess at the format). */
    fun formatDay(epochMillis: Long): String = dayFormat.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()))
}
