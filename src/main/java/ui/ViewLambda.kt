/*
 * A one-argument function chosen by kind. Kind 0 forwards a MotionEvent to holder. Other kinds
 * register a listener on a b1.w_2 owner unless h already reports it, then clear holder's child
 * views.
 */
package ui

import android.view.MotionEvent
import a1.h0_2

class ViewLambda(
    val holder: y1.o_2,
    val kind: Int
) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> {
                val event = p1 as MotionEvent
                // Pointer actions go through touch dispatch, everything else through generic motion dispatch.
                when (event.actionMasked) {
                    // Masked actions 0 to 6 are MotionEvent's DOWN, UP, MOVE, CANCEL, OUTSIDE,
                    // POINTER_DOWN and POINTER_UP; the dispatch result is returned.
                    0, 1, 2, 3, 4, 5, 6 -> holder.dispatchTouchEvent(event)
                    else -> holder.dispatchGenericMotionEvent(event)
                }
            }
            else -> {
                val owner = p1 as h0_2
                val composeView = owner as? b1.w_2
                if (composeView != null) {
                    val listener = G0.b_2(composeView, 13, holder)
                    val listeners = composeView.g3
                    if (!listeners.h(listener)) {
                        listeners.b(listener)
                    }
                }
                // This runs even when the owner is not a b1.w_2.
                holder.removeAllViewsInLayout()
                Unit
            }
        }
    }
}
