/*
 * Holds one captured Opus audio packet; toString prints the bytes, not the array reference.
 */
package app.session

data class OpusPacket(
  val sequence: Long,
  val capturedAtMs: Long,
  val resume: Boolean,
  val opus: ByteArray
) {
  override fun toString() =
    "Packet(sequence=$sequence, capturedAtMs=$capturedAtMs, resume=$resume, opus=${opus.contentToString()})"
}
