/*
 * Holds a LabelProvider text with a dated flag defaulting to false.
 */
package app.remote.ui

internal data class ActivityTime(val text: LabelProvider, val dated: Boolean = false)
