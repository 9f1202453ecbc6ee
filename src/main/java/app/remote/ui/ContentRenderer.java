/*
 * Draws one small piece of content for a target, chosen by kind. Kind 0 passes the resolved label
 * of a KeyboardLayer to n0.o1_2.b, kind 1 picks the tint of a large icon from a PermissionState,
 * and any other kind picks an icon by the ordinal of a Result's tone. In every branch the content
 * is drawn unless the low two bits of the second argument equal 2 and composer.F() returns true;
 * in that case only composer.T() is called.
 */
package app.remote.ui;

import app.login.CameraPermissionScreenKt;
import app.login.PermissionState;
import app.login.Result;
import app.ui.ThemeColors;

public final class ContentRenderer implements e5.e_2 {
    public final int kind;
    public final Object target;

    public ContentRenderer(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                q0.o_2 composer = (q0.o_2) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer.F()) {
                    n0.o1_2.b(Dialogs.resolveStringComposable(((KeyboardLayer) this.target).label, composer), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070);
                } else {
                    composer.T();
                }
                return R4.A_2.a;
            case 1:
                q0.o_2 composer2 = (q0.o_2) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer2.F()) {
                    // NEEDS_REQUEST selects ThemeColors.WARNING_STRONG. Any other value, null
                    // included, selects ThemeColors.INFO_STRONG.
                    CameraPermissionScreenKt.LargeTintedIcon(((PermissionState) this.target) == PermissionState.NEEDS_REQUEST ? ThemeColors.WARNING_STRONG : ThemeColors.INFO_STRONG, composer2, 0);
                } else {
                    composer2.T();
                }
                return R4.A_2.a;
            default:
                q0.o_2 composer3 = (q0.o_2) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer3.F()) {
                    // Ordinal 0 draws AccentIcon, 1 draws WarningIcon and 2 draws TintedIcon. Each
                    // call sits between composer3.Z with its own key and composer3.s(false). A
                    // null tone throws NullPointerException here.
                    int ordinal = ((Result) this.target).tone.ordinal();
                    if (ordinal == 0) {
                        composer3.Z(-1278504505);
                        CameraPermissionScreenKt.AccentIcon(ThemeColors.toolbarBackground, composer3, 6);
                        composer3.s(false);
                    } else if (ordinal == 1) {
                        composer3.Z(-1278501500);
                        CameraPermissionScreenKt.WarningIcon(ThemeColors.INFO_STRONG, composer3, 6);
                        composer3.s(false);
                    } else {
                        // For an ordinal above 2, the Z call is still matched by an s(false) call
                        // before J1.e_2 is thrown.
                        if (ordinal != 2) {
                            composer3.Z(-1278506878);
                            composer3.s(false);
                            throw new J1.e_2(0);
                        }
                        composer3.Z(-1278498650);
                        CameraPermissionScreenKt.TintedIcon(ThemeColors.keyBarHighlight, 0, composer3, 6, 2);
                        composer3.s(false);
                    }
                } else {
                    composer3.T();
                }
                return R4.A_2.a;
        }
    }
}
