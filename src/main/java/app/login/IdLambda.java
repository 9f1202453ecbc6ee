/*
 * Replays a call to CameraPermissionScreenKt.TintedIcon with a stored id and three ints, using the
 * q0.o_2 from the first invoke argument.
 */
package app.login;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class IdLambda implements Function2 {
  public final long id;
  public final int x;
  public final int y;
  public final int flags;

  public IdLambda(long id, int x, int y, int flags) {
    this.id = id;
    this.x = x;
    this.y = y;
    this.flags = flags;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    q0.o_2 composer = (q0.o_2) p1;
    ((Integer) p2).intValue();
    // y is the value that gets its low bit set and goes through e0. x goes second, and flags is
    // passed as given in the last position.
    int arg3 = q0.d_2.e0(y | 1);
    CameraPermissionScreenKt.TintedIcon(id, x, composer, arg3, flags);
    return Unit.INSTANCE;
  }
}
