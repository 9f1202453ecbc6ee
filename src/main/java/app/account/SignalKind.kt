package app.account

/**
 * Kind of a public signal; value is the wire name.
 */
enum class SignalKind(val value: String) {
    KEY_INIT("key-init"),
    KEY_ACCEPT("key-accept"),
    SESSION_INIT("session-init"),
    SESSION_ACCEPT("session-accept"),
    SESSION_CLOSE("session-close");

    companion object {
        fun resolve(value: String): SignalKind? = entries.firstOrNull { it.value == value }
    }
}
