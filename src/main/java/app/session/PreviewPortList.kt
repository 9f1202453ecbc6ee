/*
 * Holds a list of preview ports together with an enabled flag.
 */
package app.session

data class PreviewPortList(val ports: List<PreviewPort>, val enabled: Boolean)
