/*
 * Groups the account, session, connection-attempt, sender and receiver ids expected for a signal.
 */
package app.account

public data class PublicSignalExpectedBinding(
    val accountId: String,
    val sessionId: String,
    val connectionAttemptId: String,
    val fromDeviceId: String,
    val toDeviceId: String
)
