package app.remote.ui

import android.content.Context
import androidx.compose.runtime.Composable

/**
 * Supplies a label either by index during composition or from a Context.
 */
interface LabelProvider {
    @Composable
    fun labelAt(i: Int = 0): String

    fun labelFor(context: Context): String
}
