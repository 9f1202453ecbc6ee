/*
 * Serializable state holding the active account key, an optional legacy value, and a per-account
 * string map.
 */
package com.obdavan.remote.controller.security

import kotlinx.serialization.Serializable

@Serializable
data class AccountIdentityRecords(
    val schemaVersion: Int = 1,
    val activeAccountKey: String,
    val unassignedLegacy: String?,
    val accounts: Map<String, String>,
)
