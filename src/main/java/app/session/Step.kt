/*
 * Pairs an optional send flag with an optional Notice; either may be null.
 */
package app.session

internal data class Step(
    val send: Boolean?,
    val notice: Notice?,
)
