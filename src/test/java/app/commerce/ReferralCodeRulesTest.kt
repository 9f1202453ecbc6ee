package app.commerce

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReferralCodeRulesTest {
    @Test
    fun deviceIdGoesWithARedeemOnlyWhenItIsWellFormed() {
        assertTrue(ReferralHelper.buildRedeemQuery("ab12", "1.0", "device_0123456789ab").contains("\"deviceId\":\"device_0123456789ab\""))
        assertFalse(ReferralHelper.buildRedeemQuery("ab12", "1.0", "short").contains("deviceId"))
        assertFalse(ReferralHelper.buildRedeemQuery("ab12", "1.0", null).contains("deviceId"))
    }

    @Test
    fun aSuccessWithoutABindingIsUnavailableAndAnInvalidCodeReadsAsNotFound() {
        assertEquals(RefusedResult(DraftKind.UNAVAILABLE), ReferralHelper.mapResponse(200, "{}"))
        assertEquals(
            RefusedResult(DraftKind.CODE_NOT_FOUND),
            ReferralHelper.mapResponse(400, """{"error":{"code":"invalid-referral-code"}}"""),
        )
    }
}
