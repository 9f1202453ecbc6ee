package app.feedback

import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import app.ui.ThemeColors

class LabeledButtonContent : Function3<Any?, Any?, Any?, Any?> {
    val mode: Int
    val selected: Boolean
    val label: String

    /**
     * The overloads differ only in parameter order. (label, selected) gives mode 1 and (selected,
     * label) gives mode 0, so swapping the arguments switches the layout.
     */
    constructor(
        label: String,
        selected: Boolean,
    ) {
        mode = 1
        this.label = label
        this.selected = selected
    }

    constructor(
        selected: Boolean,
        label: String,
    ) {
        mode = 0
        this.selected = selected
        this.label = label
    }

    override fun invoke(
        p1: Any?,
        p2: Any?,
        p3: Any?,
    ): Any? {
        when (mode) {
            0 -> {
                p1 as RowScope
                p2 as q0.o_2
                val changed = (p3 as Number).toInt()
                if ((changed and 0x11) == 16 &&
                        p2.F()
                    ) {
                    p2.T()
                    return Unit
                }
                p2.Z(-1679889958)
                // When selected, two extra elements are drawn before the label. Without selection,
                // the label alone is drawn at size 16.
                if (selected) {
                    val modifier =
                        androidx.compose
                            .foundation
                            .layout
                            .d_2
                            .k(Modifier, 18f)
                    n0.P0_2.a(2, 0, 438, 24, ThemeColors.accentGreen, 0L, modifier, p2)
                    b0.b_2.b(
                        androidx.compose
                            .foundation
                            .layout
                            .d_2
                            .n(Modifier, 10f),
                        p2,
                    )
                }
                p2.s(false)
                val fontSize = a.a_2.G(16)
                n0.o1_2.b(
                    label,
                    null,
                    0L,
                    fontSize,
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
                    131062,
                )
            }

            else -> {
                p1 as RowScope
                p2 as q0.o_2
                val changed = (p3 as Number).toInt()
                if ((changed and 0x11) == 16 &&
                        p2.F()
                    ) {
                    p2.T()
                    return Unit
                }
                // Mode 1 uses foregroundLight when selected and accentGreen otherwise, at size 14.
                val color =
                    if (selected) {
                        ThemeColors.foregroundLight
                    } else {
                        ThemeColors.accentGreen
                    }
                val fontSize = a.a_2.G(14)
                n0.o1_2.b(
                    label,
                    null,
                    color,
                    fontSize,
                    null,
                    null,
                    o1.p_2.c,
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
                    130994,
                )
            }
        }
        return Unit
    }
}
