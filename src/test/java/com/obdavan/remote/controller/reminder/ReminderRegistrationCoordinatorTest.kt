package com.obdavan.remote.controller.reminder

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: coroutine failures load Android's exception pre-handler, which needs android.os.Build.
@RunWith(RobolectricTestRunner::class)
class ReminderRegistrationCoordinatorTest {
    @Test
    fun failedStageIsNamedAndTokenIsNotSaved() {
        val saved = mutableListOf<String>()
        val failure = assertThrows(ReminderRegistrationFailure::class.java) {
            runBlocking {
                registerReminderPushScoped(
                    requireCurrent = { true },
                    provider = { "token" },
                    register = { error("relay down") },
                    delivery = {},
                    save = { saved += it },
                )
            }
        }
        assertEquals(ReminderRegistrationStage.SERVICE, failure.stage)
        assertEquals(emptyList<String>(), saved)
        assertEquals("service", reminderRegistrationDiagnosticStage(failure))
    }
}
