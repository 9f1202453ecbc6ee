/*
 * An AuthEventListener data class holding a request id and an Int retryAfterSeconds.
 */
package account

data class Sent(
    val requestId: String,
    val retryAfterSeconds: Int,
) : AuthEventListener
