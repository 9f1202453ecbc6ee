package app.remote.ui

/**
 * Why a LAN source switch cannot reuse the live session and rebuilds the picture through connect
 * (SwitchSourceCoroutine). [code] goes into the diagnostic line; its values are a guess.
 */
enum class RouteSwitchInfo(val code: String) {
    TRANSPORT_NOT_LAN("transport-not-lan"),
    SOURCE_NOT_ACTIVE("source-not-active"),
    VIDEO_NOT_READY("video-not-ready"),
    CONTROL_NOT_READY("control-not-ready"),
    ENDPOINT_NOT_FOUND("endpoint-not-found"),
}
