/*
 * Submitter holding a transport and the client that submissions call.
 */
package app.feedback

internal class TransportSubmitter(
    val transport: FeedbackTransport,
    val client: SanitizedProductFeedbackRepository,
) : ProductFeedbackSubmitter
