/*
 * Lifecycle observer that re-checks the camera permission each time its owner resumes and writes
 * GRANTED into a shared MutableState when the check passes.
 */
package app.login;

import android.content.Context;

import androidx.compose.runtime.MutableState;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class CameraPermissionObserver implements LifecycleEventObserver {
  public final Context context;

  public final MutableState permissionState;

  public CameraPermissionObserver(Context context, MutableState permissionState) {
    this.context = context;
    this.permissionState = permissionState;
  }

  @Override
  public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
    // Every event other than ON_RESUME is ignored.
    if (event != Lifecycle.Event.ON_RESUME) {
      return;
    }
    // The permission may have been granted from the system settings while the app was paused.
    if (ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") == 0) {
      permissionState.setValue(PermissionState.GRANTED);
    }
  }
}
