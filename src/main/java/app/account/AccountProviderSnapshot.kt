/*
 * Models the account provider's state as a data class. Its companion builds the default snapshot:
 * signed out, local only, no account, and a refresh time in UTC with exactly three fraction
 * digits.
 */
package app.account

import java.time.Instant

public data class AccountProviderSnapshot(
    val schemaVersion: Int,
    val mode: AccountMode,
    val status: AccountStatus,
    val account: AccountPublicSummary?,
    val refreshedAt: String,
    val diagnosticCode: String?
) {
    public companion object {
        public fun signedOutSnapshot(): AccountProviderSnapshot {
            val now = java.time.Instant.now()
            // ISO-8601 UTC timestamp with exactly three fraction digits.
            val text = Instant.ofEpochMilli(now.toEpochMilli()).toString()
            // After the cut to whole milliseconds, Instant.toString leaves out the fraction when
            // it is zero, so text ending in seconds and Z gets .000Z. Any other fraction is padded
            // or cut to three digits before Z is added back.
            val refreshedAt = if (text.contains('.')) {
                val parts = text.split('.', limit = 2)
                parts[0] + "." + parts[1].removeSuffix("Z").padEnd(3, '0').take(3) + "Z"
            } else {
                text.removeSuffix("Z") + ".000Z"
            }

            return AccountProviderSnapshot(
                schemaVersion = 1,
                mode = AccountMode.LOCAL_ONLY,
                status = AccountStatus.SIGNED_OUT,
                account = null,
                refreshedAt = refreshedAt,
                diagnosticCode = "account-provider-not-configured"
            )
        }
    }
}
