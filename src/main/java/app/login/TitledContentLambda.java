/*
 * Replays a call to CameraPermissionScreenKt.TextActionButton with a stored label, an e5.a_2 value
 * and an enabled flag, using the q0.o_2 from the first invoke argument.
 */
package app.login;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class TitledContentLambda implements Function2 {
  public final String label;

  public final e5.a_2 content;

  public final boolean enabled;

  public final int flags;

  public final int version;

  public TitledContentLambda(String label, e5.a_2 content, boolean enabled, int flags, int version) {
    this.label = label;
    this.content = content;
    this.enabled = enabled;
    this.flags = flags;
    this.version = version;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    q0.o_2 composer = (q0.o_2) p1;
    ((Integer) p2).intValue();
    // Only flags gets its low bit set and goes through e0. version is passed unchanged after it,
    // in the last position.
    int arg4 = q0.d_2.e0(flags | 1);
    CameraPermissionScreenKt.TextActionButton(label, content, enabled, composer, arg4, version);
    return Unit.INSTANCE;
  }
}
