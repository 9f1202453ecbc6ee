package app.update

import app.commerce.ReleasePolicyClient
import app.storage.PreferenceStore
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The update gate: checks the release policy against the installed version and holds the prompt's
 * state. A dismissed optional update stays hidden for its version until dismissedUntilMillis.
 */
class VersionGate(
    val dismissStore: PreferenceStore,
    private val policy: UpdatePolicy,
    val clock: () -> Instant = NowSupplier.instance,
    private val installedVersion: String? = null,
    private val fetchPolicy: suspend () -> String? = { ReleasePolicyClient().fetch() },
) {
    val state = MutableStateFlow(VersionGateState(UpdateInfo.NONE, false))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Applies [policyJson], or fetches the release policy when it is null. */
    fun check(policyJson: String?) {
        if (policyJson != null) {
            apply(policyJson)
        } else {
            // An unreachable release source leaves the gate as it is, like an unreadable policy.
            scope.launch { runCatching { fetchPolicy() }.getOrNull()?.let(::apply) }
        }
    }

    /** Hides an optional update for seven days; other levels cannot be dismissed. */
    fun dismissOptional() {
        val current = state.value
        if (current.info.level != DismissLevel.OPTIONAL) return
        dismissStore.prefs.edit().putString("dismissedVersion", current.info.version).apply()
        dismissStore.prefs.edit().putLong("dismissedUntilMillis", clock().toEpochMilli() + 604_800_000L).apply()
        state.value = VersionGateState(current.info, false)
    }

    private fun apply(policyJson: String) {
        // An unknown installed version or an unreadable policy leaves the gate as it is.
        val version = installedVersion ?: return
        val release = ReleasePolicyParser.parsePolicy(policyJson) ?: return
        // ReleasePolicyParser.compareVersions throws on a version it cannot split; such a policy is unreadable too.
        val info = runCatching { policy.evaluate(release, version, clock()) }.getOrNull() ?: return
        val dismissed = info.level == DismissLevel.OPTIONAL &&
            dismissStore.prefs.getString("dismissedVersion", null) == info.version &&
            clock().toEpochMilli() < dismissStore.prefs.getLong("dismissedUntilMillis", 0L)
        state.value = VersionGateState(info, info.level != DismissLevel.NONE && !dismissed)
    }

    companion object {
        /** The download page used when no release policy names one. */
        val DEFAULT: String? = null
    }
}
