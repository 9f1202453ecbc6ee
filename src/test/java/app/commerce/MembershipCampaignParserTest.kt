package app.commerce

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Campaign validation: a window of at most 92 days, a price below renewal, known providers. */
class MembershipCampaignParserTest {
    private fun body(endsAt: String = "2026-03-01T00:00:00.000Z", providers: String = """["wechat-app-pay"]""") =
        """{"schemaVersion":1,"campaign":{"id":"spring-26","tier":"pro","billing":"annual","priceMinor":19900,
           "renewalPriceMinor":29900,"startsAt":"2026-01-01T00:00:00.000Z","endsAt":"$endsAt","providers":$providers}}"""

    private fun rejected(body: String) = try {
        MembershipCampaignParser.parse(body)
        fail("accepted: $body")
    } catch (e: InvalidReferralCodeException) {
        assertEquals("invalid-membership-campaign-response", e.code)
    }

    @Test
    fun validCampaignAppliesOnlyInsideItsWindowForItsProvidersAndPrice() {
        val campaign = MembershipCampaignParser.parse(body())!!
        val inside = Instant.parse("2026-02-01T00:00:00Z")
        assertTrue(campaign.appliesTo(inside, "wechat-app-pay", 19900L))
        assertFalse(campaign.appliesTo(inside, "alipay-app-pay", 19900L))
        assertFalse(campaign.appliesTo(Instant.parse("2026-03-01T00:00:00Z"), "wechat-app-pay", 19900L))
        assertNull(MembershipCampaignParser.parse("""{"schemaVersion":1,"campaign":null}"""))
    }

    @Test
    fun campaignsLongerThan92DaysOrWithUnknownOrRepeatedProvidersAreRejected() {
        rejected(body(endsAt = "2026-04-04T00:00:00.000Z"))
        rejected(body(providers = """["paypal"]"""))
        rejected(body(providers = """["wechat-app-pay","wechat-app-pay"]"""))
        rejected(body(endsAt = "2026-03-01T00:00:00Z"))
    }
}
