package ui.edge

import android.view.View

import com.obdavan.remote.controller.R

object ViewSelector {
    // Steps from a view to its parent while that parent is itself a view.
    val parent: (View) -> View? = { it.parent as? View }

    // Reads the owner stored in a view's tag, if there is one.
    val tag: (View) -> ViewTreeOwner? = { it.getTag(R.id.tag_base) as? ViewTreeOwner }
}
