/*
 * Encrypts one HTTP request into a single AES-GCM frame, posts it to a fixed channel endpoint on
 * the same host and port, and decrypts the framed reply into a status and UTF-8 body. sendRequest
 * finds the channel by token and takes the next value of its shared counter, which goes into the
 * frame prefix and the GCM nonce. The reply must carry that same sequence. Non-200 transport
 * results are not decrypted; they become a synthetic JSON error body.
 */
package app.network

import app.errors.LanChannelException
import app.http.RawHttpResponse
import app.security.LanUrlGuard
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import lan.ReplayWindow
import lan.LanProtocol
import lan.LanSecureChannel
import remote.session.RemoteHttp
import remote.session.RemoteHttpResponse
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.Locale
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Upper bound for both request and response sequence numbers; anything above it is rejected as a
 * counter error.
 */
private const val MAX_COUNTER = 9007199254740991L
private const val CONNECT_TIMEOUT_MS = 5000
private const val LAN_CHANNEL_MEDIA_TYPE = "application/vnd.codow.lan-channel.v1"

class LanChannelRequestCoroutine {

    suspend fun sendRequest(
        token: String,
        body: ByteArray?,
        maxBodyBytes: Int,
        url: String,
        method: String,
        contentType: String?,
        readTimeoutMs: Int,
        onSent: (() -> Unit)?,
    ): RemoteHttpResponse {
        // Token must be exactly 43 characters of letters, digits, underscore or hyphen; require
        // throws IllegalArgumentException otherwise.
        require(token.matches(Regex("^[A-Za-z0-9_-]{43}$"))) { "remote-token-format" }
        require(body == null || body.size <= maxBodyBytes) { "remote-request-size" }
        val entry = ReplayWindow.activeChannels[token] ?: throw LanChannelException("lan-channel-required")
        val channel = entry.channel
        val keys = channel.keys
        // Only plain http URLs without a fragment pass. Host and port are reused for the channel
        // URL, and file (path plus query) goes inside the ciphertext.
        val parsedUrl = URL(url)
        require(parsedUrl.protocol == "http" && parsedUrl.ref == null) { "remote-url" }
        val file = parsedUrl.file
        val bytes = body ?: ByteArray(0)
        // The sequence is taken before the frame checks below, so a call that later throws still
        // uses up its value.
        val sequence = channel.counter.incrementAndGet()
        if (sequence > MAX_COUNTER) {
            throw LanChannelException("lan-channel-counter")
        }
        val grant = keys.grantId
        val upperMethod = method.uppercase(Locale.ROOT)
        // Rejects the frame if the path is under 2 or over 4096 characters, lacks a leading slash,
        // starts with "//", or holds a space, control character, DEL or '#'.
        if (upperMethod !in LanSecureChannel.ALLOWED_METHODS ||
            file.length !in 2..4096 ||
            !file.startsWith("/") ||
            file.startsWith("//") ||
            file.any { it <= ' ' || it == '\u007f' || it == '#' } ||
            (contentType != null && !LanProtocol.isValidContentType(contentType))
        ) {
            throw LanChannelException("lan-channel-frame")
        }
        // The JSON header is concatenated by hand; a null contentType is written as the literal
        // null.
        val header = "{\"method\":" + LanProtocol.quote(upperMethod) +
            ",\"path\":" + LanProtocol.quote(file) +
            ",\"contentType\":" + (contentType?.let { LanProtocol.quote(it) } ?: "null") + "}"
        val requestKey = keys.c2sKey
        // Request body is capped at 16 MiB (16 × 1024 × 1024 bytes).
        if (bytes.size > 16777216) {
            throw LanChannelException("lan-channel-frame")
        }
        val charset = StandardCharsets.UTF_8
        val headerBytes = header.toByteArray(charset)
        // Plaintext: header length, JSON header, then the raw body.
        val plain = ByteBuffer.allocate(headerBytes.size + 4 + bytes.size)
            .putInt(headerBytes.size).put(headerBytes).put(bytes).array()
        // Repeats the upper check and adds the lower bound, which fails only if the counter yields
        // a value of zero or less.
        if (sequence < 1L || sequence > MAX_COUNTER) {
            throw LanChannelException("lan-channel-counter")
        }
        // Frame prefix: version byte followed by the 64-bit sequence, which also forms the GCM nonce.
        val prefix = ByteBuffer.allocate(9).put(1.toByte()).putLong(sequence).array()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(requestKey, "AES"),
            GCMParameterSpec(128, ByteArray(4) + prefix.copyOfRange(1, 9)),
        )
        // AAD ties the frame to the "req" direction, the prefix and the grant; the reply is
        // checked with "res".
        cipher.updateAAD(LanProtocol.aad("req", prefix, grant))
        val encrypted = cipher.doFinal(plain)
        // Wire frame: 9-byte prefix, ciphertext, then the 16-byte GCM tag that doFinal appends.
        val encryptedBody = prefix + encrypted
        val channelUrl = URL(parsedUrl.protocol, parsedUrl.host, parsedUrl.port, "/v1/remote/channel").toString()
        LanUrlGuard.check(channelUrl)
        val connection = URL(channelUrl).openConnection() as HttpURLConnection
        // Redirects are not followed, so the POST only reaches the host checked above.
        connection.instanceFollowRedirects = false
        val response = try {
            connection.requestMethod = "POST"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = readTimeoutMs
            connection.useCaches = false
            connection.setRequestProperty("Accept", LAN_CHANNEL_MEDIA_TYPE)
            connection.setRequestProperty("Content-Type", LAN_CHANNEL_MEDIA_TYPE)
            connection.setRequestProperty("X-Codow-Lan-Grant", grant)
            connection.doOutput = true
            connection.setFixedLengthStreamingMode(encryptedBody.size)
            connection.outputStream.use { stream ->
                stream.write(encryptedBody)
            }
            // Fires once the encrypted body is fully written, before waiting for the status.
            onSent?.invoke()
            val statusCode = connection.responseCode
            // On a non-200 status, at most 64 KiB of the error stream is read and then discarded.
            if (statusCode != 200) {
                RemoteHttp.readLimited(connection.errorStream, 65536)
                RawHttpResponse(statusCode, ByteArray(0))
            } else {
                // Media type is compared without parameters and case; a mismatch becomes status
                // 502.
                val mediaType = connection.contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
                if (mediaType != LAN_CHANNEL_MEDIA_TYPE) {
                    RemoteHttp.readLimited(connection.inputStream, 65536)
                    RawHttpResponse(502, ByteArray(0))
                } else {
                    // 16842752 is 16 MiB plus 64 KiB, leaving room for metadata and framing above
                    // the body limit.
                    RawHttpResponse(statusCode, RemoteHttp.readLimited(connection.inputStream, 16842752))
                }
            }
        } finally {
            connection.disconnect()
        }
        val result = if (response.status == 200) {
            val responseKey = keys.s2cKey
            val frame = response.body
            // 25 bytes is the minimum frame: a 9-byte prefix plus a 16-byte tag.
            if (frame.size < 25 || frame.size > 16842752 || frame[0] != 1.toByte()) {
                throw LanChannelException("lan-channel-frame")
            }
            val frameHeader = frame.copyOfRange(0, 9)
            val responseSequence = ByteBuffer.wrap(frameHeader, 1, 8).long
            if (responseSequence < 1L || responseSequence > MAX_COUNTER) {
                throw LanChannelException("lan-channel-counter")
            }
            val decipher = Cipher.getInstance("AES/GCM/NoPadding")
            decipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(responseKey, "AES"),
                GCMParameterSpec(128, ByteArray(4) + frameHeader.copyOfRange(1, 9)),
            )
            decipher.updateAAD(LanProtocol.aad("res", frameHeader, grant))
            val opened = try {
                decipher.doFinal(frame, 9, frame.size - 9)
            } catch (e: AEADBadTagException) {
                // A tag failure (wrong key, grant, direction or altered bytes) is reported as
                // lan-channel-auth.
                throw LanChannelException("lan-channel-auth")
            }
            // The sequence is compared only after authentication, so this error comes only from
            // genuine frames for another request.
            if (responseSequence != sequence) {
                throw LanChannelException("lan-channel-counter")
            }
            if (opened.size < 4) {
                throw LanChannelException("lan-channel-frame")
            }
            // For example, a metaLength of 30 puts the body at offset 34; lengths outside 2..8192
            // are rejected.
            val metaLength = ByteBuffer.wrap(opened, 0, 4).int
            if (metaLength !in 2..8192) {
                throw LanChannelException("lan-channel-frame")
            }
            val bodyStart = metaLength + 4
            if (bodyStart > opened.size) {
                throw LanChannelException("lan-channel-frame")
            }
            val meta = runCatching {
                LanSecureChannel.json.parseToJsonElement(String(opened, 4, metaLength, charset)).jsonObject
            }.getOrElse { throw LanChannelException("lan-channel-frame") }
            val content = opened.copyOfRange(bodyStart, opened.size)
            if (content.size > 16777216) {
                throw LanChannelException("lan-channel-frame")
            }
            // Metadata must have exactly these two keys, no more and no fewer.
            if (meta.keys != setOf("status", "contentType")) {
                throw LanChannelException("lan-channel-frame")
            }
            // Status must be a bare JSON number that fits an Int; the string "200" is rejected.
            val status = (meta["status"] as? JsonPrimitive)?.takeUnless { it.isString }?.intOrNull
                ?: throw LanChannelException("lan-channel-frame")
            if (status !in 100..599) {
                throw LanChannelException("lan-channel-frame")
            }
            val contentTypeElement = meta["contentType"]
            // contentType may be JSON null; any other value must be a valid content-type string.
            // It is checked but not returned.
            if (contentTypeElement != null && contentTypeElement !is JsonNull) {
                if (contentTypeElement !is JsonPrimitive) {
                    throw LanChannelException("lan-channel-frame")
                }
                contentTypeElement.takeIf { it.isString }?.content?.takeIf { LanProtocol.isValidContentType(it) }
                    ?: throw LanChannelException("lan-channel-frame")
            }
            RawHttpResponse(status, content)
        } else {
            // Statuses outside 400..599 become 502, so 304 gives 502 with code
            // lan-channel-rejected. Only 401 gets the code unauthorized.
            val status = if (response.status in 400..599) response.status else 502
            val errorBody = (
                "{\"error\":{\"code\":\"" +
                    (if (response.status == 401) "unauthorized" else "lan-channel-rejected") +
                    "\",\"message\":\"\u5c40\u57df\u7f51\u52a0\u5bc6\u901a\u9053\u62d2\u7edd\u4e86\u8bf7\u6c42\"}}"
                ).toByteArray(Charsets.UTF_8)
            RawHttpResponse(status, errorBody)
        }
        // A 12 MiB cap applies to the final body from either branch.
        if (result.body.size > 12582912) {
            throw IllegalArgumentException("remote-response-size")
        }
        // The body is decoded as UTF-8; invalid bytes are replaced rather than rejected.
        return RemoteHttpResponse(result.status, String(result.body, Charsets.UTF_8))
    }
}
