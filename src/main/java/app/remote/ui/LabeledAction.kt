/*
 * Pairs an action key with its label and enabled flag, printed as Action(...).
 */
package app.remote.ui

internal data class LabeledAction(
    val action: String,
    val label: UiText,
    val enabled: Boolean
) : RemoteEventSink {

    override fun toString(): String =
        "Action(action=$action, label=$label, enabled=$enabled)"
}
