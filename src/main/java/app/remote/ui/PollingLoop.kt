/*
 * Writes the current time into sink every 500 ms until session.resendAtMillis, then writes once
 * more so the final value is at or past the deadline.
 */
package app.remote.ui

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

internal class PollingLoop(
    private val session: LoginDeviceVerificationUiState,
    private val sink: MutableLongState,
) {
    suspend fun pollUntilDeadline() {
        while (System.currentTimeMillis() < session.resendAtMillis) {
            sink.longValue = System.currentTimeMillis()
            delay(500)
        }
        sink.longValue = System.currentTimeMillis()
    }
}
