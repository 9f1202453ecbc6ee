/*
 * Holds telemetry switches; toString shows only enabled and leaves out name and debug.
 */
package app.session

data class SessionTelemetryTunables(
    val enabled: Boolean = false,
    val name: String? = null,
    val debug: Boolean = false,
) {
    override fun toString(): String = "SessionTelemetryTunables(enabled=$enabled)"
}
