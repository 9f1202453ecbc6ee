package com.obdavan.remote.controller.remote

import kotlinx.serialization.Serializable

/** Structured remote error object. */
@Serializable
data class RemoteErrorBody(
    val code: String,
    val message: String,
)
