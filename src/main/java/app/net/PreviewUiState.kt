package app.net

import app.session.PreviewPort

/**
 * The reload counter changes on each newly opened server, even for the same port.
 */
data class PreviewUiState(
    val busy: Boolean,
    val ports: List<PreviewPort>?,
    val port: Int?,
    val localPort: Int?,
    val problem: ConnectionStatus?,
    val route: String?,
    val reload: Int,
    val relayHintMb: Long?,
    val proUpsell: Boolean,
)
