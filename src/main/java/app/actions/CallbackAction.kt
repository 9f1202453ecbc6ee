package app.actions

/**
 * A click action that hands a fixed [value] to [callback]; [kind] is the form the caller built it in (2: a
 * selection button of the feedback form, SelectionContent, passing its feedback kind).
 */
class CallbackAction(
    private val callback: (Any?) -> Any?,
    private val kind: Int,
    private val value: Any?,
) : () -> Unit {
    override fun invoke() {
        callback(value)
    }
}
