package app.remote.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** LazyColumn item content: a centered progress spinner for variant 0, a text row otherwise. */
internal fun itemContentRenderer(
    focusRequester: FocusRequester,
    variant: Int,
): @Composable LazyItemScope.() -> Unit = {
    when (variant) {
        // Both variants attach the same focus requester with an empty click handler. That keeps
        // the item focusable whether it shows the spinner or the text.
        0 -> {
            Box(
                modifier = focusClickable(focusRequester, false, false) {},
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp).describedBy(2131691028),
                    color = spinnerColor,
                    strokeWidth = 2.dp,
                )
            }
        }
        else -> {
            Text(
                stringResource(2131691026),
                focusClickable(focusRequester, false, false) {},
                color = itemTextColor,
                fontSize = 13.sp,
            )
        }
    }
}
