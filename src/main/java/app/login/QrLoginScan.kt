/*
 * Carries a scanned login request: its id, its expiry time and the requesting desktop.
 */
package app.login

import java.time.Instant

data class QrLoginScan(
    val loginId: String,
    val expiresAt: Instant,
    val desktop: QrLoginDesktop,
)
