/*
 * Stores all the arguments for one call to CameraPermissionScreenKt.CameraPermissionScreen: the
 * Host state, the camera PermissionState, loading and timeout values, fourteen e5 callbacks, a
 * q0.q_2 and a y0.a_2. invoke replays them with the q0.o_2 from its first argument, and the
 * positional order has to match that call.
 */
package app.login;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ScreenContentLambda implements Function2 {

  /**
   * Any Host implementation, such as BindingWaiting or CodeEntry.
   */
  public final Host state;
  public final PermissionState status;
  public final boolean loading;
  public final long timeoutMillis;
  public final e5.a_2 onBack;
  public final e5.a_2 onRetry;
  public final e5.a_2 onCancel;
  public final e5.a_2 onSubmit;
  public final e5.a_2 onClose;
  public final e5.a_2 onHelp;
  public final e5.a_2 onSwitch;
  public final C0.q_2 strings;
  public final e5.a_2 onCopy;
  public final e5.a_2 onPaste;
  public final e5.a_2 onDone;
  public final e5.a_2 onNext;
  public final e5.c_2 header;
  public final e5.a_2 footer;
  public final y0.a_2 theme;
  public final int flags;

  public ScreenContentLambda(
      Host state, PermissionState status, boolean loading, long timeoutMillis,
      e5.a_2 onBack, e5.a_2 onRetry, e5.a_2 onCancel,
      e5.a_2 onSubmit, e5.a_2 onClose, e5.a_2 onHelp,
      e5.a_2 onSwitch, C0.q_2 strings, e5.a_2 onCopy,
      e5.a_2 onPaste, e5.a_2 onDone, e5.a_2 onNext,
      e5.c_2 header, e5.a_2 footer, y0.a_2 theme,
      int changed, int flags) {
    this.state = state;
    this.status = status;
    this.loading = loading;
    this.timeoutMillis = timeoutMillis;
    this.onBack = onBack;
    this.onRetry = onRetry;
    this.onCancel = onCancel;
    this.onSubmit = onSubmit;
    this.onClose = onClose;
    this.onHelp = onHelp;
    this.onSwitch = onSwitch;
    this.strings = strings;
    this.onCopy = onCopy;
    this.onPaste = onPaste;
    this.onDone = onDone;
    this.onNext = onNext;
    this.header = header;
    this.footer = footer;
    this.theme = theme;
    this.flags = flags;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    q0.o_2 composer = (q0.o_2) p1;
    ((Integer) p2).intValue();
    // The first extra int always comes from the constant 1. flags goes through e0 as stored,
    // without having its low bit set, unlike the single-flags wrappers here.
    int arg3 = q0.d_2.e0(1);
    int arg4 = q0.d_2.e0(flags);
    // Arguments are forwarded in the same order as the fields. Reordering either side would swap
    // callbacks without any compile error wherever two neighbours share a type.
    CameraPermissionScreenKt.CameraPermissionScreen(
        state, status, loading, timeoutMillis, onBack, onRetry,
        onCancel, onSubmit, onClose, onHelp, onSwitch,
        strings, onCopy, onPaste, onDone, onNext, header, footer,
        theme, composer, arg3, arg4);
    return Unit.INSTANCE;
  }
}
