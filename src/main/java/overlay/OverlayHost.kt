package overlay

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.AppToast
import kotlinx.coroutines.delay

/** Draws [state]'s notice at the bottom of the screen, over the content before it, for 3 s. */
@Composable
fun OverlayHost(state: OverlayState) {
    val notice = state.notice ?: return
    LaunchedEffect(state.revision) {
        delay(3_000L)
        state.dismiss()
    }
    Box(Modifier.fillMaxSize().systemBarsPadding().padding(24.dp), contentAlignment = Alignment.BottomCenter) {
        AppToast(notice)
    }
}
