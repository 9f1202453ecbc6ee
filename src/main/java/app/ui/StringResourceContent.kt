package app.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable label showing one of five string resources, picked by [index].
 * The first one uses the accent color, the others the secondary text color.
 */
fun stringResourceContent(context: Context, index: Int): @Composable () -> Unit = {
    val text = when (index) {
        // Index 0 to 3 pick their own resource. Any other index, including negatives, falls back
        // to the last one.
        0 -> context.getString(2131690173)
        1 -> context.getString(2131690193)
        2 -> context.getString(2131690199)
        3 -> context.getString(2131690181)
        else -> context.getString(2131690182)
    }

    Text(
        text = text,
        color = when (index) {
            0 -> AppColors.accent
            else -> AppColors.textSecondary
        },
    )
}
