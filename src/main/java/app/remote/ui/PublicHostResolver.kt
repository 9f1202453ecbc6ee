/*
 * Looks up a stored paired host by id and accepts it as a public host only when every stored field
 * passes the checks below. Otherwise it throws IllegalArgumentException with a short reason code.
 * The result pairs the stored host with the subset of its capabilities found in
 * allowedCapabilities.
 */
package app.remote.ui

import app.pairing.PairingStore
import com.obdavan.remote.controller.trust.PairedHost

/**
 * Public Host 条目的解析与校验。
 */
object PublicHostResolver {
    /** 公开 Host 默认 grant 能力。 */
    val defaultCapabilities = listOf(
        "visual.view",
        "input.control"
    )

    /**
     * clipboard.write is accepted here but is not in defaultCapabilities. Any other capability
     * string is dropped by the filter rather than rejected.
     */
    val allowedCapabilities = setOf(
        "visual.view",
        "input.control",
        "clipboard.write"
    )

    /**
     * 按 publicHostId 从存储里找回对应的 PairedHost，并校验：
     * 1. entry 不存在 → `paired-host-not-found`；
     * 2. id、账号、信任状态以及通道（恰好 lan + relay）都必须匹配；
     * 3. grantedCapabilities 不得重复，过滤后必须包含 visual.view；
     * 4. grantedCapabilities 漂移 → `public-authorization-changed`，强制重新配对。
     */
    suspend fun resolvePublicHost(
        pairingStore: PairingStore,
        publicHostId: String,
        accountId: String,
        authorization: List<String>?
    ): PublicHostResult {
        val entry = pairingStore.findHost(publicHostId)
            ?: throw IllegalArgumentException("paired-host-not-found")
        val allowedTransports = entry.allowedTransports
        val grantedCapabilities = entry.grantedCapabilities
        require(entry.deviceId == publicHostId) { "public-host-id-mismatch" }
        require(entry.ownerAccountId == accountId) { "public-host-account-mismatch" }
        require(entry.trustState == "trusted" && entry.revokedAt == null) { "public-host-not-trusted" }
        // For example, ["relay", "lan"] passes, while ["lan", "lan"] and ["lan", "relay", "relay"]
        // fail.
        require(allowedTransports.size == 2 && allowedTransports.toSet() == setOf("lan", "relay")) { "public-relay-not-allowed" }
        require(grantedCapabilities.distinct() == grantedCapabilities) { "public-capability-invalid" }
        val granted = grantedCapabilities
            .filter { it in allowedCapabilities }
        require("visual.view" in granted) { "public-visual-view-required" }
        authorization?.let {
            // List equality is order-sensitive, so the same capabilities in another order also
            // count as changed.
            require(granted == it) { "public-authorization-changed" }
        }
        // host keeps the unfiltered stored capability list, while grantedCapabilities carries only
        // the filtered one.
        return PublicHostResult(
            host = entry.copy(
                allowedTransports = allowedTransports.toList(),
                grantedCapabilities = grantedCapabilities.toList()
            ),
            grantedCapabilities = granted.toList()
        )
    }
}
