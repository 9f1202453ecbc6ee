/*
 * Wraps a ReferralBinding as a Binding, with a short string form.
 */
package app.commerce

internal data class BoundReferral(val binding: ReferralBinding) : Binding {
    override fun toString(): String = "Bound(binding=$binding)"
}
