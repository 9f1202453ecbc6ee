package com.obdavan.remote.controller.remote

import kotlinx.serialization.Serializable

/**
 * appIconDataUrl, filterReason and minimized may be absent and become null; every other field is
 * required, or decoding throws.
 */
@Serializable
data class RemoteCaptureSource(
    val id: String,
    val name: String,
    val sourceKind: String,
    val appName: String,
    val appGroupId: String,
    val groupSize: Int,
    val windowRole: String,
    val thumbnailDataUrl: String,
    val appIconDataUrl: String? = null,
    val recommended: Boolean,
    val filterReason: String? = null,
    val closeable: Boolean,
    val minimized: Boolean? = null,
) {
    /** The source as the LAN switch request names it: its id (RemoteSession.abortLanSourceSwitch sends source.id). */
    val wireValue: String get() = id
}
