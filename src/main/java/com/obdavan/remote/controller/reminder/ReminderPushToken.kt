/*
 * Pairs a push provider name with its token value.
 */
package com.obdavan.remote.controller.reminder

internal data class ReminderPushToken(val provider: String, val value: String)
