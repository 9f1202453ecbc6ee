package app.account

import app.remote.ui.ResourceString
import com.obdavan.remote.controller.R
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LimitParserTest {
    @Test
    fun onlyTheThreeLimitCodesAreLimitErrors() {
        assertTrue(LimitParser.isLimitErrorCode("account-mobile-device-limit-reached"))
        assertTrue(LimitParser.isLimitErrorCode("account-device-directory-account-full"))
        assertFalse(LimitParser.isLimitErrorCode("account-limit-reached"))
    }

    @Test
    fun jsonLimitMustBeAnIntegralNumberInRange() {
        assertNull(LimitParser.parseLimit(JsonPrimitive("5")))
        assertEquals(1000, LimitParser.parseLimit(JsonUnquotedLiteral("1.0E3")))
        assertNull(LimitParser.parseLimit(JsonUnquotedLiteral("2.50")))
        assertNull(LimitParser.parseLimit(JsonUnquotedLiteral("01")))
        assertNull(LimitParser.parseLimit(JsonPrimitive(1001)))
        assertNull(LimitParser.parseLimit(JsonPrimitive(0)))
    }

    @Test
    fun kotlinNumbersMustBeWholeAndInRange() {
        assertEquals(12, LimitParser.parseLimit(12.0))
        assertNull(LimitParser.parseLimit(12.5))
        assertNull(LimitParser.parseLimit(Double.NaN))
        assertNull(LimitParser.parseLimit(1001L))
    }

    @Test
    fun missingLimitFallsBackPerDeviceKind() {
        assertEquals(ResourceString(R.string.account_limit_host, listOf(600)), LimitParser.limitErrorResponse("account-host-limit-reached", null))
        assertEquals(ResourceString(R.string.account_limit_mobile, listOf(7)), LimitParser.limitErrorResponse("account-mobile-device-limit-reached", 7))
        assertEquals(ResourceString(R.string.account_limit_full), LimitParser.limitErrorResponse("account-device-directory-account-full", 5))
    }
}
