/*
 * Describes one display by id, pixel size, and primary and current flags.
 */
package app.session

data class KernelDisplay(
    val id: String,
    val primary: Boolean,
    val width: Int,
    val height: Int,
    val current: Boolean,
)
