/*
 * Turns a connect exception into a KernelConnectFailure, which pairs a coarse outcome string with
 * a FailureCode, and maps codes to short reason labels. toFailureInfo asks classifyError for the
 * outcome, then picks the code by testing the exception and an optional native error string in a
 * fixed order. mapNativeError feeds that path, and reasonLabel reads its result.
 */
package app.session

import kotlinx.coroutines.TimeoutCancellationException

internal object ConnectFailures {
    // A timeout counts as a media failure even though it is a cancellation
    fun classifyError(e: Throwable): String = if (
        e !is TimeoutCancellationException && (
            e is java.util.concurrent.CancellationException ||
            (e is IllegalStateException && e.message == "\u8fde\u63a5\u8bf7\u6c42\u5df2\u88ab\u66f4\u65b0")
        )
    ) {
        "user"
    } else {
        "media-failed"
    }

    fun toFailureInfo(e: Throwable, stage: ConnectStage, nativeError: String?): KernelConnectFailure {
        // The outcome is chosen apart from the code, so a superseded request gets outcome "user"
        // with CONNECT_SUPERSEDED, while a coroutine timeout gets "media-failed".
        val outcome = classifyError(e)
        return when {
            // This must come before the general cancellation case. TimeoutCancellationException is
            // a CancellationException, so testing it later would report it as CONNECT_CANCELLED.
            e is TimeoutCancellationException ->
                KernelConnectFailure(outcome, FailureCode.CONNECT_TIMEOUT_SETUP)
            e is java.util.concurrent.CancellationException ->
                KernelConnectFailure(outcome, FailureCode.CONNECT_CANCELLED)
            e is IllegalStateException && e.message == "\u8fde\u63a5\u8bf7\u6c42\u5df2\u88ab\u66f4\u65b0" ->
                KernelConnectFailure(outcome, FailureCode.CONNECT_SUPERSEDED)
            // A native error wins over any stage timeout, so a StageTimeoutException that arrives
            // with a native error is coded by mapNativeError.
            nativeError != null ->
                KernelConnectFailure(outcome, mapNativeError(nativeError))
            e is StageTimeoutException -> {
                // Only the TIMEOUT kind gets a stage-specific code. For example, kind TIMEOUT at
                // SetupControlSocket yields CONNECT_TIMEOUT_TRANSPORT, and any other kind yields
                // CONNECT_FAILED_OTHER.
                val code = when (e.kind) {
                    ConnectionFailureState.TIMEOUT -> when (e.stage) {
                        ConnectStage.AwaitPermit -> FailureCode.CONNECT_TIMEOUT_PERMIT
                        ConnectStage.SetupControlSocket -> FailureCode.CONNECT_TIMEOUT_TRANSPORT
                        ConnectStage.ApplyConnectSetup -> FailureCode.CONNECT_TIMEOUT_CONTROL
                        ConnectStage.DecodeFirstFrame -> FailureCode.CONNECT_TIMEOUT_DECODE
                        else -> FailureCode.CONNECT_TIMEOUT_SETUP
                    }
                    else -> FailureCode.CONNECT_FAILED_OTHER
                }
                KernelConnectFailure(outcome, code)
            }
            else ->
                KernelConnectFailure(outcome, FailureCode.CONNECT_FAILED_OTHER)
        }
    }

    /**
     * Unknown native strings fall back to CONNECT_FAILED_MEDIA, and both transport strings
     * collapse to one code.
     */
    fun mapNativeError(nativeError: String): FailureCode = when (nativeError) {
        "kernel-control-protocol" -> FailureCode.CONNECT_FAILED_CONTROL_PROTOCOL
        "kernel-codec-fallback" -> FailureCode.CONNECT_FAILED_CODEC_FALLBACK
        "kernel-transport-timeout", "kernel-transport-lost" -> FailureCode.CONNECT_FAILED_TRANSPORT
        else -> FailureCode.CONNECT_FAILED_MEDIA
    }

    /**
     * Returns null for codes not listed, such as CONNECT_CANCELLED and CONNECT_SUPERSEDED.
     */
    fun reasonLabel(code: FailureCode): String? = when (code) {
        FailureCode.CONNECT_TIMEOUT_PERMIT -> "permit-timeout"
        FailureCode.CONNECT_TIMEOUT_SETUP -> "setup-timeout"
        FailureCode.CONNECT_TIMEOUT_TRANSPORT -> "transport-timeout"
        FailureCode.CONNECT_TIMEOUT_CONTROL -> "control-timeout"
        FailureCode.CONNECT_TIMEOUT_DECODE -> "first-frame-timeout"
        FailureCode.CONNECT_FAILED_CONTROL_PROTOCOL -> "control-protocol"
        FailureCode.CONNECT_FAILED_CODEC_FALLBACK -> "codec-fallback"
        FailureCode.CONNECT_FAILED_TRANSPORT -> "transport"
        FailureCode.CONNECT_FAILED_MEDIA -> "media"
        FailureCode.CONNECT_FAILED_OTHER -> "other"
        else -> null
    }
}
