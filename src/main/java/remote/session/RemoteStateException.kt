/*
 * An IllegalStateException that also carries a numeric code and an optional detail.
 */
package remote.session

internal class RemoteStateException(val code: Int, val detail: String?, message: String) : IllegalStateException(message)
