/*
 * Maps reason strings and failures to a ReasonCategory. classifyReason covers general reasons and
 * classifyStopReason a narrower stop set, and any unlisted or null string gives UNKNOWN. Failures
 * map to NETWORK for stage timeouts of kind TIMEOUT, to null for cancellation, and to ERROR
 * otherwise.
 */
package app.session

import java.util.concurrent.CancellationException

internal object ReasonClassifier {
    /**
     * The same string can land differently: user is PEER here but USER in classifyStopReason.
     */
    fun classifyReason(reason: String?) = when(reason) {"network-changed","server-stopping","channel-closed","channel-replaced"->ReasonCategory.NETWORK;"user","replaced","host-rejected","remote-taken-over","desktop-changed"->ReasonCategory.PEER;"renewal-failed","revoked","expired","access-expired","membership-changed"->ReasonCategory.AUTH;"connect-failed","decision-failed","media-failed","membership-unavailable"->ReasonCategory.ERROR;else->ReasonCategory.UNKNOWN}
    fun classifyStopReason(reason: String) = when(reason){"user"->ReasonCategory.USER;"network-changed"->ReasonCategory.NETWORK;"revoked"->ReasonCategory.AUTH;"media-failed"->ReasonCategory.ERROR;else->ReasonCategory.UNKNOWN}
    /**
     * The CancellationException tested is the java.util.concurrent one, which kotlinx coroutines
     * aliases on the JVM.
     */
    fun classifyFailure(error: Throwable) = if (error is CancellationException) null else if (error is StageTimeoutException && error.kind == ConnectionFailureState.TIMEOUT) ReasonCategory.NETWORK else ReasonCategory.ERROR
}
