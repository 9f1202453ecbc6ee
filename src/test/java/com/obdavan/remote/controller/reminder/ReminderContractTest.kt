package com.obdavan.remote.controller.reminder

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ReminderContractTest {
    private val now = Instant.parse("2026-01-01T12:00:00Z")
    private val envelope = ReminderRelayEnvelopeV1(
        schemaVersion = 1,
        envelopeId = "envelope_abcdefgh12",
        sourceDeviceId = "desktop-0001",
        targetDeviceId = "device_phone0001",
        channelId = "channel-main01",
        ciphertextBase64 = "A".repeat(32),
        ephemeralPublicKeySpkiBase64 = "B".repeat(60),
        nonceBase64 = "C".repeat(16),
        createdAt = "2026-01-01T11:59:00Z",
        expiresAt = "2026-01-01T12:10:00Z",
        idempotencyKey = "idem-key-0001",
    )

    @Test
    fun envelopeMustTargetThisDeviceAndBeUnexpired() {
        ReminderContract.validate(envelope, "device_phone0001", now)
        assertEquals(
            "reminder-envelope-target-mismatch",
            assertThrows(IllegalArgumentException::class.java) {
                ReminderContract.validate(envelope, "device_other0001", now)
            }.message,
        )
        assertEquals(
            "reminder-envelope-expired",
            assertThrows(IllegalArgumentException::class.java) {
                ReminderContract.validate(envelope, "device_phone0001", Instant.parse("2026-01-01T12:10:00Z"))
            }.message,
        )
    }

    @Test
    fun eventKindMustBeADeliveryKind() {
        val event = SmartTaskEventV1(1, "event-000001", "task-completed", null, null, null, null, null, "Done", null, "2026-01-01T12:00:00Z")
        ReminderContract.validate(event)
        assertThrows(IllegalArgumentException::class.java) { ReminderContract.validate(event.copy(kind = "unknown")) }
    }
}
