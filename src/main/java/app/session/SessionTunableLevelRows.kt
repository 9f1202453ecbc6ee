/*
 * Holds two integer lists, one for each frame-rate row.
 */
package app.session

data class SessionTunableLevelRows(
    val fps30: List<Int>,
    val fps60: List<Int>,
)
