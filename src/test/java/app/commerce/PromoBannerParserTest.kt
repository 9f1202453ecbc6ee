package app.commerce

import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

/** Promo copy from the server: a missing language keeps the bundled copy, a link in the text is refused. */
class PromoBannerParserTest {
    private fun body(headline: String) =
        """{"schemaVersion":1,"revision":3,"banner":{"en":{"headline":"$headline","fallbackHeadline":"Upgrade","action":"Get Pro"}}}"""

    @Test
    fun missingLanguageFallsBackAndLinksAreRefused() {
        val copy = parsePromoBanner(body("Save {savePercent}% a year"))
        assertEquals(MembershipPromoCopy.DEFAULT.zhHans, copy.zhHans)
        val lines = copy.resolve(PromoLanguage.EN, MembershipPromoValues(30, "¥199", "¥16.6"))!!
        assertEquals("Save 30% a year", lines.headline)
        try {
            parsePromoBanner(body("Visit www.deals.top now"))
            fail("accepted a link")
        } catch (e: InvalidReferralCodeException) {
            assertEquals("invalid-membership-promo-response", e.code)
        }
    }
}
