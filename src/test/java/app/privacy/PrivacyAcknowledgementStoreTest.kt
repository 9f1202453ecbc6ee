package app.privacy

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivacyAcknowledgementStoreTest {
    @Test
    fun onlyTheReceiptThatAcknowledgeWritesValidates() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val prefs = context.getSharedPreferences("codow-privacy-acknowledgement-v1", Context.MODE_PRIVATE)
        prefs.edit().putString(
            "receipt",
            """{"recordFormat":1,"termsUrl":"https://other.example/terms/","privacyUrl":"https://other.example/privacy/","acceptedAtEpochMillis":5,"policyVersion":"2026-11-12"}""",
        ).commit()
        val store = PrivacyAcknowledgementStore(context)
        assertFalse(store.hasValidReceipt())
        assertFalse(store.acknowledge(false))
        assertTrue(store.acknowledge(true))
        assertTrue(store.hasValidReceipt())
    }
}
