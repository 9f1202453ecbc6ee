/*
 * Wraps a fixed string as a LabelProvider, and both label lookups delegate to the resolveString
 * helpers.
 */
package app.remote.ui

import android.content.Context
import androidx.compose.runtime.Composable

internal data class LiteralText(val value: String) : LabelProvider {
    @Composable
    override fun labelAt(i: Int): String = resolveStringComposable(this)

    override fun labelFor(context: Context): String = resolveString(this, context)

    override fun toString(): String = "Literal(value=$value)"
}
