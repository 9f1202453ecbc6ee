package com.obdavan.remote.controller.reminder

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReminderWakeContractTest {
    @Test
    fun fcmWakeNeedsExactlyTypeAndEnvelopeId() {
        val data = mapOf("type" to "reminder-available", "envelopeId" to "envelope_abcdefgh12")
        assertEquals("envelope_abcdefgh12", ReminderWakeContract.fcmEnvelopeId(data))
        assertNull(ReminderWakeContract.fcmEnvelopeId(data + ("extra" to "x")))
        assertNull(ReminderWakeContract.fcmEnvelopeId(data + ("envelopeId" to "envelope_bad!")))
    }

    @Test
    fun aliyunMessageBodyNeedsExactlyTypeAndEnvelopeId() {
        assertEquals(
            "envelope_abcdefgh12",
            AliyunNotificationWakeContract.messageEnvelopeId("""{"type":"reminder-available","envelopeId":"envelope_abcdefgh12"}"""),
        )
        assertNull(
            AliyunNotificationWakeContract.messageEnvelopeId("""{"type":"reminder-available","envelopeId":"envelope_abcdefgh12","x":1}"""),
        )
    }
}
