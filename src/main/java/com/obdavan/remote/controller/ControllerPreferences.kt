/*
 * Holds the controller's settings as one serializable value in which every field has a default.
 */
package com.obdavan.remote.controller

import com.obdavan.remote.controller.remote.QuickReplyPreset
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization treats each defaulted property as optional: a missing key takes its
 * default, and unless the format is set to encode defaults, a value equal to its default is left
 * out when written.
 */
@Serializable
data class ControllerPreferences(
    val schemaVersion: Int = 1,
    val deviceAliases: Map<String, String> = emptyMap(),
    val remoteOperationModes: Map<String, String> = emptyMap(),
    val quickReplies: List<QuickReplyPreset> = emptyList(),
    val videoQuality: String = "auto",
    // Remembered default frame rate.
    val preferredFps: Int = 15,
    // Default video mode for the remote desktop: false = Fit, true = Fill.
    val defaultVideoFill: Boolean = false,
    val autoShowRemoteKeyboard: Boolean = true,
    val notificationsEnabled: Boolean = false,
    val taskCompletionNotifications: Boolean = false,
    val diagnosticSharingEnabled: Boolean = false,
    val bypassVpnForRemoteTraffic: Boolean = true,
    val transferReceiveTreeUri: String? = null,
    val transferReceiveTreeLabel: String? = null
)
