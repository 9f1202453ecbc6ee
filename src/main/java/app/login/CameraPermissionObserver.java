package app.login;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class CameraPermissionObserver implements LifecycleEventObserver {
  public final Context context;

  public final q0.T_2 permissionState;

  public CameraPermissionObserver(Context context, q0.T_2 permissionState) {
    this.context = context;
    this.permissionState = permissionState;
  }

  /**
   * Re-checks the camera permission each time the owner resumes.
   */
  @Override
  public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
    if (event != Lifecycle.Event.ON_RESUME) {
      return;
    }
    // The permission may have been granted from the system settings while the app was paused.
    if (E1.h_2.b(context, "android.permission.CAMERA") == 0) {
      permissionState.setValue(PermissionState.GRANTED);
    }
  }
}
