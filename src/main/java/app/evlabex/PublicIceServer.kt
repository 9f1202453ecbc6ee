/*
 * Describes one ICE server: its URLs and optional credentials.
 */
package app.evlabex

data class PublicIceServer(
    val urls: List<String>,
    val username: String?,
    val credential: String?,
)
