/*
 * Result of a source catalog query: the sources plus a truncation flag.
 */
package remote.session

import com.obdavan.remote.controller.remote.RemoteCaptureSource

internal data class PublicSourceCatalogResult(
    val sources: List<RemoteCaptureSource>,
    val truncated: Boolean,
)
