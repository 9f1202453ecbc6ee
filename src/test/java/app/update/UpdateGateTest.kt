package app.update

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.compat.showUpdateCheckDialog
import com.obdavan.remote.controller.MainActivity
import app.storage.PreferenceStore
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update gate: none, optional or required from the release policy, and dismissal of an optional update. */
@RunWith(RobolectricTestRunner::class)
class UpdateGateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val now = Instant.parse("2026-12-01T00:00:00Z")

    private fun policy(previous: String? = null, supportedUntil: Instant? = null) = ReleasePolicy(
        "https://vendor.example/download/",
        mapOf("android" to ReleasePlatformPolicy("8", previous, supportedUntil, "4")),
    )

    private fun level(installed: String, policy: ReleasePolicy = policy()) =
        UpdatePolicy().evaluate(policy, installed, now).level

    @Test
    fun currentVersionNeedsNoUpdate() {
        assertEquals(UpdateInfo.NONE, UpdatePolicy().evaluate(policy(), "9", now))
        assertEquals(UpdateInfo.NONE, UpdatePolicy("ios").evaluate(policy(), "1", now))
    }

    @Test
    fun olderSupportedVersionGetsAnOptionalUpdate() {
        val info = UpdatePolicy().evaluate(policy(previous = "5"), "6", now)
        assertEquals(UpdateInfo(DismissLevel.OPTIONAL, "8", "https://vendor.example/download/"), info)
    }

    @Test
    fun belowMinimumSecurityVersionIsRequired() {
        assertEquals(DismissLevel.REQUIRED, level("3"))
    }

    @Test
    fun olderThanPreviousOrPastItsSupportIsRequired() {
        assertEquals(DismissLevel.REQUIRED, level("6", policy(previous = "7")))
        assertEquals(DismissLevel.REQUIRED, level("6", policy(supportedUntil = now)))
        assertEquals(DismissLevel.OPTIONAL, level("6", policy(supportedUntil = now.plusSeconds(1))))
    }

    private val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("codow_release_update", Context.MODE_PRIVATE)

    private fun gate(level: DismissLevel) = VersionGate(PreferenceStore(prefs), UpdatePolicy(), { now }, "6").apply {
        state.value = VersionGateState(UpdateInfo(level, "8", null), true)
    }

    @Test
    fun optionalUpdateIsDismissedForItsVersionForSevenDays() {
        val gate = gate(DismissLevel.OPTIONAL)
        gate.dismissOptional()
        assertFalse(gate.state.value.visible)
        assertEquals("8", prefs.getString("dismissedVersion", null))
        assertEquals(now.toEpochMilli() + 7 * 86_400_000L, prefs.getLong("dismissedUntilMillis", 0))
    }

    @Test
    fun requiredUpdateCannotBeDismissed() {
        val gate = gate(DismissLevel.REQUIRED)
        gate.dismissOptional()
        assertTrue(gate.state.value.visible)
        assertNull(prefs.getString("dismissedVersion", null))
    }

    @Test
    fun unreadablePolicyLeavesTheGateAsItIs() {
        val gate = gate(DismissLevel.REQUIRED)
        val before = gate.state.value
        gate.check("not a policy")
        assertEquals(before, gate.state.value)
    }

    /** An optional update is offered; "以后再说" hides it for its version, "立即更新" opens the download page. */
    @Test
    fun offeredUpdateIsDeclinedOrOpensTheDownloadPage() {
        val gate = gate(DismissLevel.OPTIONAL)
        gate.state.value = VersionGateState(UpdateInfo(DismissLevel.OPTIONAL, "8", "https://dl.vendor.example/app.apk"), true)
        Robolectric.buildActivity(MainActivity::class.java).setup().get().setContent { showUpdateCheckDialog(gate) }
        compose.onNodeWithText("发现新版本 8").assertExists()
        compose.onNodeWithText("立即更新").performClick()
        val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://dl.vendor.example/app.apk", opened.dataString)
        compose.onNodeWithText("以后再说").performClick()
        compose.onNodeWithText("发现新版本 8").assertDoesNotExist()
        assertEquals("8", prefs.getString("dismissedVersion", null))
    }

    /**
     * The policy's versions are checked against a pattern that is blank in this source, so only blank versions pass,
     * and a blank version cannot be compared with the installed one: no release policy changes the gate.
     */
    @Test
    fun releasePoliciesLeaveTheGateHidden() {
        val gate = VersionGate(PreferenceStore(prefs), UpdatePolicy(), { now }, "1.0.38")
        for (version in listOf("1.0.40", "")) {
            gate.check("""{"platforms":{"android":{"currentVersion":"$version","minimumSecurityVersion":"$version"}}}""")
            assertFalse(gate.state.value.visible)
        }
    }
}
