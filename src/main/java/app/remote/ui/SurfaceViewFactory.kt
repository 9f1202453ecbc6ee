package app.remote.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup

/** AndroidView factory of the video view: the [handle]'s view. [kind] 1 is the only one in the tree. */
class SurfaceViewFactory(private val handle: SurfaceHandle, val kind: Int) : (Context) -> View {
    override fun invoke(context: Context): View {
        val view = handle.obtain(context)
        (view.parent as? ViewGroup)?.removeView(view)
        return view
    }
}
