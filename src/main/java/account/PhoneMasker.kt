/*
 * Shows a normalized number as first three and last four characters.
 */
package account

object PhoneMasker {
    fun maskPhone(phone: String): String {
        val normalized = PhoneLoginErrors.normalizePhoneNumber(phone)
        return "${normalized.take(3)}****${normalized.takeLast(4)}"
    }
}
