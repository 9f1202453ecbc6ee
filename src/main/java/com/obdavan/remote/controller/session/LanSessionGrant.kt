/*
 * Pairs a grant payload with a signature and its algorithm name, so kotlinx.serialization can
 * encode or decode them as one value.
 */
package com.obdavan.remote.controller.session

import kotlinx.serialization.Serializable

@Serializable
data class LanSessionGrant(
    val payload: LanSessionGrantPayload,
    val signatureAlgorithm: String,
    val signatureBase64: String,
)
