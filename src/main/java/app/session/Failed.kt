/*
 * Holds a generation number, as IceGeneration requires, plus a code string.
 */
package app.session

internal data class Failed(
    override val generation: Long,
    val code: String,
) : IceGeneration
