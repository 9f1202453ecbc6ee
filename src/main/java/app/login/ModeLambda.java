/*
 * A two-argument function whose behaviour depends on a mode fixed at construction. It is shared as
 * the instances modeZero and modeOne, which LoginComposables wraps.
 */
package app.login;

import app.ui.ThemeColors;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ModeLambda implements Function2 {
  public static final ModeLambda modeZero = new ModeLambda(0);
  public static final ModeLambda modeOne = new ModeLambda(1);
  public final int mode;

  public ModeLambda(int mode) {
    this.mode = mode;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    // Mode 0 and every other mode take the same steps.
    switch (mode) {
      case 0: {
        q0.o_2 composer = (q0.o_2) p1;
        // When the low two bits of the second argument equal 2 and composer.F() returns true, only
        // composer.T() is called. So 2 can skip, while 3 always draws ErrorIcon in the accent red
        // with 6.
        if ((((Number) p2).intValue() & 3) == 2 && composer.F()) {
          composer.T();
        } else {
          CameraPermissionScreenKt.ErrorIcon(ThemeColors.getAccentRed, composer, 6);
        }
        return Unit.INSTANCE;
      }
      default: {
        q0.o_2 composer = (q0.o_2) p1;
        if ((((Number) p2).intValue() & 3) == 2 && composer.F()) {
          composer.T();
        } else {
          CameraPermissionScreenKt.ErrorIcon(ThemeColors.getAccentRed, composer, 6);
        }
        return Unit.INSTANCE;
      }
    }
  }
}
