package common

/**
 * Shared no-op callbacks, by [kind]. Kind 17: the editor key listener (done) of a released input view
 * (StateUpdater2), which goes nowhere.
 */
class SharedLambdas(private val kind: Int) : () -> Unit {
    override fun invoke() {}
}
