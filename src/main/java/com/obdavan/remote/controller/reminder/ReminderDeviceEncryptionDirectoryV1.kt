/*
 * Serializable list of device encryption registrations, stamped with a schema version and a
 * generation timestamp string.
 */
package com.obdavan.remote.controller.reminder

import kotlinx.serialization.Serializable

@Serializable
data class ReminderDeviceEncryptionDirectoryV1(
    val schemaVersion: Int,
    val generatedAt: String,
    val devices: List<ReminderDeviceEncryptionRegistrationV1>
)
