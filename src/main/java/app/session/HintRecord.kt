/*
 * Pairs an ignored-session count with a nullable mute deadline in milliseconds.
 */
package app.session

data class HintRecord(val ignoredSessions: Int, val mutedUntilMs: Long?)
