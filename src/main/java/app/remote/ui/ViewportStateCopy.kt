package app.remote.ui

import remote.session.ViewportState

/** Kotlin's named copy over the Java [ViewportState]: each value not given stays. */
internal fun ViewportState.copy(
    scale: Double = this.scale,
    horizontalPosition: Double = this.horizontalPosition,
    verticalPosition: Double = this.verticalPosition,
): ViewportState = ViewportState(scale, horizontalPosition, verticalPosition)
