package app.remote.ui

/**
 * Why a public source switch cannot reuse the live session and restarts the public media instead
 * (SwitchSourceCoroutine). [code] goes into the diagnostic line; its values are a guess.
 */
enum class SwitchBlockReason(val code: String) {
    TRANSPORT_NOT_PUBLIC("transport-not-public"),
    CONTROL_NOT_READY("control-not-ready"),
}
