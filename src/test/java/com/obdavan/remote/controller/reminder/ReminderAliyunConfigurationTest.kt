package com.obdavan.remote.controller.reminder

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ReminderAliyunConfigurationTest {
    @Test
    fun blankIsUnconfiguredAndPartialIsRejected() {
        assertNull(ReminderAliyunConfiguration.resolve("", "", "", ""))
        assertThrows(IllegalArgumentException::class.java) {
            ReminderAliyunConfiguration.resolve("", "", "oppokey1", "oppo-secret")
        }
        val config = ReminderAliyunConfiguration.resolve("12345678", "abcdefghijklmnop", "oppokey1", "oppo-secret", "1234567")!!
        assertEquals(listOf(ReminderVendorChannel.OPPO, ReminderVendorChannel.HUAWEI), reminderVendorRegistrations(config, huaweiAllowed = true))
    }
}
