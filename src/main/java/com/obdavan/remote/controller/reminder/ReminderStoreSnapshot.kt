/*
 * In-memory reminder state, where host ids form a set and no schema version is kept.
 */
package com.obdavan.remote.controller.reminder

data class ReminderStoreSnapshot(
    val identity: ReminderEncryptionIdentityV1?,
    val preferences: MobileReminderPreferences,
    val items: List<ReminderInboxItem>,
    val activeHostIds: Set<String>,
    val pushToken: String?,
)
