package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Suspending two-argument block whose behaviour depends on [mode]:
 * 0 syncs a pair of strings into the view model's session,
 * 1 emits the transformed value to a collector,
 * 2 runs a two-argument action on the first two values and emits [Unit].
 */
class ControllerSuspendLambda2(
    private val xlate: Any?,
    private val mode: Int,
) : suspend (Any?, Any?) -> Unit {

    /**
     * The casts are not checked against mode, so a mismatched xlate or argument fails at the cast
     * or when first used.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(first: Any?, second: Any?) {
        when (mode) {
            0 -> {
                val viewModel = xlate as ControllerViewModel
                // A null first or second fails the String cast.
                viewModel.session.sync(first as String, second as String, false)
            }
            1 -> {
                val collector = first as FlowCollector<Any?>
                val transform = xlate as suspend (Any?) -> Any?
                collector.emit(transform(second))
            }
            else -> {
                val collector = first as FlowCollector<Any?>
                // The array needs at least two elements; a shorter one throws before anything is
                // emitted.
                val values = second as Array<Any?>
                val action = xlate as suspend (Any?, Any?) -> Unit
                action(values[0], values[1])
                collector.emit(Unit)
            }
        }
    }
}
