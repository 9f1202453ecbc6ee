@file:JvmName("SharedHelpersKt")

package app.compat

import com.obdavan.remote.controller.trust.PairedHost
import els.ErrorCode
import els.connection.ElsException

/**
 * A null id never matches, and a revoked host is rejected even while its state is still "trusted".
 */
fun PairedHost.isHostTrusted(s1: String?): Boolean =
    s1 != null && deviceId == s1 && trustState == "trusted" && revokedAt == null

/**
 * On a tie the first argument is returned, as in minComparable.
 */
fun <T : Comparable<T>> maxComparable(a: T, b: T): T =
    if (a.compareTo(b) < 0) b else a

fun <T : Comparable<T>> minComparable(a: T, b: T): T =
    if (a.compareTo(b) <= 0) a else b

/**
 * Masking i2 stops sign extension from wiping the high half. For example, (1, -1) gives
 * 0x00000001FFFFFFFF.
 */
fun packIntPair(i1: Int, i2: Int): Long = (i1.toLong() shl 32) or (i2.toLong() and 0xFFFFFFFFL)

fun packFloatPair(f1: Float, f2: Float): Long {
    // Raw bits keep NaN payloads unchanged. For example, 1.0f as the first value puts 0x3F800000
    // in the high half.
    val j1 = java.lang.Float.floatToRawIntBits(f1).toLong()
    val j2 = java.lang.Float.floatToRawIntBits(f2)
    return (j1 shl 32) or (j2.toLong() and 0xFFFFFFFFL)
}

// Maps the failure message of a session exception to a connection error code.
fun Exception.toConnectionError(): ElsException {
    var safeMessage = message
    // A missing message becomes "Unknown error", which is also the message of the returned
    // exception.
    if (safeMessage == null) {
        safeMessage = "Unknown error"
    }
    // The first match wins, and matching is case-sensitive. Blacklisted and invalid device ids
    // both count as creation failures.
    val code = when {
        safeMessage.contains("SessionAlreadyClosed", false) -> ErrorCode.CONNECTION_ALREADY_CLOSED
        safeMessage.contains("SessionCreationFailed", false) -> ErrorCode.CONNECTION_CREATION_FAILED
        safeMessage.contains("ReadTimeOut", false) -> ErrorCode.READ_TIMEOUT
        safeMessage.contains("WriteTimeOut", false) -> ErrorCode.WRITE_TIMEOUT
        safeMessage.contains("BlackListDeviceId", false) -> ErrorCode.CONNECTION_CREATION_FAILED
        safeMessage.contains("InvalidDeviceId", false) -> ErrorCode.CONNECTION_CREATION_FAILED
        else -> ErrorCode.INTERNAL_ERROR
    }
    return ElsException(code, safeMessage, this)
}

fun Comparable<Any>?.compareNullable(other: Comparable<Any>?): Int {
    // The identity check makes two nulls equal, and a null sorts before any value.
    if (this === other) return 0
    if (this == null) return -1
    if (other == null) return 1
    return this.compareTo(other)
}
