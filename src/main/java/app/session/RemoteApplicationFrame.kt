/*
 * Pairs a status string with an optional remote region.
 */
package app.session

internal data class RemoteApplicationFrame(
    val status: String,
    val region: RemoteRegion?,
)
