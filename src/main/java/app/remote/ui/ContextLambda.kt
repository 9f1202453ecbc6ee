package app.remote.ui

import android.content.Context
import android.graphics.Rect
import android.view.View
import remote.session.SurfaceTransform

/**
 * AndroidView factory of the video view when it is drawn at a target viewport: the [handle]'s view with [transform]
 * applied. [kind] 11 is the only one in the tree.
 */
class ContextLambda(
    private val context: Context,
    private val handle: SurfaceHandle,
    private val transform: SurfaceTransform,
    val kind: Int,
) : (Context) -> View {
    override fun invoke(context: Context): View {
        val view = SurfaceViewFactory(handle, 1).invoke(this.context)
        applySurfaceTransform(view, transform)
        return view
    }
}

/**
 * Lays [view] out at the transform's buffer size, scaled from its top-left corner and moved to (x, y), clipped to
 * the transform's clip rect (in buffer pixels).
 */
internal fun applySurfaceTransform(view: View, transform: SurfaceTransform) {
    val params = view.layoutParams
    if (params != null && (params.width != transform.width || params.height != transform.height)) {
        params.width = transform.width
        params.height = transform.height
        view.layoutParams = params
    }
    view.pivotX = 0f
    view.pivotY = 0f
    view.scaleX = transform.scaleX
    view.scaleY = transform.scaleY
    view.translationX = transform.x
    view.translationY = transform.y
    view.clipBounds = Rect(transform.clipLeft, transform.clipTop, transform.clipRight, transform.clipBottom)
}
