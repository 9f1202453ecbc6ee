/*
 * Bundles ten Boolean flags into one kotlinx-serializable value, with generated equality and copy.
 */
package com.obdavan.remote.controller.discovery

import kotlinx.serialization.Serializable

/**
 * No flag has a default, so decoding fails if any of the ten fields is missing.
 */
@Serializable
data class RemoteHostCapabilities(
    val desktop: Boolean,
    val windows: Boolean,
    val pointer: Boolean,
    val keyboard: Boolean,
    val physicalKeyboard: Boolean,
    val inputMethod: Boolean,
    val synchronizedText: Boolean,
    val closeWindow: Boolean,
    val workspace: Boolean,
    val deviceTrust: Boolean
)
