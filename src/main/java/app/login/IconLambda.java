/*
 * Replays a call to CameraPermissionScreenKt.SizedBox with the stored size and q0.q_2 value,
 * passing the q0.o_2 taken from the first invoke argument.
 */
package app.login;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class IconLambda implements Function2 {
  public final float size;
  public final C0.q_2 modifier;

  public IconLambda(float size, C0.q_2 modifier, int changed) {
    this.size = size;
    this.modifier = modifier;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    q0.o_2 composer = (q0.o_2) p1;
    ((Integer) p2).intValue();
    // The constant 49 is used here, so every call sends the same e0 result, whatever was passed as
    // changed.
    int arg3 = q0.d_2.e0(49);
    CameraPermissionScreenKt.SizedBox(this.size, this.modifier, composer, arg3);
    return Unit.INSTANCE;
  }
}
