package app.remote.geometry

import app.pointer.FitMode
import remote.layout.fitViewport
import remote.session.ViewportRect
import remote.session.ViewportState

object FitCalculator {
    /**
     * Where a [videoWidth] x [videoHeight] frame lies in a [containerWidth] x [containerHeight] px container at [state]
     * and [mode]: [fitViewport] with the container as the view.
     */
    fun fit(state: ViewportState, containerWidth: Int, containerHeight: Int, videoWidth: Double, videoHeight: Double, mode: FitMode): ViewportRect =
        fitViewport(state, videoWidth, videoHeight, containerWidth.toDouble(), containerHeight.toDouble(), mode)
}
