/*
 * Runs the cleanup of a DisposableEffect and reads its three untyped slots according to kind. Each
 * kind casts the slots to the types it expects, so the caller must fill them in the order that
 * kind reads them. A wrong type throws ClassCastException at dispose time. Kinds 0 and 1 detach a
 * lifecycle observer and then stop related work. Kind 2 hides the keyboard, kind 3 detaches a
 * surface callback and releases a frame gate, and kind 5 ends camera use.
 */
package app.remote.ui

import android.app.Activity
import android.content.ContextWrapper
import android.os.Build
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import remote.session.GestureDispatcher as StateCoroutine
import com.obdavan.remote.controller.ControllerViewModel
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class DisposeAction(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val kind: Int,
) : DisposableEffectResult {

    @Suppress("UNCHECKED_CAST")
    override fun dispose() {
        when (kind) {
            0 -> {
                val lifecycle = first as Lifecycle
                val observer = second as LifecycleObserver
                val coroutine = third as StateCoroutine
                lifecycle.removeObserver(observer)
                coroutine.flush()
            }

            1 -> {
                val lifecycle = first as Lifecycle
                val observer = second as LifecycleObserver
                val vm = third as ControllerViewModel
                lifecycle.removeObserver(observer)
                // Playback is stopped, then the session is reset, then any pending connect is
                // cancelled, all after the observer is detached.
                vm.stopMediaPlayback()
                vm.resetSession()
                vm.cancelPendingConnect()
            }

            2 -> {
                val v = first as View
                val onShowChange = second as (Boolean) -> Unit
                val resetSelection = third as (Int) -> Unit
                // From API 30 (R) the controller comes from the view. On older versions the
                // context chain is unwrapped to the hosting Activity. If no Activity is found the
                // controller is null, and only the InputMethodManager call below hides the
                // keyboard.
                val controller = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ViewCompat.getWindowInsetsController(v)
                } else {
                    var ctx = v.context
                    while (ctx is ContextWrapper) {
                        if (ctx is Activity) {
                            break
                        }
                        ctx = ctx.baseContext
                    }
                    (ctx as? Activity)?.window?.let { WindowInsetsControllerCompat(it, v) }
                }
                controller?.hide(WindowInsetsCompat.Type.ime())
                // The !! throws if the service lookup returns null.
                v.context.getSystemService(InputMethodManager::class.java)!!
                    .hideSoftInputFromWindow(v.windowToken, 0)
                // Both callbacks run only after the keyboard is hidden: the shown flag goes to
                // false and the selection is reset to 0.
                onShowChange(false)
                resetSelection(0)
            }

            3 -> {
                val surfaceView = first as SurfaceView
                val callback = second as SurfaceHolder.Callback
                val sink = (third as VideoFrameSink).frameGate
                surfaceView.holder.removeCallback(callback)
                // The release holds the gate's monitor, so it cannot interleave with other code
                // that synchronizes on the same object.
                synchronized(sink) {
                    sink.release(false)
                }
            }

            5 -> {
                val disposed = first as AtomicBoolean
                val session = second as Ref.ObjectRef<*>
                val executor = third as ExecutorService
                // The flag is set before unbinding and shutdown. The provider is read from the
                // ObjectRef at dispose time, so a provider stored after the effect started is
                // still unbound. A null element skips the unbind.
                disposed.set(true)
                (session.element as ProcessCameraProvider?)?.unbindAll()
                // shutdown accepts no new tasks but lets submitted ones finish, and it does not
                // wait for them.
                executor.shutdown()
            }

            // Kind 4 and the other kinds released library state (saveable-state holders); the
            // libraries release their own.
        }
    }
}
