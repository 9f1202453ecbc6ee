/*
 * Serializable record of one mobile action, where schemaVersion defaults to 1 and text and
 * decision may be null.
 */
package com.obdavan.remote.controller.reminder

import kotlinx.serialization.Serializable

@Serializable
data class SmartTaskMobileActionV1(
    val schemaVersion: Int = 1,
    val actionId: String,
    val kind: String,
    val binding: SmartTaskActionBindingV1,
    val text: String?,
    val decision: String?,
    val createdAt: String
)
