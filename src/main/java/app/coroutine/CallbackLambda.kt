/*
 * Runs one of the owner's actions and ignores the offset: mode 0 calls secondaryAction if it is
 * set, and other modes call primaryAction only while the owner is enabled.
 */
package app.coroutine

import app.geometry.Offset
import kotlin.jvm.internal.Lambda

class CallbackLambda(
    val owner: GestureController,
    val mode: Int,
) : Lambda<Unit>(1), Function1<Offset, Unit> {

    override fun invoke(offset: Offset) {
        when (mode) {
            0 -> {
                owner.secondaryAction?.invoke()
            }
            else -> {
                if (owner.enabled) {
                    owner.primaryAction.invoke()
                }
            }
        }
    }
}
