package app.remote.ui

/**
 * A status value that StateSetterAction (mode 11) resets to [NONE]. Only NONE is used by the code;
 * the other states are not known (guess: a plain "no status" marker).
 */
enum class Status {
    NONE,
}
