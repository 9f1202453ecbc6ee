package app.update

import org.junit.Assert.assertEquals
import org.junit.Test

class ReleasePolicyParserTest {
    @Test
    fun downloadLinksStayOnTheVendorsHttpsSiteElseTheDownloadPageIsUsed() {
        assertEquals("https://dl.vendor.example/app.apk", ReleasePolicyParser.resolveDownloadUrl("https://dl.vendor.example/app.apk"))
        val refused = listOf(
            null, "http://vendor.example/a", "https://user@vendor.example/a",
            "https://evilvendor.example/a", "https://vendor.example.evil/a", "not a url",
        )
        for (url in refused) assertEquals(url, "https://vendor.example/download/", ReleasePolicyParser.resolveDownloadUrl(url))
    }
}
