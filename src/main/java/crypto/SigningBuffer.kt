/*
 * Collects message bytes as a ByteArrayOutputStream and passes the written range (buf up to count)
 * to a Codec or to CryptoCore to sign or verify. Each of decrypt, open, sign and verify calls
 * reset after its operation or on its wrong-size branch, so collected bytes serve one operation.
 * For modes 4 and 5, reset zeroes the written bytes under the lock before setting count to 0;
 * other modes use the stream's own reset. The signing and verifying methods hold the instance
 * lock.
 */
package crypto

import curve.CryptoCore
import keys.Codec
import keys.KeyPair2
import keys.PublicKey2
import keys.SigningParams

import java.io.ByteArrayOutputStream
import java.util.Arrays

/**
 * Collects a message and signs or verifies it with the collected bytes, clearing them afterwards.
 */
internal class SigningBuffer : ByteArrayOutputStream {

  internal constructor(byte: Byte, mode: Int) : super() {
    this.mode = mode
  }

  internal constructor(size: Int) : super(size) {
    // A buffer created with an initial size gets mode 6, so its reset is the plain one.
    mode = 6
  }

  val mode: Int

  public override fun reset() {
    when (mode) {
      // Wipe the written bytes before discarding them
      4, 5 -> synchronized(this) {
        Arrays.fill(buf, 0, count, 0.toByte())
        count = 0
      }
      else -> super.reset()
    }
  }

  internal fun getBuffer(): ByteArray {
    return when (mode) {
      0 -> buf
      1 -> buf
      2 -> buf
      3 -> buf
      else -> buf
    }
  }

  @Synchronized
  internal fun decrypt(ctx: Codec, privateKey: ByteArray?): ByteArray? {
    val plainText = ByteArray(114)
    ctx.signInto(privateKey, buf, plainText, count)
    reset()
    return plainText
  }

  internal fun open(client: SigningParams?, ctx: ByteArray?, ciphertext: ByteArray?): Boolean {
    synchronized(this) {
      // Only a 114-byte ciphertext is checked; any other length resets and returns false. The
      // context must be non-null and at most 255 bytes, so 256 bytes throws
      // IllegalArgumentException.
      if (114 == ciphertext!!.size) {
        client!!
        if (ctx == null) {
          throw NullPointerException("'ctx' cannot be null")
        }
        if (ctx.size > 255) {
          throw IllegalArgumentException("ctx")
        }
        val reply: Boolean = CryptoCore.verifyWithContext(ciphertext, client.keyData, ctx, 0.toByte(), buf, count)
        reset()
        return reply
      }
      reset()
    }
    return false
  }

  @Synchronized
  internal fun sign(pair: KeyPair2): ByteArray? {
    val result =  ByteArray(64) { 0 }
    val publicKey = pair.publicKey()
    // The public key is first encoded into 32 bytes, and that encoding is passed to sign together
    // with the private key data.
    val encodedKey = ByteArray(32)
    CryptoCore.encodePublicKey(publicKey.publicKeyData, encodedKey, 0)
    CryptoCore.sign(pair.privateKeyData, encodedKey, 0.toByte(), buf, count,
      result)
    reset()
    return result
  }

  fun clear() {
    // Unlike reset, this zeroes the whole backing array and leaves count unchanged.
    Arrays.fill(buf, 0.toByte())
  }

  @Synchronized
  internal fun verify(publicKey: PublicKey2?, signature: ByteArray?): Boolean {
    // A signature of any length other than 64 resets the buffer and returns false without
    // verifying.
    if (64 != signature!!.size) {
      reset()
      return false
    }
    val result: Boolean = CryptoCore.verify(signature, publicKey!!.publicKeyData, 0.toByte(), buf, count)
    reset()
    return result
  }
}
