/*
 * Immutable value pairing a channel id and importance with name and description resource ids.
 */
package com.obdavan.remote.controller.reminder

data class ReminderChannelSpec(
    val id: String,
    val importance: Int,
    val nameRes: Int,
    val descriptionRes: Int,
)
