/*
 * refreshReady builds a coroutine block that acts once the signed-in account is READY.
 * accountRequest makes one HTTP call on the IO dispatcher through the discovery client, checks the
 * token, the custom headers and the body size before sending, and returns the status with the body
 * text.
 */
package app.remote.ui

import androidx.compose.runtime.MutableState
import app.remote.net.DiscoveryClient
import account.HttpResponseData
import app.network.ServerClock
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun refreshReady(
    signedInAccountId: String?,
    accountState: AccountState,
    manualConnect: () -> Unit,
    catalogRefreshBusy: MutableState<Boolean>,
    authError: MutableState<String?>,
    actionsVisible: MutableState<Boolean>,
    section: MutableState<SettingsTab>
): suspend CoroutineScope.() -> Unit = {
    // Once the account is ready, either reconnect or return to the device list.
    if (signedInAccountId != null && accountState.phase == AccountPhase.READY) {
        // A busy catalog refresh leads to manualConnect, and the screen state is left untouched.
        if (catalogRefreshBusy.value) {
            manualConnect()
        } else {
            authError.value = null
            actionsVisible.value = false
            section.value = SettingsTab.DEVICES
        }
    }
}

internal suspend fun accountRequest(
    client: DiscoveryClient,
    url: String,
    method: String,
    token: String?,
    headers: Map<String, String>,
    body: String?,
    contentType: String
): HttpResponseData = withContext(Dispatchers.IO) {
    val opened = client.executor(URL(url)) as HttpURLConnection
    try {
        opened.requestMethod = method
        opened.connectTimeout = 7_000
        opened.readTimeout = client.timeoutMillis
        opened.useCaches = false
        // Redirects are handed back to the caller rather than followed.
        opened.instanceFollowRedirects = false
        opened.setRequestProperty("Accept", "application/json")
        token?.let {
            // The token must be 32 to 16,384 characters with no spaces, control characters or DEL;
            // otherwise require throws before anything is sent.
            require(it.length in 32..16_384 && it.all { character -> character.code > 32 && character.code != 0x7f }) { "invalid-account-access-token" }
            opened.setRequestProperty("Authorization", "Bearer $it")
        }
        // Names must be X-Codow- plus 1 to 40 letters or hyphens, so X-Codow-Device passes and
        // X-Other fails; values must be 1 to 512 visible characters.
        val headerPattern = Regex("^X-Codow-[A-Za-z-]{1,40}$")
        headers.forEach { (name, value) ->
            require(headerPattern.matches(name) && value.length in 1..512 && value.all { character -> character.code > 32 && character.code != 0x7f }) { "invalid-account-request-header" }
            opened.setRequestProperty(name, value)
        }
        if (body != null) {
            val bytes = body.toByteArray(Charsets.UTF_8)
            // The limit of 524,288 bytes is measured after UTF-8 encoding, so multi-byte
            // characters count in full.
            require(bytes.size <= 512 * 1_024) { "account-request-size" }
            opened.doOutput = true
            opened.setFixedLengthStreamingMode(bytes.size)
            opened.setRequestProperty("Content-Type", contentType)
            opened.outputStream.use { it.write(bytes) }
        }
        val code = opened.responseCode
        // The server clock offset is updated from every response, error statuses included.
        ServerClock.updateOffset(opened)
        val stream = if (code in 200..299) opened.inputStream else opened.errorStream
        val text = client.readBody(stream)
        HttpResponseData(code, text)
    } finally {
        opened.disconnect()
    }
}
