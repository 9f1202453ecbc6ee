package app.remote.ui

import android.graphics.Bitmap

/**
 * One placeholder frame plus the account and host identity that produced it.
 */
data class RemoteLastFramePlaceholder(
    val accountId: String,
    val hostId: String,
    val bitmap: Bitmap,
)
