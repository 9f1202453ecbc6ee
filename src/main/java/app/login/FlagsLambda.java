/*
 * Stores the arguments for one call to CameraPermissionScreenKt.ActionCard and replays them when
 * invoked. invoke takes the q0.o_2 from its first argument and forwards the PlanTier, both
 * booleans and the stored callbacks in constructor order.
 */
package app.login;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class FlagsLambda implements Function2 {

  public final PlanTier item;
  public final boolean visible;
  public final boolean enabled;
  public final e5.a_2 onClick;
  public final y0.a_2 modifier;
  public final e5.a_2 shape;
  public final int flags;

  public FlagsLambda(
      PlanTier item, boolean visible, boolean enabled,
      e5.a_2 onClick, y0.a_2 modifier,
      e5.a_2 shape, int flags) {
    this.item = item;
    this.visible = visible;
    this.enabled = enabled;
    this.onClick = onClick;
    this.modifier = modifier;
    this.shape = shape;
    this.flags = flags;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    q0.o_2 composer = (q0.o_2) p1;
    ((Integer) p2).intValue();
    // Setting the low bit means flags 0 reaches q0.d_2.e0 as 1. The unboxed second argument is
    // thrown away and only has to be a non-null Integer.
    int arg3 = q0.d_2.e0(flags | 1);
    CameraPermissionScreenKt.ActionCard(
        item, visible, enabled, onClick, modifier, shape,
        composer, arg3);
    return Unit.INSTANCE;
  }
}
