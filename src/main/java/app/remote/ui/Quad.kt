/*
 * Plain value holding a state, an until string, and optional auto-renew and product id.
 */
package app.remote.ui

data class Quad(
    val state: String,
    val autoRenew: Boolean?,
    val until: String,
    val productId: String?
)
