package com.obdavan.remote.controller.reminder

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReminderOpenOnceTest {
    @Test
    fun envelopeOpensOnceUntilEvicted() {
        var stored: String? = null
        val once = ReminderOpenOnce({ stored }, { stored = it }, maxEntries = 2)
        assertTrue(once.claim("envelope_first0001"))
        assertFalse(once.claim("envelope_first0001"))
        assertTrue(once.claim("envelope_second001"))
        assertTrue(once.claim("envelope_third0001"))
        assertTrue(once.claim("envelope_first0001"))
    }
}
