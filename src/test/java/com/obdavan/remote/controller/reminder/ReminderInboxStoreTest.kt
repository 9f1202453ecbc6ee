package com.obdavan.remote.controller.reminder

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: the store's coroutines load Android's exception pre-handler, which needs android.os.Build.
@RunWith(RobolectricTestRunner::class)
class ReminderInboxStoreTest {
    private val values = mutableMapOf<String, String>()
    private val persistence = object : ReminderStorePersistence {
        override fun commit(values: Map<String, String>): Boolean = true.also { this@ReminderInboxStoreTest.values += values }

        override fun read(key: String): String? = values[key]
    }

    /** AES-GCM with a fixed key, in place of the Android keystore that Robolectric lacks. */
    private val sealer = object : ReminderRecordSealer {
        private val key = SecretKeySpec(ByteArray(32) { it.toByte() }, "AES")

        override fun seal(accountId: String, plaintext: ByteArray): SealedReminderRecord {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key) }
            return SealedReminderRecord(cipher.iv, cipher.doFinal(plaintext))
        }

        override fun open(accountId: String, sealed: SealedReminderRecord): ByteArray =
            Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed.iv)) }
                .doFinal(sealed.ciphertext)
    }

    private val account = "account_tester0001"

    @Test
    fun explicitChoiceRoundTripsSealed() = runBlocking {
        val store = ReminderInboxStore(persistence, sealer)
        val choice = MobileReminderPreferences(receiveReminders = true, systemNotifications = true, doNotDisturb = true)
        store.saveExplicitChoice(account, choice)
        store.saveActiveHosts(account, setOf("device_host000001"))
        val record = values.getValue(ReminderInboxStore.scopedRecordKey(account))
        assertFalse(record.contains("doNotDisturb") || record.contains("device_host000001"))
        val snapshot = ReminderInboxStore(persistence, sealer).load(account)
        assertEquals(choice, snapshot.preferences)
        assertEquals(setOf("device_host000001"), snapshot.activeHostIds)
        assertEquals("v1:explicit-on", values[ReminderInboxStore.scopedOriginKey(account)])
        // An altered record fails to open instead of reading as empty.
        values[ReminderInboxStore.scopedRecordKey(account)] = record.replace("\"ciphertextBase64\":\"", "\"ciphertextBase64\":\"AAAA")
        assertThrows(Exception::class.java) { runBlocking { store.load(account) } }
        Unit
    }
}
