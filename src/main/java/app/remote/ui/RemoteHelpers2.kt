/*
 * Holds remote-session helpers. A send wait uses a shared AtomicInteger to tell delivered,
 * not-sent and uncertain outcomes apart. Argument and permission checks sit beside companion
 * builders for plan-limited quality and frame-rate choices and the Android Keystore key for the
 * last frame. findSelection combines the two choice lists and shows the plan badge when either
 * list has a disabled entry.
 */
package app.remote.ui

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.account.PlanCatalog
import app.account.SessionPlanLimits
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import java.security.KeyStore
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class RemoteHelpers2 {

    suspend fun sendWithTimeout(
        result: CompletableDeferred<String>,
        sendState: AtomicInteger,
        timeoutMs: Long,
        graceMs: Long
    ): String {
        try {
            // If the result arrives within timeoutMs it is returned. Otherwise, a successful
            // compare-and-set from 0 to 2 means the sender never left 0, giving "not-sent". If
            // that fails, up to graceMs more is allowed before "uncertain". With 3000 and 1000
            // this waits at most about 4 s.
            val first = withTimeoutOrNull(timeoutMs) { result.await() }
            if (first != null) return first
            if (sendState.compareAndSet(0, 2)) return "not-sent"
            val late = withTimeoutOrNull(graceMs) { result.await() }
            return late ?: "uncertain"
        } catch (e: CancellationException) {
            sendState.compareAndSet(0, 2)
            throw e
        }
    }

    fun requireHostDeviceId(hostDeviceId: String) {
        require(!hostDeviceId.isBlank())
    }

    /**
     * Runs [first] then [second], checking [allowed] before and after each step.
     */
    suspend fun runChecked(allowed: () -> Boolean, first: suspend () -> Unit, second: suspend () -> Unit) {
        check(allowed())
        first()
        // A failed check throws IllegalStateException, so second never runs if allowed turns false
        // after first.
        check(allowed())
        second()
        check(allowed())
    }

    companion object {
        @JvmField
        val primary: RemoteHelpers2 = RemoteHelpers2()

        @JvmField
        val secondary: RemoteHelpers2 = RemoteHelpers2()

        @JvmField
        val tertiary: RemoteHelpers2 = RemoteHelpers2()

        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        private const val LAST_FRAME_KEY_ALIAS = "codow-last-frame-v1"

        @JvmStatic
        fun planBadge(hidden: Boolean, localized: Boolean): UiText {
            // Being hidden, or PlanCatalog having no badge label, yields an empty literal rather
            // than null.
            if (hidden) {
                return LiteralText("")
            }
            val label = PlanCatalog.proBadgeFor(localized)
            if (label != null) {
                return ResourceString(2131689895, listOf(label))
            }
            return LiteralText("")
        }

        @JvmStatic
        fun buildResolutionItems(session: SessionPlanLimits?): ArrayList<Choice> {
            // A rate is disabled only when a session exists and the rate exceeds its maxFps. For
            // example, maxFps 30 disables 60 but keeps 30.
            return RefreshRateOptions.standardRates.mapTo(ArrayList()) { fps ->
                Choice(fps, ResourceString(2131689902, listOf(fps)), session == null || fps as Int <= session.maxFps)
            }
        }

        @JvmStatic
        fun findSelection(session: SessionPlanLimits?, localized: Boolean): ResourceString? {
            // If any quality or frame-rate option is locked by the plan, show the plan's label.
            val anyOff = buildOptions(session, false, false).any { !it.enabled } ||
                buildResolutionItems(session).any { !it.enabled }
            return if (anyOff) PlanCatalog.proBadgeFor(localized) else null
        }

        @JvmStatic
        fun getOrCreateLastFrameKey(createIfMissing: Boolean): SecretKey {
            // An existing key under the alias is reused. A new 256-bit AES key for GCM without
            // padding is generated only when createIfMissing is true; otherwise
            // IllegalStateException is thrown.
            val ks = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
            (ks.getKey(LAST_FRAME_KEY_ALIAS, null) as? SecretKey)?.let { return it }
            if (!createIfMissing) throw IllegalStateException("last-frame-key-missing")
            val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
            gen.init(
                KeyGenParameterSpec
                    .Builder(LAST_FRAME_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build(),
            )
            return gen.generateKey()
        }

        @JvmStatic
        fun buildOptions(session: SessionPlanLimits?, locked: Boolean, skipAdaptiveEducation: Boolean): ArrayList<Choice> {
            // "adaptive" is always enabled, and other tiers depend on PlanCatalog.supportsLimits
            // for the session.
            val options = VideoTiers.filterAdaptive(locked).mapTo(ArrayList()) { (value, label) ->
                Choice(value, label, session == null || value == "adaptive" || PlanCatalog.supportsLimits(session, value))
            }
            // The 720p choice is added only when skipAdaptiveEducation is true, and it is enabled
            // whatever the session allows.
            if (!skipAdaptiveEducation) return options
            // The 720p option goes just before 1080p, or first when 1080p is absent.
            val indexOf = options.indexOfFirst { it.value == "1080p" }.coerceAtLeast(0)
            val withTrial = ArrayList(options)
            // [adaptive, 1080p] gives index 1 and becomes [adaptive, 720p, 1080p]. With no 1080p,
            // -1 is raised to 0.
            withTrial.add(indexOf, Choice("720p", QualityLabels.hd720, true))
            return withTrial
        }
    }
}
