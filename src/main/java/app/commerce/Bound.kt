/*
 * A CommerceListener value that carries one ReferralBinding.
 */
package app.commerce

data class Bound(val binding: ReferralBinding) : CommerceListener
