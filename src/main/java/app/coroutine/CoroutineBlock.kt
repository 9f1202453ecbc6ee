package app.coroutine

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import remote.session.GestureController

/**
 * Suspend block whose work is chosen by [kind]. Kind 26 (ControllerAction's last kind, launched after its busy flag is
 * set) plays a gesture: [first] is the pointer-hold controller and [second] the gesture's points, each a pair of
 * normalized x and y. Guess: the points are moves sent one after another through the controller's pointer command.
 */
class CoroutineBlock(
    val first: Any?,
    val second: Any?,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val gesture = first as GestureController
        for (point in second as List<*>) {
            val (x, y) = point as Pair<*, *>
            try {
                gesture.onMove(x, y)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                gesture.onError(e)
                return
            }
        }
    }
}
