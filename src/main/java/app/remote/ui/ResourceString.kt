/*
 * Refers to a string resource by id plus format arguments and resolves it to text, either from a
 * Context or inside composition. Equality compares id and arguments.
 */
package app.remote.ui

import android.content.Context
import androidx.compose.runtime.Composable

data class ResourceString @JvmOverloads constructor(val id: Int, val arguments: List<Any?> = emptyList()) : LabelProvider {
        override fun labelFor(context: Context): String = resolveString(this, context)

        @Composable
        override fun labelAt(i: Int): String = resolveStringComposable(this)

        override fun toString(): String = "Resource(id=$id, arguments=$arguments)"
    }
