/*
 * Carries an event code string with down and repeat flags.
 */
package app.remote.ui

data class Event(
    val code: String,
    val down: Boolean,
    val repeat: Boolean,
)
