package app.feedback

import android.content.Context
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.actions.CallbackAction
import app.ui.ThemeColors
import app.remote.ui.ContentLambda
import app.util.TextResources

/**
 * The constructor fixes mode: 0 for a Function1 payload, 1 for a Context payload. invoke casts
 * payload on that basis, so mode and payload type must stay paired.
 */
@OptIn(ExperimentalLayoutApi::class)
class SelectionContent : Function3<Any?, Any?, Any?, Any?> {
    val mode: Int
    val payload: Any
    val enabled: Boolean

    constructor(
        payload: Context,
        enabled: Boolean,
    ) {
        mode = 1
        this.payload = payload
        this.enabled = enabled
    }

    constructor(
        payload: Function1<Any?, Any?>,
        enabled: Boolean,
    ) {
        mode = 0
        this.enabled = enabled
        this.payload = payload
    }

    override fun invoke(
        p1: Any?,
        p2: Any?,
        p3: Any?,
    ): Any? {
        when (mode) {
            0 -> {
                p1 as FlowRowScope
                p2 as Composer
                val changed = (p3 as Number).toInt()
                // Same early return as in the other content classes: masked changed equals 16 and
                // p2.F() holds.
                if ((changed and 0x11) == 16 &&
                        p2.F()
                    ) {
                    p2.T()
                    return Unit
                }
                p2.Z(-686690955)
                val onSelect = payload as Function1<Any?, Any?>
                // One button per PriceOffer entry, in declaration order. Each entry is opened with
                // its own p2.Z and closed by p2.s(false) inside the loop.
                for (item in PriceOffer.entries) {
                    p2.Z(1411388445)
                    // Non-short-circuit `or` evaluates both checks every time.
                    val invalid = p2.h(onSelect) or p2.h(item)
                    var action = p2.O()
                    // A new CallbackAction is built only when onSelect or item changed or nothing
                    // is stored yet. Otherwise the stored one is reused.
                    if (invalid || action == Composer.Empty) {
                        action = CallbackAction(onSelect, 2, item)
                        p2.j0(action)
                    }
                    p2.s(false)
                    C.e_2.m(
                        action as () -> Unit,
                        Modifier.heightIn(min = 48.dp),
                        false,
                        null,
                        null,
                        null,
                        null,
                        y0.f.b(-1957440184, ContentLambda(11, item), p2),
                        p2,
                        48,
                        1020,
                    )
                }
                p2.s(false)
                // In mode 0, enabled only controls whether the optional hint is shown below the
                // buttons.
                if (enabled) {
                    n0.o1_2.b(
                        TextResources.resolve(FeedbackStrings.optionalHint, p2),
                        null,
                        ThemeColors.secondaryText,
                        13.sp,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        p2,
                        3456,
                        0,
                        131058,
                    )
                }
            }

            else -> {
                p1 as RowScope
                p2 as Composer
                val changed = (p3 as Number).toInt()
                if ((changed and 0x11) == 16 &&
                        p2.F()
                    ) {
                    p2.T()
                    return Unit
                }
                // In mode 1, enabled only picks the text colour: emphasis when true, accentGreen
                // when false.
                val text = (payload as Context).getString(2131690202)
                n0.o1_2.b(
                    text,
                    null,
                    if (enabled) ThemeColors.emphasis else ThemeColors.accentGreen,
                    14.sp,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    p2,
                    3072,
                    0,
                    131058,
                )
            }
        }
        return Unit
    }
}
