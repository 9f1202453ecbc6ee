/*
 * Builds the row content of a counter button. While loading it shows a small spinner, a gap and a
 * loading text. Otherwise it shows a label for showing all, a pluralized count of remaining users,
 * or a plain view label.
 */
package app.remote.ui

import com.obdavan.remote.controller.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * All three values are fixed at construction. loading outranks showAll, and showAll outranks
 * remaining.
 */
class CounterButtonContent(
    private val remaining: Long,
    private val loading: Boolean,
    private val showAll: Boolean,
) {
    /** The button's row content. */
    val content: @Composable RowScope.() -> Unit = {
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
            Text(
                if (showAll) stringResource(R.string.advanced_counter_loading_all) else stringResource(R.string.advanced_counter_loading),
            )
        } else {
            Text(
                if (showAll) {
                    stringResource(R.string.advanced_counter_all)
                } else {
                    // The count is both the plural quantity and the format argument, so 3 picks
                    // the plural form with 3 filled in. A count of zero or below falls back to the
                    // plain view label.
                    if (remaining > 0L) pluralStringResource(R.plurals.advanced_counter_users, remaining.toInt(), remaining.toInt()) else stringResource(R.string.advanced_counter_view)
                },
            )
        }
    }
}
