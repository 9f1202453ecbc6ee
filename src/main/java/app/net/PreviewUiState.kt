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
) {
    /**
     * The state of a preview being (re)loaded for [projectPath]: busy while [loading], with the port
     * list that [bootstrap] gave. A guess from its one caller (ActionDispatcher selector 11): the
     * path is the route, and nothing is selected or open yet.
     */
    constructor(projectPath: String?, loading: Boolean, bootstrap: List<PreviewPort>?) : this(
        busy = loading,
        ports = bootstrap,
        port = null,
        localPort = null,
        problem = null,
        route = projectPath,
        reload = 0,
        relayHintMb = null,
        proUpsell = false,
    )
}
