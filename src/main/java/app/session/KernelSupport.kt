/*
 * Parses, checks, signs and verifies versioned JSON messages for the session kernel, and runs
 * timed background tasks around them. Incoming text goes through parseKernelMessage, then
 * verifySignature, which rebuilds the same signing input that addSignature signs.
 * validateChannelReady enforces the exact shape and expiry window of a ChannelReady reply.
 * runWithTimeout wraps a block's outcome as SyncContinuation or NoResult, which awaitReady
 * unwraps, and runRelayLoop keeps a relay credential fresh until it is told to stop or keeps
 * failing.
 */
package app.session

import app.account.CryptoCodec
import app.account.CryptoProviders
import app.account.DelegationVerifier
import app.account.PublicTurnCredential
import app.accountidentity.IdentityRepository
import app.remote.ui.LabelProvider
import app.remote.ui.LiteralText
import app.remote.ui.ResourceString
import java.security.Signature
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object KernelSupport {
    /**
     * Backoff steps indexed by the consecutive failure count in runRelayLoop: failure 1 waits 15
     * s, failure 2 waits 30 s, and failures 3 to 5 wait 60 s.
     */
    val RETRY_DELAYS_MS = longArrayOf(15_000, 30_000, 60_000)

    fun parseKernelMessage(message: String): JsonObject {
        // Counts UTF-8 bytes, not characters, so an empty message fails and the cap is 96 KiB;
        // jsonObject then throws if the top level is not an object.
        require(message.toByteArray().size in 1..98_304) { "kernel-message-size" }
        val parsed = Json.parseToJsonElement(message).jsonObject
        require(parsed["version"]?.jsonPrimitive?.intOrNull == 1) { "kernel-version" }
        return parsed
    }

    fun buildSigningInput(message: JsonObject): String {
        // Dropping signatureBase64 lets a signed message reproduce exactly the bytes that were
        // signed before that field was added.
        return "codow-session-kernel/v1\n" + CryptoCodec.serializeElement(JsonObject(message.filterKeys { it != "signatureBase64" }))
    }

    /**
     * Non-null text always wins; i is used only when text is null.
     */
    fun wrapValue(i: Int, text: String?): LabelProvider = if (text != null) LiteralText(text) else ResourceString(i)

    fun isValidViewSize(view: RemoteViewSize): Boolean {
        // Widening to Long keeps smallest * 4 from overflowing Int. Example: 4000x1000 passes
        // because 4000 <= 4000, while 4001x1000 fails.
        val largest = maxOf(view.width, view.height).toLong()
        val smallest = minOf(view.width, view.height).toLong()
        return view.width in 1..32_768 && view.height in 1..32_768 && largest <= smallest * 4
    }

    fun validateChannelReady(message: JsonObject, tokenExpiresAt: Instant, now: Instant) {
        // The key set must match exactly, so any extra or missing key fails; only renewalVersion
        // and cancelCodeVersion are optional.
        require(
            message.keys == setOf("version", "type", "requestId", "generation", "channelId", "expiresAt") +
                (if ("renewalVersion" in message) setOf("renewalVersion") else emptySet()) +
                (if ("cancelCodeVersion" in message) setOf("cancelCodeVersion") else emptySet()),
        )
        // When present, the optional versions must equal the unquoted number 1, so a quoted "1" is
        // rejected.
        require(message["renewalVersion"] == null || message["renewalVersion"] == JsonPrimitive(1))
        require(message["cancelCodeVersion"] == null || message["cancelCodeVersion"] == JsonPrimitive(1))
        require(message["version"]?.jsonPrimitive?.intOrNull == 1)
        require(message["type"]?.jsonPrimitive?.content == "ChannelReady")
        require(message["requestId"]?.jsonPrimitive?.content == "hello_android")
        require(message["generation"]?.jsonPrimitive?.longOrNull == 0L)
        val channelId = message.getValue("channelId").jsonPrimitive.content
        // channelId must be 8 to 128 letters, digits, underscores or hyphens.
        require(Pattern.compile("[A-Za-z0-9_-]{8,128}").matcher(channelId).matches())
        val expires = Instant.parse(message.getValue("expiresAt").jsonPrimitive.content)
        // Expiry must be strictly after now and may equal, but not pass, the token's expiry; a
        // malformed timestamp throws from Instant.parse.
        require(expires.isAfter(now) && !expires.isAfter(tokenExpiresAt)) { "kernel-channel-expiry" }
    }

    fun verifySignature(
        message: JsonObject,
        publicKey: String,
        controllerDeviceId: String?,
        hostDeviceId: String?,
        now: Instant,
    ): Boolean =
        runCatching {
            // Any exception below, including a failed require or a missing key, turns into false
            // through getOrDefault.
            val signature = message.getValue("signatureBase64").jsonPrimitive.content
            // 86 base64 characters plus "==" decode to 64 bytes, the Ed25519 signature length.
            require(Pattern.compile("^[A-Za-z0-9+/]{86}==$").matcher(signature).matches())
            // Delegated signing is allowed for only four message types, and both device ids must
            // be non-null or the result is false.
            if (message.containsKey("hostServiceDelegation")) {
                require(
                    message["type"]?.jsonPrimitive?.content in
                        setOf("HostDecision", "Signal", "Cancel", "LeaseRenew"),
                )
                DelegationVerifier.verifyDelegation(
                    message.getValue("hostServiceDelegation").jsonObject,
                    "kernel",
                    buildSigningInput(message).toByteArray(),
                    signature,
                    requireNotNull(controllerDeviceId),
                    requireNotNull(hostDeviceId),
                    publicKey,
                    now,
                )
            } else {
                // Without a delegation, the signature is checked directly against publicKey.
                CryptoProviders.eD25519Signature.run {
                    initVerify(CryptoCodec.parseEd25519PublicKey(publicKey))
                    update(buildSigningInput(message).toByteArray())
                    verify(CryptoCodec.decodeBase64(signature))
                }
            }
        }.getOrDefault(false)

    internal suspend fun awaitReady(delayMillis: Long, flow: suspend () -> RemoteApplicationFrame): RemoteRegion? {
        delay(delayMillis)
        // Returns a region only when flow finishes within 8 s with status "ready"; a timeout, an
        // error or any other status gives null.
        return ((runWithTimeout(8_000, flow) as? SyncContinuation)?.value as? RemoteApplicationFrame)?.takeIf { it.status == "ready" }?.region
    }

    suspend fun runWithTimeout(timeoutMillis: Long, block: suspend () -> Any?): Any? =
        try {
            // withTimeoutOrNull yields null both on timeout and when the block itself returns
            // null, and both cases become NoResult.
            withTimeoutOrNull(timeoutMillis) { DelayedBlockCoroutine(block, 1)() }?.let { SyncContinuation(it) } ?: NoResult
        } catch (ignored: CancellationException) {
            // Rethrows if the caller's own coroutine was cancelled, so only cancellation raised
            // inside the block is turned into NoResult.
            coroutineContext.ensureActive()
            NoResult
        } catch (ignored: Exception) {
            NoResult
        }

    internal suspend fun runRelayLoop(
        credential: PublicTurnCredential,
        nowMillis: () -> Long,
        shouldContinue: () -> Boolean,
        refresh: suspend () -> PublicTurnCredential,
        accept: (PublicTurnCredential) -> Boolean,
        delayer: DelayContinuation,
        dispatcher: (String) -> Unit,
    ) {
        // Counts consecutive failed refreshes and is reset to zero by each success.
        var failures = 0
        var currentExpiry = Instant.parse(credential.expiresAt).toEpochMilli()
        while (true) {
            val now = nowMillis()
            // Refresh 90 s before expiry (at least 30 s out); failures back off and stop after six in a row.
            val delayMillis = when {
                failures !in 0..5 -> null
                // Example with no failures: expiry 600 s away waits 510 s, while expiry 100 s away
                // waits the 30 s floor.
                failures > 0 -> RETRY_DELAYS_MS[minOf(failures, RETRY_DELAYS_MS.size) - 1]
                else -> maxOf(30_000L, currentExpiry - 90_000L - now)
            }
            if (delayMillis == null) break
            delayer(delayMillis)
            // A stop requested during the wait or the refresh returns without dispatching
            // "stopped".
            if (!shouldContinue()) return
            val priorExpiry = currentExpiry
            val outcome = runCatching {
                val refreshed = refresh()
                // Because runCatching is inline, this return leaves runRelayLoop itself.
                if (!shouldContinue()) return
                val nextExpiry = Instant.parse(refreshed.expiresAt).toEpochMilli()
                // The new credential must still be in the future and must not expire earlier than
                // the current one; an equal expiry is accepted.
                check(nextExpiry > nowMillis() && nextExpiry >= priorExpiry) { "relay-credential-not-newer" }
                check(accept(refreshed)) { "relay-credential-refused" }
                currentExpiry = nextExpiry
                failures = 0
                dispatcher("refreshed")
            }
            val error = outcome.exceptionOrNull()
            // Cancellation is rethrown so runCatching cannot swallow it and keep the loop running.
            if (error is CancellationException) throw error
            if (error != null) {
                dispatcher("failed")
                failures += 1
            }
        }
        // Reached only after six failures in a row.
        dispatcher("stopped")
    }

    /**
     * The signature comes from identity.loadRecord applied to the signing input, and it replaces
     * any existing signatureBase64 entry.
     */
    suspend fun addSignature(message: JsonObject, identity: IdentityRepository): JsonObject =
        JsonObject(
            message + (
                "signatureBase64" to JsonPrimitive(
                    identity.loadRecord(buildSigningInput(message)),
                )
            ),
        )
}
