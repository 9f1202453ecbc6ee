/*
 * Stores the arguments for one call to CameraPermissionScreenKt.RelativeTimeInfo so the call can
 * be made later through Function2.invoke. invoke casts its first argument to q0.o_2 and passes
 * every stored value on in constructor order, with only flags adjusted.
 */
package app.login;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ActionBarLambda implements Function2 {

  public final PaymentAttempt model;
  public final long id;
  public final e5.a_2 onFirst;
  public final e5.a_2 onSecond;
  public final e5.a_2 onThird;
  public final e5.a_2 onFourth;
  public final e5.a_2 onFifth;
  public final int flags;

  public ActionBarLambda(
      PaymentAttempt model,
      long id,
      e5.a_2 onFirst,
      e5.a_2 onSecond,
      e5.a_2 onThird,
      e5.a_2 onFourth,
      e5.a_2 onFifth,
      int flags) {
    this.model = model;
    this.id = id;
    this.onFirst = onFirst;
    this.onSecond = onSecond;
    this.onThird = onThird;
    this.onFourth = onFourth;
    this.onFifth = onFifth;
    this.flags = flags;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    q0.o_2 composer = (q0.o_2) p1;
    ((Integer) p2).intValue();
    // The low bit of flags is set before it goes through q0.d_2.e0, so flags 4 becomes 5. The
    // second invoke argument is only unboxed, so it must be a non-null Integer or the call fails.
    int arg3 = q0.d_2.e0(flags | 1);
    CameraPermissionScreenKt.RelativeTimeInfo(
        model, id, onFirst, onSecond, onThird, onFourth, onFifth, composer, arg3);
    return Unit.INSTANCE;
  }
}
