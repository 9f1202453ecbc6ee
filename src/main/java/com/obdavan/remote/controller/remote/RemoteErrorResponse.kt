package com.obdavan.remote.controller.remote

import kotlinx.serialization.Serializable

/** Remote error response body. */
@Serializable
data class RemoteErrorResponse(
    val protocolVersion: Int? = null,
    val error: RemoteErrorBody,
)
