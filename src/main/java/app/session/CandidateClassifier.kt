/*
 * Labels a candidate pair as "lan" when both ends are host candidates on private addresses, as
 * "wan" when either end is server- or peer-reflexive and at least one known address is public, and
 * null otherwise. The private test accepts IPv6 unique-local and link-local prefixes and dotted
 * IPv4.
 */
package app.session

object CandidateClassifier {
    fun classifyCandidatePair(
        localType: String?,
        remoteType: String?,
        localAddress: String?,
        remoteAddress: String?,
    ): String? {
        if (
            localType == "host" &&
            remoteType == "host" &&
            isPrivateAddress(localAddress) &&
            isPrivateAddress(remoteAddress)
        ) {
            return "lan"
        }
        if (listOf(localType, remoteType).any { it == "srflx" || it == "prflx" } &&
            (localAddress != null && remoteAddress != null && (!isPrivateAddress(localAddress) || !isPrivateAddress(remoteAddress)))
        ) {
            return "wan"
        }
        return null
    }

    fun isPrivateAddress(address: String?): Boolean {
        val value = address ?: return false
        if (value.contains(':')) {
            // IPv6 unique-local (fc00::/7) or link-local (fe80::/10)
            return Regex("^(f[cd][0-9a-f]{2}:|fe[89ab][0-9a-f]:)", RegexOption.IGNORE_CASE).containsMatchIn(value)
        }
        val parts = value.split('.').map(String::toIntOrNull)
        if (parts.size != 4) return false
        return when {
            parts[0] == 10 -> true
            // Covers 172.16.x.x through 172.31.x.x.
            parts[0] == 172 && parts[1]?.let { it in 16..31 } == true -> true
            parts[0] == 192 && parts[1] == 168 -> true
            parts[0] == 169 && parts[1] == 254 -> true
            else -> false
        }
    }
}
