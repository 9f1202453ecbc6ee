package app.remote.ui

import androidx.compose.foundation.layout.RowScope
import android.content.res.Resources
import androidx.compose.runtime.Composer

class ButtonTextLambda(val resources: Resources, val caseIndex: Int) : Function3<RowScope, Composer, Int, Any> {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int): Any {
        when (caseIndex) {
            0 -> {
                val res = resources
                // The text is emitted unless Compose reports unchanged parameters while skipping
                // is allowed. In that case skipToGroupEnd keeps the composition aligned.
                if ((changed and 0x11) != 16 || !composer.skipping) {
                    val text = res.getString(2131690810)
                    // Only this case passes a colour: textButtonColor together with its own flag
                    // values.
                    n0.o1_2.b(
                        text,
                        null,
                        AccountScreenKt.textButtonColor,
                        0L,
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
                        composer,
                        384,
                        0,
                        131066,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                val res = resources
                if ((changed and 0x11) != 16 || !composer.skipping) {
                    val text = res.getString(2131690807)
                    // No colour is passed here, so the call falls back to the default text colour.
                    n0.o1_2.b(
                        text,
                        null,
                        0L,
                        0L,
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
                        composer,
                        0,
                        0,
                        131070,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
        return Unit
    }
}
