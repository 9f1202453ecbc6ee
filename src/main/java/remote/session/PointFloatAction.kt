package remote.session

import androidx.compose.ui.geometry.Offset

/** A gesture callback that takes a point and a second value: an offset (scale-at, pinch) or a factor (scale-by). */
typealias PointFloatAction = (Offset, Any) -> Any?
