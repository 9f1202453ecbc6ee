/*
 * Serializable inbox record pairing a received SmartTaskEventV1 with its envelope, source device,
 * channel and read flag.
 */
package com.obdavan.remote.controller.reminder

import kotlinx.serialization.Serializable

@Serializable
data class ReminderInboxItem(
    val envelopeId: String,
    val sourceDeviceId: String,
    val channelId: String,
    val receivedAt: String,
    val event: SmartTaskEventV1,
    val isRead: Boolean
)
