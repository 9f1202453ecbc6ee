package app.update

import app.ui.ThemeColors
import b0.i0_2
import n0.o1_2
import q0.o_2

// Content of a Button (kind 0) and of a TextButton (kind 1), called with the composer directly.
class ButtonComposable(val kind: Int) : Function3<i0_2, o_2, Int, Unit> {

    override fun invoke(scope: i0_2, composer: o_2, changed: Int) {
        when(kind) {
            0-> if ((changed and 0x11) == 16 && composer.F()) {
                composer.T()
            } else {
                o1_2.b(
                    b4.b_2.d0(2131689708, composer), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                    0, 0, null, null, composer, 0, 0, 131070
                )
            }
            else -> if ((changed and 0x11) == 16 && composer.F()) {
                composer.T()
            } else {
                o1_2.b(
                    b4.b_2.d0(2131690797, composer), null, ThemeColors.getAccentBlue, 0L, null, null, null, 0L, null,
                    null, 0L, 0, false, 0, 0, null, null, composer, 384, 0, 131066
                )
            }
        }
    }

    companion object {
        val button= ButtonComposable(0)
        val textButton = ButtonComposable(1)
    }
}
