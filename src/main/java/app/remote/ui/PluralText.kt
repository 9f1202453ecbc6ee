package app.remote.ui

import android.content.Context
import androidx.compose.runtime.Composable

/**
 * Quantity-dependent text; the same resolvers serve composition and plain context lookups.
 */
data class Plural(
    val id: Int,
    val quantity: Int,
    val arguments: List<Any>
) : LabelProvider {
    @Composable
    override fun labelAt(): String {
        return resolveStringComposable(this)
    }

    override fun labelFor(context: Context): String {
        return resolveString(this, context)
    }
}
