package app.remote.ui

import android.content.Context
import androidx.compose.runtime.Composable

/**
 * Supplies a label either by index during composition or from a Context.
 */
interface LabelProvider {
    @Composable
    fun labelAt(i: Int): String

    fun labelFor(context: Context): String
}

/** labelAt(0): a default argument on the interface's composable would go through a bridge that drops the result. */
@Composable
fun LabelProvider.labelAt(): String = labelAt(0)
