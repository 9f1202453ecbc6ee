/*
 * Keeps at most one masked phone in private shared preferences, stored as a single
 * "accountId|maskedPhone" string so a read can check which account it belongs to. Saving replaces
 * any earlier entry, and clearing removes it whatever account owned it.
 */
package account

import android.app.Application
import android.content.Context

internal class LoginLocalStore(context: Application) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun saveMaskedPhone(accountId: String, maskedPhone: String) {
        // Both checks keep the stored value splittable into exactly two parts. Invalid input is
        // dropped silently and any earlier entry stays.
        if (!maskedPhonePattern.matches(maskedPhone) || accountId.contains('|')) {
            return
        }
        preferences.edit().putString(KEY_MASKED_PHONE, "$accountId|$maskedPhone").apply()
    }

    /** The masked phone saved for [accountId]; null when none is saved or it belongs to another account. */
    fun maskedPhone(accountId: String): String? =
        preferences.getString(KEY_MASKED_PHONE, null)?.split('|')?.takeIf { it.size == 2 && it[0] == accountId }?.get(1)

    fun clearMaskedPhone() {
        preferences.edit().remove(KEY_MASKED_PHONE).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "codow-login-local-v1"
        const val KEY_MASKED_PHONE = "account-masked-phone"
        /**
         * Accepts eleven characters: a 1, a digit from 3 to 9, one digit, four asterisks, then
         * four digits.
         */
        val maskedPhonePattern = "^1[3-9][0-9]\\*{4}[0-9]{4}$".toRegex()
    }
}
