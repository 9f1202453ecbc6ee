/*
 * Serializable offer request that ties a session, slot and source to an SDP offer and media
 * profile.
 */
package com.obdavan.remote.controller.remote

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class RemoteOfferRequest(
    val sessionId: String,
    val slotId: String,
    val sourceId: String,
    val offer: RemoteSessionDescription,
    val profile: RemoteMediaProfile,
    @Required val requiredFrameBinding: String = "fresh-mid-v1",
)
