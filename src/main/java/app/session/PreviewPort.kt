/*
 * Holds a port number, its process name, and an optional hint.
 */
package app.session

data class PreviewPort(val port: Int, val process: String, val hint: String?)
