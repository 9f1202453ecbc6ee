/*
 * Mutable state of one hold: latest, ended and cancelled are polled while it runs.
 */
package remote.session


internal data class Hold(
    val binding: String,
    val button: String,
    val start: Pair<Any?, Any?>,
    var latest: Pair<Any?, Any?>,
    var ended: Boolean = false,
    var cancelled: Boolean = false
)
