/*
 * Turns a PNG image into an ordered list of JSON frames for a clipboard image transfer, builds the
 * matching cancel frame, and checks the receiver's result frame. The list holds one begin frame
 * with the size, chunk count and SHA-256 digest, then one Base64 chunk frame per 45,056-byte
 * slice, then one commit frame. Every frame and result carries the same request id, transfer id
 * and source id, and validateBinding checks these before any other work. Rejected input ends in
 * InvalidAccountDataException, so callers get either a complete frame list or an exception.
 */
package app.account

import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal object ClipboardImageProtocol {
    /**
     * Transfer ids are the prefix plus 12 to 96 URL-safe characters. Source ids are a window or
     * screen prefix plus up to 496 characters, and validateBinding also caps them at 512.
     */
    private val clipboardIdPattern = Regex("^clipboard_[A-Za-z0-9_-]{12,96}$")
    private val sourceIdPattern = Regex("^(?:window|screen):[A-Za-z0-9_.:-]{1,496}$")
    private val sha256Pattern = Regex("^[a-f0-9]{64}$")
    /**
     * These are the only error codes parseResult accepts from a failed result; any other value, or
     * a missing one, is rejected.
     */
    private val errorCodes = setOf(
        "clipboard-write-required",
        "session-expired",
        "source-unavailable",
        "binding-mismatch",
        "transfer-conflict",
        "transfer-not-found",
        "transfer-limit-exceeded",
        "chunk-out-of-order",
        "chunk-invalid",
        "size-mismatch",
        "hash-mismatch",
        "invalid-png",
        "transfer-timeout",
        "transfer-cancelled",
        "clipboard-write-failed"
    )

    /**
     * The returned list is ordered begin, then chunks by ascending chunkIndex, then commit. Only
     * the begin frame carries totalBytes, totalChunks and the digest of the whole image.
     */
    fun buildTransferFrames(
        requestId: Int,
        transferId: String,
        sourceId: String,
        png: ByteArray
    ): PublicClipboardImageTransfer {
        val binding = PublicClipboardImageBinding(requestId, transferId, sourceId)
        validateBinding(binding)
        // Up to 8 MiB, starting with the 8-byte PNG signature.
        if (png.size !in 8..8_388_608 || png.size < 8 ||
            !png.copyOf(8).contentEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        ) {
            failClipboardImage("Public clipboard payload must be a bounded PNG.", "invalid-public-clipboard-image")
        }
        // Ceiling division: a 100,000-byte PNG gives (100,000 + 45,055) / 45,056 = 3 chunks. The 8
        // MiB maximum gives 187, so the 1..256 check below holds for any size that passed the
        // check above.
        val totalChunks = (png.size + 45_056 - 1) / 45_056
        if (totalChunks !in 1..256) {
            failClipboardImage("Public clipboard chunk count is invalid.", "invalid-public-clipboard-image")
        }
        // Lowercase hex digest of the whole PNG; masking with 0xff keeps negative bytes from
        // formatting as sign-extended values.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(png)
            .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
        if (!sha256Pattern.matches(sha256)) {
            failClipboardImage("Public clipboard digest is invalid.", "invalid-public-clipboard-image")
        }

        val frames = buildList(totalChunks + 2) {
            add(
                buildJsonObject {
                    put("type", "clipboard-image-begin")
                    put("schemaVersion", 1)
                    put("requestId", requestId)
                    put("transferId", transferId)
                    put("sourceId", sourceId)
                    put("mimeType", "image/png")
                    put("totalBytes", png.size)
                    put("totalChunks", totalChunks)
                    put("sha256", sha256)
                }
            )
            repeat(totalChunks) { index ->
                val start = index * 45_056
                val end = minOf(start + 45_056, png.size)
                add(
                    buildJsonObject {
                        put("type", "clipboard-image-chunk")
                        put("schemaVersion", 1)
                        put("requestId", requestId)
                        put("transferId", transferId)
                        put("sourceId", sourceId)
                        put("chunkIndex", index)
                        // A full 45,056-byte slice encodes to 60,076 Base64 characters, which
                        // leaves room for the other fields under the 64 KiB frame limit checked
                        // below.
                        put("dataBase64", Base64.getEncoder().encodeToString(png.copyOfRange(start, end)))
                    }
                )
            }
            add(
                buildJsonObject {
                    put("type", "clipboard-image-commit")
                    put("schemaVersion", 1)
                    put("requestId", requestId)
                    put("transferId", transferId)
                    put("sourceId", sourceId)
                }
            )
        }
        // Each frame is measured as its UTF-8 serialized JSON, so long ids count against the limit
        // too; one oversized frame rejects the whole transfer.
        frames.forEach { frame ->
            if (frame.toString().encodeToByteArray().size > 65_536) {
                failClipboardImage("Public clipboard frame exceeds 64 KiB.", "public-clipboard-image-frame-too-large")
            }
        }
        return PublicClipboardImageTransfer(binding, ArrayList(frames))
    }

    /**
     * Builds the cancel frame for an already issued binding, and always uses the sender-cancelled
     * code.
     */
    fun buildCancel(binding: PublicClipboardImageBinding): JsonObject {
        validateBinding(binding)
        if ("sender-cancelled" !in setOf("sender-cancelled", "sender-timeout", "sender-replaced")) {
            failClipboardImage("Public clipboard cancel code is invalid.", "invalid-public-clipboard-image-cancel")
        }
        return buildJsonObject {
            put("type", "clipboard-image-cancel")
            put("schemaVersion", 1)
            put("requestId", binding.requestId)
            put("transferId", binding.transferId)
            put("sourceId", binding.sourceId)
            put("cancelCode", "sender-cancelled")
        }
    }

    /**
     * Checks a result frame against the binding it answers. The key set must match exactly, so a
     * success result that carries an errorCode, or any result with an extra field, is rejected.
     */
    fun parseResult(value: JsonObject, expected: PublicClipboardImageBinding): PublicClipboardImageResult {
        validateBinding(expected)
        val success = value["ok"]?.jsonPrimitive?.booleanOrNull
            ?: failClipboardImage("Public clipboard result outcome is invalid.", "invalid-public-clipboard-image-result")
        val expectedKeys = if (success) {
            setOf("type", "schemaVersion", "requestId", "transferId", "sourceId", "ok")
        } else {
            setOf("type", "schemaVersion", "requestId", "transferId", "sourceId", "ok", "errorCode")
        }
        // Type, schema version and all three binding fields must equal the expected values;
        // intOrNull also rejects a requestId that is not an integer.
        val bindingValid = value.keys == expectedKeys &&
            value["type"]?.jsonPrimitive?.contentOrNull == "clipboard-image-result" &&
            value["schemaVersion"]?.jsonPrimitive?.intOrNull == 1 &&
            value["requestId"]?.jsonPrimitive?.intOrNull == expected.requestId &&
            value["transferId"]?.jsonPrimitive?.contentOrNull == expected.transferId &&
            value["sourceId"]?.jsonPrimitive?.contentOrNull == expected.sourceId
        if (!bindingValid) failClipboardImage("Public clipboard result binding is invalid.", "public-clipboard-image-binding-mismatch")
        // A success result has no error code, and a failure returns only a code from errorCodes,
        // so callers can switch on that set.
        if (success) return PublicClipboardImageResult(errorCode = null)
        val errorCode = value["errorCode"]?.jsonPrimitive?.contentOrNull
        if (errorCode !in errorCodes) failClipboardImage("Public clipboard error code is invalid.", "invalid-public-clipboard-image-result")
        return PublicClipboardImageResult(errorCode = errorCode)
    }

    /**
     * requestId must be positive, and the length cap on sourceId is checked before its regex.
     */
    private fun validateBinding(binding: PublicClipboardImageBinding) {
        val valid = binding.requestId > 0 &&
            clipboardIdPattern.matches(binding.transferId) &&
            binding.sourceId.length <= 512 &&
            sourceIdPattern.matches(binding.sourceId)
        if (!valid) failClipboardImage("Public clipboard binding is invalid.", "invalid-public-clipboard-image-binding")
    }

    private fun failClipboardImage(
        message: String,
        errorCode: String
    ): Nothing = throw InvalidAccountDataException(message)
}
