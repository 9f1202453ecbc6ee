/*
 * Serializable stored reminder state; each field has a default, so absent keys decode to schema 1,
 * empty lists and a null identity and token.
 */
package com.obdavan.remote.controller.reminder

import kotlinx.serialization.Serializable

@Serializable
data class ReminderStorePayload(
    val schemaVersion: Int = 1,
    val identity: ReminderEncryptionIdentityV1? = null,
    val preferences: MobileReminderPreferences = MobileReminderPreferences(),
    val items: List<ReminderInboxItem> = emptyList(),
    val activeHostIds: List<String> = emptyList(),
    val pushToken: String? = null,
)
