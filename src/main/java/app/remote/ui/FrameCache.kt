/*
 * Caches the last frame per account and host as one encrypted file. store stamps the frame with
 * the time, seals it with AES-GCM under a key from RemoteHelpers2, and writes it atomically under
 * a hashed name. retainHosts prunes unlisted hosts, and clear wipes the files and the keystore
 * entry, all under the vault's lock.
 */
package app.remote.ui

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher

internal class LastFrameVault(private val directory: File) {
    companion object {
        private const val PURPOSE = "codow-last-frame-v1"
        private val MAGIC = byteArrayOf('C'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte(), 1)

        /**
         * This is the same string that fileFor hashes, used as GCM associated data so a file only
         * decrypts for the account and host it was written for.
         */
        fun additionalData(accountVaultKey: String, hostId: String): ByteArray =
            "$PURPOSE\n$accountVaultKey\n$hostId".toByteArray(Charsets.UTF_8)

        /**
         * Both keys must be non-blank and at most 256 characters; store and retainHosts silently
         * skip anything else.
         */
        fun validScopeKeys(accountVaultKey: String, hostId: String): Boolean =
            !accountVaultKey.isBlank() && !hostId.isBlank() && accountVaultKey.length <= 256 && hostId.length <= 256
    }

    private val keyStore = RemoteHelpers2
    private val clock: () -> Long = { System.currentTimeMillis() }

    @Synchronized fun clear() {
        // This deletes every file, stray .tmp files included; the keystore alias removal below
        // ignores any error through runCatching.
        directory.listFiles()?.forEach { it.delete() }
        runCatching {
            val androidKeyStore = KeyStore.getInstance("AndroidKeyStore")
            androidKeyStore.load(null)
            if (androidKeyStore.containsAlias(PURPOSE)) {
                androidKeyStore.deleteEntry(PURPOSE)
            }
        }
    }

    /**
     * The name is 64 hex characters of SHA-256 plus .bin, so ids never appear on disk and each
     * account and host maps to one file.
     */
    private fun fileFor(accountVaultKey: String, hostId: String): File =
        File(directory, MessageDigest.getInstance("SHA-256").digest("$PURPOSE\n$accountVaultKey\n$hostId".toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) } + ".bin")

    @Synchronized fun retainHosts(accountVaultKey: String, hostIds: LinkedHashSet<String>) {
        // Any file not named for a valid listed host is deleted, including other accounts' frames
        // and leftover .tmp files.
        val keptNames = hostIds.filter { validScopeKeys(accountVaultKey, it) }.mapTo(LinkedHashSet()) { fileFor(accountVaultKey, it).name }
        directory.listFiles()?.forEach { file ->
            if (file.name !in keptNames) {
                file.delete()
            }
        }
    }

    /**
     * ScreenshotTask's name for [store]: the last frame of host [hostId] (the session it was taken in) for the account
     * [accountVaultKey]. Guess: its first argument is the host, as ScreenshotTask checks it against the live host.
     */
    fun send(hostId: String, bytes: ByteArray, accountVaultKey: String) = store(accountVaultKey, bytes, hostId)

    @Synchronized fun store(accountVaultKey: String, bytes: ByteArray, hostId: String) {
        if (!validScopeKeys(accountVaultKey, hostId) || bytes.isEmpty() || bytes.size > 1_500_000) return
        try {
            val stamped = ByteBuffer.allocate(bytes.size + 8).putLong(clock()).put(bytes).array()
            val additionalData = additionalData(accountVaultKey, hostId)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, keyStore.getOrCreateLastFrameKey(true))
                updateAAD(additionalData)
            }
            val encrypted = cipher.doFinal(stamped)
            val iv = cipher.iv
            require(iv.size in 12..16)
            // The layout is a 4-byte magic, a 1-byte IV length, the IV and then the ciphertext,
            // whose plaintext is an 8-byte timestamp followed by the frame; a 12-byte IV gives a
            // 17-byte header.
            val stored = ByteBuffer.allocate(5 + iv.size + encrypted.size).put(MAGIC).put(iv.size.toByte()).put(iv).put(encrypted).array()
            directory.mkdirs()
            val target = fileFor(accountVaultKey, hostId)
            val temporary = File(directory, "${target.name}.tmp")
            FileOutputStream(temporary).use { it.write(stored) }
            // Writing to .tmp and renaming keeps readers from seeing a half-written file; if the
            // rename fails, the target is removed and the rename retried, and a second failure
            // throws into the catch.
            if (!temporary.renameTo(target)) {
                target.delete()
                check(temporary.renameTo(target))
            }
        } catch (error: Throwable) {
            // Caching is best-effort; failures are ignored.
        }
    }
}
