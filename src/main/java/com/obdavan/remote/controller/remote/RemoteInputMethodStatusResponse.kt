/*
 * Pairs an input-method status with a source id; @Required means protocolVersion must appear when
 * decoding despite its default of 5.
 */
package com.obdavan.remote.controller.remote

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class RemoteInputMethodStatusResponse(
    @Required val protocolVersion: Int = 5,
    val sourceId: String,
    val inputMethod: RemoteInputMethodStatus,
)
