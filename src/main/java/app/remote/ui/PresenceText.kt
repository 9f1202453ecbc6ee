/*
 * Turns presence flags, ISO-8601 timestamps and connection records into display labels:
 * ResourceString ids with format arguments, LiteralText or DateTimeValue. parseInstant parses
 * every timestamp and gives null for missing or malformed input. Each caller then falls back to an
 * empty text or null instead of throwing. lastSeenText and formatTime both take the caller's
 * ZoneId, so "today" and the clock time follow that zone, not UTC.
 */
package app.remote.ui

import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import account.ConnectionRecordParty
import account.ConnectionRecordView

object PresenceText {
    val hiddenLabel: ResourceString = ResourceString(2131689774)
    val offlineLabel: ResourceString = ResourceString(2131689734)
    val idleLabel: ResourceString = ResourceString(2131689735)
    val activeLabel: ResourceString = ResourceString(2131689748)
    val disconnectedLabel: ResourceString = ResourceString(2131689768)
    val unknownLabel: ResourceString = ResourceString(2131689767)

    fun statusFor(
        value: Boolean?,
    ): ResourceString? =
        when (value) {
            // This is a three-way mapping: a missing value yields no label at all, not a default.
            true -> ResourceString(2131689771)
            false -> ResourceString(2131689743)
            null -> null
        }

    fun lastSeenText(
        timestamp: String?,
        now: Instant,
        zoneId: ZoneId,
    ): LabelProvider {
        val instant = parseInstant(timestamp)
        if (instant == null) {
            return LiteralText("")
        }
        // Both instants become local dates in zoneId before the comparison, so the split follows
        // calendar days in that zone, not 24-hour spans.
        val date = instant.atZone(zoneId).toLocalDate()
        val today = now.atZone(zoneId).toLocalDate()
        if (date == today) {
            // formatTime parses the same timestamp again, which succeeds here, and yields a string
            // such as "09:05" as the single format argument.
            val time = formatTime(timestamp, zoneId)
            return ResourceString(2131690291, listOf(time))
        }
        val yesterday = today.minusDays(1)
        if (date == yesterday) {
            val time = formatTime(timestamp, zoneId)
            return ResourceString(2131690298, listOf(time))
        }
        // Older dates in the current year and dates in earlier years get different pattern ids,
        // and DateTimeValue renders them.
        if (date.year == today.year) {
            return DateTimeValue(
                instant = instant,
                zone = zoneId,
                pattern = 2131690235,
            )
        }
        return DateTimeValue(
            instant = instant,
            zone = zoneId,
            pattern = 2131689736,
        )
    }

    fun durationText(
        record: ConnectionRecordView,
    ): ResourceString? {
        if (record.isRejected) {
            return null
        }
        if (record.ongoing) {
            return disconnectedLabel
        }
        // An explicit durationSeconds comes first. Otherwise the value is derived from startedAt
        // and endedAt, and a missing or unparsable start or end makes it null. If the end comes
        // before the start, the span is clamped to 0.
        val seconds = record.durationSeconds?.toLong()
            ?: run block@{
                // return@block leaves only the run block and yields null into seconds; it does not
                // return from durationText.
                val start = parseInstant(record.startedAt) ?: return@block null
                val endedAt = record.endedAt ?: return@block null
                val end = parseInstant(endedAt) ?: return@block null
                val dx = end.toEpochMilli() - start.toEpochMilli()
                (dx / 1000).coerceAtLeast(0)
            }
        if (seconds == null) {
            return null
        }
        if (seconds < 60) {
            return ResourceString(2131689747)
        }
        // Integer division truncates. 119 s gives 1 minute. 3725 s gives 62 minutes, which becomes
        // hours 1 and minutes 2 for the two-argument label. Exactly 3600 s gives minutes 0 and the
        // hours-only label.
        val totalMinutes = seconds / 60
        if (totalMinutes < 60) {
            return ResourceString(2131689746, listOf(totalMinutes.toInt()))
        }
        val hours = (totalMinutes / 60).toInt()
        val minutes = (totalMinutes % 60).toInt()
        if (minutes == 0) {
            return ResourceString(2131689744, listOf(hours))
        }
        return ResourceString(2131689745, listOf(hours, minutes))
    }

    /**
     * Matching is exact and case-sensitive, and any string not listed gets the fallback label.
     */
    fun sessionKindLabel(
        kind: String,
    ): ResourceString =
        when (kind) {
            "terminal" -> ResourceString(2131689765)
            "remote" -> ResourceString(2131689763)
            "preview" -> ResourceString(2131689762)
            "wake" -> ResourceString(2131689766)
            "power" -> ResourceString(2131689761)
            "sleep" -> ResourceString(2131689764)
            else -> ResourceString(2131689760)
        }

    fun partyLabel(
        party: ConnectionRecordParty,
    ): LabelProvider {
        val display = party.displayName
        // A removed party still shows its display name, passed as the argument to a format
        // resource.
        if (party.removed) {
            return ResourceString(2131689772, listOf(display))
        }
        return LiteralText(display)
    }

    // Returns null when the value is missing or not an ISO-8601 instant.
    fun parseInstant(
        timestamp: String?,
    ): Instant? =
        try {
            Instant.parse(timestamp)
        } catch (e: Throwable) {
            null
        }

    fun formatTime(
        timestamp: String?,
        zoneId: ZoneId,
    ): String {
        val instant = parseInstant(timestamp)
        if (instant == null) {
            return ""
        }
        val dateTime = instant.atZone(zoneId)
        // Locale.ROOT keeps ASCII digits whatever the device locale. The result is zero-padded
        // 24-hour time, so 7:05 pm in zoneId becomes "19:05".
        return String.format(Locale.ROOT, "%02d:%02d", dateTime.getHour(), dateTime.getMinute())
    }
}
