/*
 * Replays a call to CameraPermissionScreenKt.StatusBanner with a stored message and a start and
 * end time, using the q0.o_2 from the first invoke argument.
 */
package app.login;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class TimedTextLambda implements Function2 {
  public final String message;
  public final long startTime;

  public final long endTime;

  private final int flags;

  public TimedTextLambda(String message, long startTime, long endTime, int flags) {
    this.message = message;
    this.startTime = startTime;
    this.endTime = endTime;
    this.flags = flags;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    q0.o_2 composer = (q0.o_2) p1;
    ((Integer) p2).intValue();
    // The flags taken from the constructor are passed on.
    int arg3 = q0.d_2.e0(flags | 1);
    // Both times are passed on as given, and nothing here checks that endTime is not before
    // startTime.
    CameraPermissionScreenKt.StatusBanner(message, startTime, endTime, composer, arg3);
    return Unit.INSTANCE;
  }
}
