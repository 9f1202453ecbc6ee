package app.remote.ui

import java.time.Instant

/**
 * The instant of a connection record's ISO-8601 time (ConnectionRecordView.startedAt); null when it does not parse,
 * and the menu list then files the record under today.
 */
internal fun parseRecordTime(value: String?): Instant? =
    value?.let { runCatching { Instant.parse(it) }.getOrNull() }
