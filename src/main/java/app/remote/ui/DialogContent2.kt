/*
 * Renders one of three small dialog pieces, chosen by kind, whose text or color depends on
 * enabled. Content casts its untyped scope to the type the chosen piece takes. Callers must
 * therefore pass a ColumnScope for kind 1 and a RowScope for every other kind, or the cast throws
 * ClassCastException.
 */
package app.remote.ui

import com.obdavan.remote.controller.R
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import app.text.TextKeys
import app.theme.AppColors
import app.theme.DialogBodyText

class DialogContent2(
    private val enabled: Boolean,
    private val kind: Int,
) {

    @Composable
    fun Content(scope: Any) {
        when (kind) {
            0 -> textButton(scope as RowScope)
            1 -> alertDialog(scope as ColumnScope)
            else -> plusButton(scope as RowScope)
        }
    }

    @Composable
    fun textButton(scope: RowScope) {
        // Picks one of two string resources by enabled. Both cases share DialogActionColor.
        Text(
            text = if (enabled) stringResource(2131689812) else stringResource(2131689807),
            color = DialogActionColor,
        )
    }

    @Composable
    fun alertDialog(scope: ColumnScope) {
        // The scroll keeps body text reachable when it is taller than the space the dialog gives
        // it.
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            val text = if (enabled) {
                stringResource(R.string.dialog_discard)
            } else {
                // When disabled, the text comes from resolveText instead of a string resource.
                resolveText(TextKeys.defaultMessage)
            }
            DialogBodyText(text)
        }
    }

    @Composable
    fun plusButton(scope: RowScope) {
        // The glyph is fixed, and only its color reflects enabled.
        Text(
            text = "＋",
            color = if (enabled) AppColors.Active else AppColors.Inactive,
            fontSize = 16.sp,
        )
    }
}
