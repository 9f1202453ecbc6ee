package remote.session

/** Phase of [GestureRecognizer]'s state machine. */
enum class GestureState {
    CONSUMED,
    SINGLE,
    SINGLE_PAN,
    ANCHOR,
    TWO,
    TWO_PAN,
    SCROLL,
    SCALE,
    DRAG,
}
