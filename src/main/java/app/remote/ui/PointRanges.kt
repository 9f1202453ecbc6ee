package app.remote.ui

import app.session.RemoteCursorSupport as SupportStatus

/** Fixed `(x, y)` points. */
internal object PointRanges {
    /**
     * Seven points, and the first one is the origin.
     */
    val points = listOf(
        0.0f to 0.0f,
        0.0f to 15.4f,
        3.5f to 11.9f,
        6.3f to 17.5f,
        9.1f to 16.1f,
        6.3f to 10.5f,
        11.9f to 10.5f,
    )

    /** False when [disabled] or when [support] is [SupportStatus.UNSUPPORTED]. */
    fun isSupported(disabled: Boolean, support: SupportStatus): Boolean {
        // The disabled flag wins over any support status.
        if (disabled) return false
        return support != SupportStatus.UNSUPPORTED
    }
}
