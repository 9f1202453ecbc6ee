/*
 * Holds a width and height recorded for a named tier.
 */
package app.remote.ui

data class SavedTierSize(val tier: String, val width: Int, val height: Int) {
    override fun toString(): String = "Saved(tier=$tier, width=$width, height=$height)"
}
