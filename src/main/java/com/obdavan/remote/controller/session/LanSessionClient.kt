/*
 * Opens an authenticated LAN session with a host the controller has already paired with. It first
 * checks the discovery record against the stored pairing. It then posts a signed session request
 * carrying a fresh X25519 public key and nonce, and validates every field of the host's signed
 * grant. Next it derives key material from the ephemeral key agreement and both nonces, and uses
 * it to decrypt the AES-GCM session token bound to the grant's fields. Finally it records a secure
 * channel in the shared ReplayWindow cache under that token and returns the session description.
 */
package com.obdavan.remote.controller.session

import app.account.CapabilityPolicy
import app.account.CryptoCodec
import app.account.CryptoProviders
import app.accountidentity.IdentityRepository
import com.obdavan.remote.controller.trust.PairedHost
import crypto.DigestUtil
import discovery.CachedItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import lan.CacheEntry
import lan.ControllerLanSession
import lan.LanSecureChannel
import lan.ReplayWindow
import app.network.HttpBodyReader
import java.nio.charset.StandardCharsets
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.time.Instant
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class LanSessionClient(private val identityProvider: IdentityRepository) {
    /**
     * ignoreUnknownKeys lets a grant carrying fields not declared in LanSessionGrant still decode
     * instead of failing.
     */
    private val jsonCodec: Json = Json { ignoreUnknownKeys = true }
    private val httpClient = HttpBodyReader()

    suspend fun openLanSession(
        host: CachedItem,
        pairedHost: PairedHost,
        nowInstant: Instant = Instant.now(),
    ): ControllerLanSession {
        val connection = host.payload.connection
        // A null remotePort means the host offers no paired LAN session, so the call fails before
        // any key is generated.
        val remotePort = connection.remotePort ?: throw IllegalArgumentException("Host 未开放已配对LAN会话")
        val hostIdentity = host.payload.identity
        require(connection.mode == "lan-paired") { "Host 未进入已配对LAN模式" }
        // The discovered device id and fingerprint must both match a pairing record in the
        // "trusted" state, and that record must allow "lan" with at least "visual.view".
        require(pairedHost.deviceId == hostIdentity.deviceId && pairedHost.trustState == "trusted") { "Host 配对记录无效" }
        require(pairedHost.publicKeyFingerprintSha256 == hostIdentity.publicKeyFingerprintSha256) { "Host 发现指纹与配对记录不一致" }
        require(pairedHost.allowedTransports.contains("lan") && pairedHost.grantedCapabilities.contains("visual.view")) { "Host 配对记录没有LAN画面权限" }

        val controllerIdentity = identityProvider.currentDeviceIdentity()
        val controllerEcdh = CryptoProviders.x25519KeyPairGenerator.generateKeyPair()
        // "visual.view" is always requested. "input.control" is added only if the pairing grants
        // it and the host advertises a pointer or keyboard. For example, a pairing granting
        // input.control and clipboard.write to a host with neither input device yields
        // [visual.view, clipboard.write].
        val requestedCapabilities = mutableListOf("visual.view")
        val remoteControl = host.payload.remoteControl.capabilities
        if (pairedHost.grantedCapabilities.contains("input.control") && (remoteControl.pointer || remoteControl.keyboard)) {
            requestedCapabilities.add("input.control")
        }
        if (pairedHost.grantedCapabilities.contains("clipboard.read")) {
            requestedCapabilities.add("clipboard.read")
        }
        if (pairedHost.grantedCapabilities.contains("clipboard.write")) {
            requestedCapabilities.add("clipboard.write")
        }
        // The capability list is filtered twice: once to known capabilities, then back against the
        // pairing grants. The request expires 30 seconds after nowInstant.
        val requestPayload = LanSessionRequestPayload(
            controllerDeviceId = controllerIdentity.deviceId,
            hostDeviceId = pairedHost.deviceId,
            requestedCapabilities = CapabilityPolicy.filterKnownCapabilities(requestedCapabilities)
                .filter(pairedHost.grantedCapabilities::contains),
            controllerEphemeralPublicKeySpkiBase64 =
                CryptoCodec.encodeBase64(controllerEcdh.public.encoded),
            controllerNonce = CryptoCodec.generateRandomToken(24),
            issuedAt = CryptoCodec.formatInstant(nowInstant),
            expiresAt = CryptoCodec.formatInstant(nowInstant.plusSeconds(30)),
        )
        // The signature is produced over the JSON element of the payload, not over the request
        // body string built below.
        val request = LanSessionRequest(
            payload = requestPayload,
            signatureAlgorithm = "ed25519",
            signatureBase64 = identityProvider.loadRecordFor(
                jsonCodec.encodeToJsonElement(LanSessionRequestPayload.serializer(), requestPayload),
            ),
        )
        val sessionUrl = "http://${host.address}:$remotePort/v1/remote/session"
        val requestBody = jsonCodec.encodeToString(LanSessionRequest.serializer(), request)
        // The POST runs on the IO dispatcher over plain http, so the session token never appears
        // in clear and only arrives encrypted inside the grant.
        val response = withContext(Dispatchers.IO) {
            httpClient.postJson(sessionUrl, requestBody)
        }
        if (response.status !in 200..299) {
            throw IllegalArgumentException("Host 会话授权失败（HTTP ${response.status}）")
        }
        val grant = jsonCodec.decodeFromString(LanSessionGrant.serializer(), response.body)
        val payload = grant.payload
        require(grant.signatureAlgorithm == "ed25519") { "Host 会话签名算法无效" }
        require(payload.protocolVersion == 2 &&
            payload.service == "arc-lan-session-grant") { "Host 会话授权版本无效" }
        // grantId must be "grant_" followed by exactly 36 characters drawn from hex digits and
        // hyphens.
        require(Pattern.compile("^grant_[0-9a-f-]{36}$").matcher(payload.grantId).matches()) { "Host 会话授权ID无效" }
        require(payload.hostDeviceId == pairedHost.deviceId && payload.controllerDeviceId == requestPayload.controllerDeviceId) {
            "Host 会话身份不一致"
        }
        // Echoing the controller nonce ties this grant to this request rather than to an earlier
        // one.
        require(payload.controllerNonce == requestPayload.controllerNonce) { "Host 会话随机数不一致" }
        // The grant's port must equal the discovered remotePort, and no workspace port may be
        // present.
        require(payload.remotePort == host.payload.connection.remotePort && payload.workspacePort == null) { "Host 会话端口不一致" }
        require(Pattern.compile("^[A-Za-z0-9_-]{22,64}$").matcher(payload.hostNonce).matches()) { "Host 会话随机数无效" }
        require(payload.grantedCapabilities.isNotEmpty()) { "Host 会话没有能力" }
        // A list such as [visual.view, visual.view] fails here, because distinct() shortens it.
        require(payload.grantedCapabilities.distinct() == payload.grantedCapabilities) { "Host 会话能力重复" }
        require(payload.grantedCapabilities.none { it !in requestPayload.requestedCapabilities }) { "Host 会话能力越权" }
        require(payload.grantedCapabilities.none { it !in pairedHost.grantedCapabilities }) { "Host 会话超出配对能力" }
        CapabilityPolicy.requireKnownCapabilities("Host 会话包含已停用功能", payload.grantedCapabilities)
        require(payload.encryptedToken.algorithm == "aes-256-gcm") { "Host 会话令牌算法无效" }
        val issuedAt = Instant.parse(payload.issuedAt)
        val expiresAt = Instant.parse(payload.expiresAt)
        // issuedAt may lie up to 5 seconds ahead of nowInstant. With now at 12:00:00, an issuedAt
        // of 12:00:04 passes but 12:00:06 fails. expiresAt must be later than both now and
        // issuedAt.
        require(!issuedAt.isAfter(nowInstant.plusSeconds(5)) && expiresAt.isAfter(nowInstant) &&
            expiresAt.isAfter(issuedAt)) { "Host 会话授权已过期" }
        // The lifetime from issue to expiry is capped at 605 seconds.
        require(Duration.between(issuedAt, expiresAt) <= Duration.ofSeconds(605)) { "Host 会话授权时长无效" }
        require(CryptoCodec.decodeBase64(payload.hostEphemeralPublicKeySpkiBase64).size <= 512) { "Host 临时密钥过大" }
        // The decoded bytes are discarded. These calls only exercise decoding of the token fields
        // before the signature check.
        CryptoCodec.decodeBase64(payload.encryptedToken.ivBase64)
        CryptoCodec.decodeBase64(payload.encryptedToken.ciphertextBase64)
        CryptoCodec.decodeBase64(payload.encryptedToken.authTagBase64)

        // The payload is re-encoded and serialized by CryptoCodec, then verified against the
        // public key stored with the pairing rather than any key from discovery.
        val claims = jsonCodec.encodeToJsonElement(LanSessionGrantPayload.serializer(), payload)
        val verifier = CryptoProviders.eD25519Signature.apply {
            initVerify(CryptoCodec.parseEd25519PublicKey(pairedHost.publicKeySpkiBase64))
            update(CryptoCodec.serializeElement(claims).toByteArray(StandardCharsets.UTF_8))
        }
        require(verifier.verify(CryptoCodec.decodeBase64(grant.signatureBase64))) { "Host 会话授权签名无效" }
        // The host's ephemeral key arrives as X.509 SPKI bytes and is combined with the
        // controller's ephemeral private key to produce the shared secret.
        val hostEcdh = CryptoProviders.x25519KeyFactory.generatePublic(X509EncodedKeySpec(CryptoCodec.decodeBase64(payload.hostEphemeralPublicKeySpkiBase64)))
        val sharedSecret = CryptoProviders.x25519KeyAgreement.apply {
            init(controllerEcdh.private); doPhase(hostEcdh, true)
        }.generateSecret()
        // The nonces are joined with a NUL byte, controller first, and the label lists the host id
        // before the controller id. Swapping either order derives different key material.
        val keyMaterial = DigestUtil.deriveKey(
            sharedSecret,
            "${requestPayload.controllerNonce}\u0000${payload.hostNonce}"
                .toByteArray(StandardCharsets.UTF_8),
            "ARC-LAN-SESSION-V1\u0000${pairedHost.deviceId}\u0000${controllerIdentity.deviceId}"
                .toByteArray(StandardCharsets.UTF_8),
        )
        // The additional authenticated data joins grant fields with NUL bytes. A change to the
        // grant id, either device id, either nonce, the port or the expiry makes doFinal fail
        // authentication.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(keyMaterial, "AES"),
                GCMParameterSpec(128, CryptoCodec.decodeBase64(payload.encryptedToken.ivBase64)))
            updateAAD(listOf(
                "ARC-LAN-SESSION-V1", payload.grantId, payload.hostDeviceId,
                payload.controllerDeviceId, payload.controllerNonce, payload.hostNonce,
                payload.remotePort.toString(), payload.expiresAt,
            ).joinToString("\u0000").toByteArray(StandardCharsets.UTF_8))
        }
        // The tag is appended to the ciphertext because the JCE GCM cipher expects it at the end
        // of its input.
        val sessionToken = String(cipher.doFinal(
            CryptoCodec.decodeBase64(payload.encryptedToken.ciphertextBase64) +
                CryptoCodec.decodeBase64(payload.encryptedToken.authTagBase64)), StandardCharsets.UTF_8)
        // The decrypted token must be exactly 43 characters drawn from letters, digits, underscore
        // and hyphen.
        require(Pattern.compile("^[A-Za-z0-9_-]{43}$").matcher(sessionToken).matches()) { "Host 会话令牌解密结果无效" }

        val secureChannel = LanSecureChannel(
            keyMaterial = keyMaterial,
            grantId = payload.grantId,
        )
        val channelExpiresAt = Instant.parse(payload.expiresAt)
        // Pruning uses the live clock rather than nowInstant, so a caller-supplied time does not
        // affect which cached channels count as expired.
        val now = Instant.now()
        val activeChannels = ReplayWindow.activeChannels
        // Entries whose expiry is at or before now are dropped before the new channel is inserted.
        activeChannels.entries.removeIf { !it.value.expiresAt.isAfter(now) }
        // The cache is keyed by session token, so an identical token replaces the earlier channel.
        activeChannels[sessionToken] = CacheEntry(secureChannel, channelExpiresAt)
        // Keep at most 8 channels, evicting the one that expires first.
        while (activeChannels.size > 8) {
            // With 9 entries, the one expiring first is removed, which can be the channel just
            // added. remove(key, value) deletes only if that key still maps to that entry.
            val earliest = activeChannels.entries.minByOrNull { it.value.expiresAt } ?: break
            activeChannels.remove(earliest.key, earliest.value)
        }
        // The service URL uses the grant's port, which the check above has already required to
        // equal the discovered port.
        return ControllerLanSession(
            hostDeviceId = pairedHost.deviceId,
            hostDisplayName = host.payload.identity.displayName,
            remoteServiceUrl = "http://${host.address}:${payload.remotePort}",
            token = sessionToken,
            expiresAt = payload.expiresAt,
            grantedCapabilities = payload.grantedCapabilities,
        )
    }
}
