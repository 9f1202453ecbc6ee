package app.remote.ui

/**
 * How an on-screen keyboard key behaves: a plain key, a modifier (Shift, Ctrl, …), a lock
 * (CapsLock), or a spacer that only takes room in its row.
 */
enum class KeyKind {
    NORMAL,
    MODIFIER,
    LOCK,
    SPACER,
}
