/*
 * Serializable media settings whose omitted fields default to quality "auto" and 15 fps.
 */
package com.obdavan.remote.controller.remote

import kotlinx.serialization.Serializable

@Serializable
data class RemoteMediaProfile(
    val quality: String = "auto",
    val maxFps: Int = 15,
)
