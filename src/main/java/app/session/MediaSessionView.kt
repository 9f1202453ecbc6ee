/*
 * Immutable media snapshot that defaults to generation 0, an unknown kind and no state.
 */
package app.session

data class MediaSessionView(
    val generation: Long = 0L,
    val kind: MediaKind = MediaKind.UNKNOWN,
    val state: MediaState? = null,
)
