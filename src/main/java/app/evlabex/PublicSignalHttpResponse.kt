/*
 * Carries an HTTP status, its body and one capability flag.
 */
package app.evlabex

data class PublicSignalHttpResponse(
    val status: Int,
    val body: String,
    val authorizationEventWaitSupported: Boolean,
)
