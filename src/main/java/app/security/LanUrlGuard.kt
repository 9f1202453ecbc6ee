package app.security

import app.errors.LanChannelException
import java.net.InetAddress
import java.net.URL

/** Lets LAN channel requests go only to plain-HTTP hosts on a private, link-local or loopback IPv4 address. */
object LanUrlGuard {
    fun check(url: String) {
        val parsed = runCatching { URL(url) }.getOrNull() ?: throw LanChannelException("remote-url")
        val host = parsed.host
        if (parsed.protocol != "http" || !host.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$"))) {
            throw LanChannelException("remote-url")
        }
        val address = InetAddress.getByName(host)
        if (!(address.isSiteLocalAddress || address.isLinkLocalAddress || address.isLoopbackAddress)) {
            throw LanChannelException("remote-url")
        }
    }
}
