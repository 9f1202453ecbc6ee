/*
 * Holds a plural resource id, a quantity and format arguments, and turns them into text either
 * during composition or through a given Context.
 */
package app.remote.ui

import android.content.Context
import androidx.compose.runtime.Composable

data class PluralText(
    val arguments: List<Any>,
    val pluralId: Int,
    val quantity: Int
) : LabelProvider {
    @Composable
    override fun labelAt(i: Int): String {
        return resolveStringComposable(this)
    }

    override fun labelFor(context: Context): String {
        return resolveString(this, context)
    }
}
