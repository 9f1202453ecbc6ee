package app.session

/**
 * The session kernel's enums, with the constants and wire names that their callers use.
 */

/** Connect stages whose timeouts ConnectFailures maps to failure codes; `value` goes into "kernel-<value>-timeout". */
enum class ConnectStage(val value: String) {
    AwaitPermit("permit"),
    SetupControlSocket("transport"),
    ApplyConnectSetup("control"),
    DecodeFirstFrame("decode"),
    CHANNEL("channel"),
    TRANSPORT("transport"),
    CONTROL_OPEN("control-open"),
    DECODE("decode"),
    INPUT_SUBMITTED("input-submitted"),
    RENDERER_READY("renderer-ready"),
    RENDER_CALLBACK("render-callback");

    val label: String get() = value
}

/** Progress of one stage; `code` is what a timing event carries. */
enum class ConnectionFailureState(val value: String) {
    STARTED("started"),
    READY("ready"),
    OBSERVED("observed"),
    TIMEOUT("timeout"),
    CANCELLED("cancelled"),
    FAILED("failed");

    val code: String get() = value
}

/** The name app.network gives the kind of a stage failure. */
typealias RemoteFailureKind = ConnectionFailureState

/** Handshake phases PERMIT → OFFER/KEY → ANSWER, by their wire names. */
enum class SessionPhase(val wire: String) {
    INTENT("intent"),
    PERMIT("permit"),
    OFFER("offer"),
    KEY("key"),
    ANSWER("answer"),
}

enum class FailureCode {
    CONNECT_CANCELLED,
    CONNECT_SUPERSEDED,
    CONNECT_FAILED_CODEC_FALLBACK,
    CONNECT_FAILED_CONTROL_PROTOCOL,
    CONNECT_FAILED_MEDIA,
    CONNECT_FAILED_OTHER,
    CONNECT_FAILED_TRANSPORT,
    CONNECT_TIMEOUT_CONTROL,
    CONNECT_TIMEOUT_DECODE,
    CONNECT_TIMEOUT_PERMIT,
    CONNECT_TIMEOUT_SETUP,
    CONNECT_TIMEOUT_TRANSPORT,
    MEDIA_FAILED,
    BROKER_REVOKED,
    USER_CANCEL,
    NETWORK_CHANGED,
}

/** Why the broker closed the session (SessionValidator.toBrokerCloseReason). */
enum class BrokerCloseReason {
    BROKER_USER,
    BROKER_ACCESS_EXPIRED,
    BROKER_CHANNEL_REPLACED,
    BROKER_CHANNEL_CLOSED,
    BROKER_NETWORK,
    BROKER_SERVER_STOPPING,
    BROKER_REVOKED,
    BROKER_REMOTE_TAKEN_OVER,
    BROKER_EXPIRED,
    BROKER_MEDIA,
    BROKER_CLOSED,
}

enum class ReasonCategory { NETWORK, PEER, AUTH, ERROR, UNKNOWN, USER }

/** How a session ended, as the quality report names it. */
enum class SessionEndReason(val wireName: String) {
    TERMINAL_TAKEN_OVER("terminal-taken-over"),
    REMOTE_TAKEN_OVER("remote-taken-over"),
    DESKTOP_CHANGED("desktop-changed"),
    ENDED("ended"),
}

/** Media-state protocol the host speaks: not yet known, the legacy one, or v2. */
enum class MediaKind { UNKNOWN, LEGACY, V2 }

/** Desktop sound phase. */
enum class LogLevel { ON, OFF, UNAVAILABLE }

/** Status of a host feature as its reply names it. */
enum class Notice(val wireName: String) {
    OFF("off"),
    READY("ready"),
    ACTIVE("active"),
    ERROR("error"),
}

enum class VideoCodec { H264, H265 }

/** Availability of one fps rung. */
enum class Availability { AVAILABLE, PLAN, UNAVAILABLE }

typealias FpsAvailability = Availability

enum class InputPermitContext { STANDARD, SECURE }

enum class RouteState { IDLE, DISABLED, SYSTEM_FALLBACK, DIRECT_ETHERNET, DIRECT_WIFI, DIRECT_CELLULAR, DIRECT_FAILED }

enum class RouteLossReason { ROUTE_VPN_CHANGED, ROUTE_VALIDATION_LOST, PHYSICAL_ROUTE_LOST }

/** What to do with a telemetry report after one send. */
enum class SendOutcome { DONE, DROP, RETRY }

enum class StartSource(val tag: String) {
    LIVE("live"),
    FIRST_FRAME("first-frame"),
}

enum class VideoSourceSelection { UNKNOWN }

enum class WindowState { PENDING }

/** How a session's connect ended (ConnectionSession.result): READY, FAILED or CANCELLED. */
typealias CompletionState = ConnectionFailureState
