package app.remote.common

/**
 * A button action that does nothing ([kind] 7): the frozen connecting screen that stays on display while the
 * controller animates out keeps its buttons, and they no longer act.
 */
class StaticAction(private val kind: Int) : () -> Unit {
    override fun invoke() = Unit
}
