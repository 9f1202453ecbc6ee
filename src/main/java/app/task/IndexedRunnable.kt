package app.task

import android.content.Context
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * A Runnable whose [index] picks the task it runs: 18 restarts the input method on [owner], a view
 * that takes text (ImeInputView posts it when it is attached or regains window focus), through the
 * InputMethodManager of the context in [arg]; 19 runs on the video view [owner] once it is laid out (RemoteVideoView): a
 * surface that exists already starts the video through the surface callback in [arg], which starts it only once.
 */
class IndexedRunnable(val owner: Any, val index: Int, val arg: Any?) : Runnable {
    override fun run() {
        when (index) {
            18 -> {
                val view = owner as View
                (arg as Context).getSystemService(InputMethodManager::class.java)?.restartInput(view)
            }
            19 -> {
                val holder = (owner as SurfaceView).holder
                if (holder.surface?.isValid == true) (arg as SurfaceHolder.Callback).surfaceCreated(holder)
            }
            else -> error("IndexedRunnable: no task of kind $index")
        }
    }
}
