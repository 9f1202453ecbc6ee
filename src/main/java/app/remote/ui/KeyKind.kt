package app.remote.ui

/** What pressing a key of the on-screen keyboard does: type, hold as a modifier, toggle a lock, or nothing (a gap). */
enum class KeyKind {
    NORMAL,
    MODIFIER,
    LOCK,
    SPACER,
}
