/*
 * Serializable trio of required pairing flags, carried as the pairing section of a discovery
 * payload.
 */
package com.obdavan.remote.controller.discovery

import kotlinx.serialization.Serializable

@Serializable
data class LanDiscoveryPairing(
    val available: Boolean,
    val requiresLocalConfirmation: Boolean,
    val unattendedAccess: Boolean
)
