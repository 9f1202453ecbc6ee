/*
 * Links a request number to a transfer and its source identifier.
 */
package app.account

data class PublicClipboardImageBinding(
  val requestId: Int,
  val transferId: String,
  val sourceId: String,
)
