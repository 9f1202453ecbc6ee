/*
 * Verifies a reminder device's encryption registration against the server. The registration check
 * requires the echoed response to equal what was sent, and the directory check requires the
 * fetched directory to match.
 */
package app.remote.ui

import app.evlabex.AuthenticatedPublicSignalClient
import com.obdavan.remote.controller.reminder.ReminderDeviceEncryptionRegistrationV1

suspend fun AuthenticatedPublicSignalClient.checkEncryptionRegistration(
    registration: ReminderDeviceEncryptionRegistrationV1,
) {
    val response = client.registerEncryptionKey(registration)
    check(response == registration) { "reminder-encryption-key-response-mismatch" }
}

suspend fun AuthenticatedPublicSignalClient.checkEncryptionDirectory(
    registration: ReminderDeviceEncryptionRegistrationV1,
) {
    val directory = client.fetchEncryptionDirectory()
    val matches = directory.devices.filter {
            it.deviceId == registration.deviceId
        }
    // Requires exactly one directory entry for the device, equal to the registration; zero,
    // duplicate or differing entries fail.
    check(matches.size == 1 && matches.single() == registration) {
        "reminder-encryption-directory-mismatch"
    }
}
