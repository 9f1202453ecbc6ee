package app.remote.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.remote.QuickReplyPreset
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun QuickReplyItemRenderer(presets: List<QuickReplyPreset>, enabled: Boolean, scope: CoroutineScope, sender: ControllerState2, autoSubmit: Boolean, style: MutableState<Boolean>, expanded: MutableState<Boolean>, offset: Long, menuState: MutableState<Boolean>, textState: MutableState<TextFieldValue>, target: RemoteInputTarget, viewModel: ControllerViewModel, sendingState: MutableState<Boolean>, lastSentState: MutableState<Boolean>, index: Int) {
  // index must be within presets, or this throws IndexOutOfBoundsException.
  val preset = presets[index]
  val text = preset.text
  val isBusy by expanded
  // Quick replies are disabled while busy or while the IME is still composing text.
  val clickEnabled = enabled && !isBusy && textState.value.composition == null
  // The handler is rebuilt only when a listed key changes. expanded, sendingState, textState and
  // lastSentState are not keys, so the handler keeps the state objects it was first built with.
  val onClick = remember(scope, sender, autoSubmit, style, offset, menuState, target, viewModel, preset) {
    ResetStatesAction(scope, expanded, sendingState, viewModel, preset, sender, autoSubmit, offset, target, style, menuState, lastSentState)
  }
  Text(
    text = text,
    modifier = Modifier
      .fillMaxWidth()
      .clickable(enabled = clickEnabled) { onClick.invoke() }
      .padding(horizontal = 12.dp, vertical = 12.dp),
    color = QuickReplyTextColor,
    fontSize = 14.sp,
  )
}
