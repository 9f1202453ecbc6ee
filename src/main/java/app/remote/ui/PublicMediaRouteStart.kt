/*
 * Immutable value holding a list of capture sources and two boolean flags.
 */
package app.remote.ui

import com.obdavan.remote.controller.remote.RemoteCaptureSource

data class PublicMediaRouteStart(
    val sources: List<RemoteCaptureSource>,
    val bypassEnabled: Boolean,
    val usedSystemFallback: Boolean
)
