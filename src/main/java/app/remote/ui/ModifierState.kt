package app.remote.ui

/**
 * State of a modifier key on the on-screen keyboard: off, held for the next key only (one tap), or locked on (a second
 * tap within 350 ms) until tapped again.
 */
enum class ModifierState {
    OFF,
    ONCE,
    LOCKED,
}
