package remote.session

/**
 * Kind of a gesture [Action]: the recognizer's touch kinds (tap pairing, pans, drag, scroll,
 * scale) and the dispatcher's callback kinds, in one list.
 */
enum class GestureType {
    PAIRED_DOWN,
    SINGLE_PAN,
    TWO_PAN,
    SCROLL,
    SCALE_BEGIN,
    SCALE,
    DRAG_BEGIN,
    DRAG_MOVE,
    DRAG_CANCEL,
    TOUCH_START_PRIMARY,
    TOUCH_START_SECONDARY,
    TOUCH_END_PRIMARY,
    TOUCH_END_SECONDARY,
    SCALE_AT,
    TAP,
    SCALE_BY,
    CANCEL,
    HOVER,
    PINCH,
    RESET,
    FINISH,
}
