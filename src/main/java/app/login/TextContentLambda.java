/*
 * Replays a call to CameraPermissionScreenKt.LabeledCheckbox with stored text, an enabled flag and
 * an e5.a_2 value, using the q0.o_2 from the first invoke argument.
 */
package app.login;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class TextContentLambda implements Function2 {
  public final String text;

  public final boolean enabled;

  public final e5.a_2 content;

  public final int flags;

  public TextContentLambda(String text, boolean enabled, e5.a_2 content, int flags) {
    this.text = text;
    this.enabled = enabled;
    this.content = content;
    this.flags = flags;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    q0.o_2 composer = (q0.o_2) p1;
    ((Integer) p2).intValue();
    // flags has its low bit set before e0, so 2 becomes 3. The unboxed second argument is
    // discarded but must be a non-null Integer.
    int arg3 = q0.d_2.e0(flags | 1);
    CameraPermissionScreenKt.LabeledCheckbox(text, enabled, content, composer, arg3);
    return Unit.INSTANCE;
  }
}
