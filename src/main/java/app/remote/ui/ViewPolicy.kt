/*
 * Maps any view other than REMOTE or SETTINGS back to REMOTE.
 */
package app.remote.ui

object ViewPolicy {
    val allowedViews = listOf(ConnectionView.REMOTE, ConnectionView.SETTINGS)
    fun sanitizeView(view: ConnectionView) = if (view in allowedViews) view else ConnectionView.REMOTE
}
