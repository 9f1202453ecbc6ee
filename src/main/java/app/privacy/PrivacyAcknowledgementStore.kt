package app.privacy

import android.content.Context
import app.storage.PreferenceStore
import com.obdavan.remote.controller.privacy.PrivacyConsentReceipt
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.Json

/** Stores the privacy acknowledgement receipt in this device's shared preferences. */
class PrivacyAcknowledgementStore(
    context: Context,
) {
    val storage = PreferenceStore(
        context.applicationContext.getSharedPreferences(
            "codow-privacy-acknowledgement-v1",
            Context.MODE_PRIVATE,
        ),
    )

    private val clock: () -> Long = CurrentTimeMillisReference

    /** The shared write-failed flag (and lock) of the companion, seen by a clear from outside. */
    val clearing: AtomicBoolean get() = writeFailed

    fun hasValidReceipt(): Boolean = synchronized(writeFailed) {
        // A missing or undecodable receipt reads as invalid, as does any unrecovered failed write.
        !writeFailed.get() && runCatching {
            storage.prefs.getString(KEY_RECEIPT, null)
                ?.let { json.decodeFromString(PrivacyConsentReceipt.serializer(), it) }
        }.getOrNull()?.let {
            // The receipt that acknowledge() writes is the one source of the format, links and
            // policy version, so a stored receipt is checked against a fresh one.
            val expected = PrivacyConsentReceipt(it.acceptedAtEpochMillis)
            it.recordFormat == expected.recordFormat &&
                it.termsUrl == expected.termsUrl &&
                it.privacyUrl == expected.privacyUrl &&
                it.acceptedAtEpochMillis > 0 &&
                it.policyVersion == expected.policyVersion
        } == true
    }

    fun acknowledge(accepted: Boolean): Boolean = synchronized(writeFailed) {
        if (!accepted) return@synchronized false
        // A non-positive clock reading writes nothing, since a valid receipt needs a positive
        // timestamp.
        val acceptedAt = clock().takeIf { it > 0 } ?: return@synchronized false
        val receipt = PrivacyConsentReceipt(acceptedAt)
        val encoded = json.encodeToString(PrivacyConsentReceipt.serializer(), receipt)
        // A failed commit leaves every later check closed,
        // even if an earlier receipt is still stored.
        writeFailed.set(true)
        val committed = runCatching {
            val editor = storage.prefs.edit()
            editor.putString(KEY_RECEIPT, encoded)
            editor.commit().also {
                // A readback mismatch throws inside runCatching, so it counts as a failed commit.
                if (it) check(storage.prefs.getString(KEY_RECEIPT, null) == encoded) { "Privacy acceptance was not durable" }
            }
        }.getOrDefault(false)
        if (committed) writeFailed.set(false)
        committed
    }

    private companion object {
        /**
         * Receipts take defaults for all but the timestamp, so defaults must be written.
         */
        val json = Json { encodeDefaults = true }
        const val KEY_RECEIPT = "receipt"
        /**
         * Held in the companion, so one flag and lock cover every instance.
         */
        val writeFailed = AtomicBoolean(false)
    }
}
