package session

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.pm.PackageInfoCompat
import com.obdavan.remote.controller.compliance.FirstLaunchConsentRecord
import com.obdavan.remote.controller.privacy.PrivacyConsentReceipt
import kotlinx.serialization.json.Json

/**
 * The first-launch consent store: the record that the user accepted the terms and privacy policy on this install.
 * MainActivity shows its entry screen (the consent) until a record of the current policy is stored; accepting
 * (SessionAction kind 10) writes it. TaskRunner kind 10 names the same store app.preferences.FirstLaunchConsentStore
 * (preferences.sharedPreferences, clock, policyVersion, versionCode, json).
 */
class SessionController(
    context: Context,
    /** Reads the time of acceptance in epoch milliseconds; a reading of zero or below stores nothing. */
    val clock: () -> Long = System::currentTimeMillis,
) {
    /** The preferences file that holds the record under "record". */
    val preferences = Preferences(context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE))

    /** The policy version that the privacy receipt fixes; a record of another version asks again. */
    val policyVersion: String = PrivacyConsentReceipt(0L).policyVersion

    /** This app build's version code, stored with the record. */
    val versionCode: Long = runCatching {
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
    }.getOrDefault(0L)

    /** Whether a record of the current policy, with the current links and a real time of acceptance, is stored. */
    fun hasRecord(): Boolean = runCatching {
        preferences.sharedPreferences.getString(KEY_RECORD, null)
            ?.let { json.decodeFromString(FirstLaunchConsentRecord.serializer(), it) }
    }.getOrNull()?.let {
        val expected = FirstLaunchConsentRecord(it.acceptedAtEpochMillis, policyVersion, versionCode)
        it.acceptedAtEpochMillis > 0 && it.policyVersion == expected.policyVersion &&
            it.termsUrl == expected.termsUrl && it.privacyUrl == expected.privacyUrl
    } == true

    /** The preferences that the record is kept in. */
    class Preferences(val sharedPreferences: SharedPreferences)

    companion object {
        private const val FILE_NAME = "codow-first-launch-consent-v1"
        private const val KEY_RECORD = "record"

        @JvmField
        val json = Json { ignoreUnknownKeys = true }
    }
}
