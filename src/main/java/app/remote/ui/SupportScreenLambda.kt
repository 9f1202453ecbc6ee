/*
 * Packs the arguments of three Compose bodies into nine untyped slots and replays them in Content,
 * where kind picks the layout. Kind 0 places the referral actions row in a Box with remembered
 * copy and toggle callbacks. Kind 1 arranges the support header and actions in a Column or a Row,
 * depending on width and font scale, and kind 2 emits the session dropdown items. Each public
 * constructor fixes its own slot order, and Content casts the slots back by position, so the two
 * must change together.
 */
package app.remote.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.actions.SessionTargetAction
import app.common.CommonAction
import app.haptics.HapticType
import app.haptics.ActionHaptics
import app.menu.HapticMenuItem
import app.support.SupportStatus
import app.terminal.TerminalSession
import app.terminal.TerminalUiState
import app.ui.FontSizeAction
import app.ui.ItemModifierFactory
import app.ui.MenuItemLabel
import app.ui.SessionMenuAction
import app.ui.TerminalMenuIcons
import app.ui.fontSizeOf

/**
 * Composable content for the referral item, the support header/actions box and the
 * session dropdown menu. [kind] selects the body that [Content] emits.
 */
internal class SupportScreenLambda private constructor(
  private val kind: Int,
  private val p0: Any?,
  private val p1: Boolean,
  private val p2: Any?,
  private val p3: Any?,
  private val p4: Any?,
  private val p5: Any?,
  private val p6: Any?,
  private val p7: Any?,
  private val p8: Any?,
) {

  /**
   * Kind 2, the session menu, stores its arguments in p0..p8 in declaration order, with enabled in
   * p1; Content reads them back from those slots.
   */
  constructor(
    sessionManager: TerminalSession,
    enabled: Boolean,
    preferences: SharedPreferences,
    context: Context,
    expandedState: MutableState<*>,
    sessionsState: MutableState<*>,
    targetState: MutableState<*>,
    fontSizeState: MutableState<*>,
    dialogState: MutableState<*>,
  ) : this(2, sessionManager, enabled, preferences, context, expandedState, sessionsState, targetState, fontSizeState, dialogState)

  /**
   * Kind 1 reorders its arguments: onPrimary p0, onSecondary p2, message p3, secondaryText p4,
   * headline p5, detail p6, status p7, primaryText p8. Keep this in step with the casts in Content.
   */
  constructor(
    headline: String,
    message: String,
    detail: String,
    status: SupportStatus,
    emphasized: Boolean,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    primaryText: String,
    secondaryText: String,
  ) : this(1, onPrimary, emphasized, onSecondary, message, secondaryText, headline, detail, status, primaryText)

  /**
   * Kind 0 slots are onPrimary p0, enabled p1, onSecondary p2, clipboard p3, toggleState p4, code
   * p5, haptics p6, firstState p7 and secondState p8.
   */
  constructor(
    enabled: Boolean,
    onPrimary: () -> Unit,
    clipboard: ClipboardManager,
    code: String,
    haptics: ActionHaptics,
    onSecondary: () -> Unit,
    firstState: MutableIntState,
    secondState: MutableIntState,
    toggleState: MutableState<*>,
  ) : this(0, onPrimary, enabled, onSecondary, clipboard, toggleState, code, haptics, firstState, secondState)

  /**
   * The slots hold Any?, so the casts to function and generic state types are unchecked, and a
   * slot filled with another type fails at run time rather than at compile time.
   */
  @Suppress("UNCHECKED_CAST")
  @Composable
  fun Content(receiver: Any?) {
    when (kind) {
      0 -> {
        val boxModifier = Modifier.composed(factory = ItemModifierFactory(0) as @Composable Modifier.() -> Modifier)
        val onPrimary = p0 as () -> Unit
        val clipboard = p3 as ClipboardManager
        val code = p5 as String
        val haptics = p6 as ActionHaptics
        val onSecondary = p2 as () -> Unit
        val firstState = p7 as MutableIntState
        val secondState = p8 as MutableIntState
        val toggleState = p4 as MutableState<*>
        Box(boxModifier, contentAlignment = Alignment.TopStart) {
          // Keyed on clipboard, code and haptics, so a new copy action is built when any of them
          // changes. The two int states are captured by whichever composition built it.
          val onCopy = remember(clipboard, code, haptics) {
            CopyCodeAction(clipboard, code, haptics, firstState, secondState)
          } as () -> Unit
          // Remembered without keys, so the action built on first composition is reused and keeps
          // the toggleState it first received.
          val onToggle = remember { StateAction(26, toggleState) } as () -> Unit
          // p1 carries the enabled flag from the constructor.
          referralActionsRow(p1, onPrimary, onCopy, onSecondary, onToggle)
        }
      }
      1 -> {
        val scope = receiver as BoxWithConstraintsScope
        // Stack header and actions on narrow boxes with a large font scale.
        val stacked = scope.maxWidth < 360f.dp && LocalDensity.current.fontScale >= 1.3f
        // For example, a width of 320 with font scale 1.5 stacks, while 360 or more never stacks
        // at any scale.
        if (stacked) {
          // When stacked, the header fills the full width and the actions sit below it.
          Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // status goes to both the header and the actions, while emphasized, held in p1,
            // reaches only the header.
            SupportHeaderContent(p5 as String, p3 as String, p6 as String, p7 as SupportStatus, p1, Modifier.fillMaxWidth())
            SupportActionsContent(p7 as SupportStatus, p0 as () -> Unit, p2 as () -> Unit, p8 as String, p4 as String)
          }
        } else {
          // Side by side, weight 1 with fill false lets the header take up to the width left
          // beside the actions without being forced to fill it.
          Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            SupportHeaderContent(p5 as String, p3 as String, p6 as String, p7 as SupportStatus, p1, Modifier.weight(1.0f, false))
            SupportActionsContent(p7 as SupportStatus, p0 as () -> Unit, p2 as () -> Unit, p8 as String, p4 as String)
          }
        }
      }
      else -> {
        // sessionsState must hold a TerminalUiState, and its value is read twice below, once for
        // the tabs and once for the active id.
        val sessionsState: State<*> = p5 as MutableState<*>
        val sessionManager = p0 as TerminalSession
        val expandedState = p4 as MutableState<*>
        val preferences = p2 as SharedPreferences
        val fontSizeState = p7 as MutableState<*>
        val context = p3 as Context
        // Rebuilt only when sessionManager changes, so expandedState comes from that build.
        val onNewSession = remember(sessionManager) {
          SessionMenuAction(sessionManager, expandedState, 2)
        } as () -> Unit
        HapticMenuItem({ MenuItemLabel(context, 1) }, onNewSession, null, null, p1, null, null, null)
        // activeSession is null when tabs is empty or no tab's id equals activeId. That hides the
        // subtitle row and disables the session item even when p1 is true.
        val activeSession = (sessionsState.value as TerminalUiState).tabs.firstOrNull {
          it.id == (sessionsState.value as TerminalUiState).activeId
        }
        val sessionTitle = activeSession?.title
        val subtitle = if (sessionTitle != null) {
          ResourceString(2131690165, TextRes.format(sessionTitle))
        } else {
          null
        }
        // The row is added only when the active session has a title, and it always gets false for
        // its enabled flag.
        if (subtitle != null) {
          val onSubtitle = remember { CommonAction(7) } as () -> Unit
          HapticMenuItem({ ResourceTextContent(subtitle, 4, context) }, onSubtitle, null, null, false, null, null, null)
        }
        val sessionActionEnabled = p1 && activeSession != null
        val targetState = p6 as MutableState<*>
        // Keyed on activeSession, so switching the active tab builds an action bound to the new
        // session.
        val onSession = remember(activeSession) {
          SessionTargetAction(activeSession, expandedState, targetState, 29)
        } as () -> Unit
        HapticMenuItem({ MenuItemLabel(context, 2) }, onSession, null, null, sessionActionEnabled, null, null, null)
        // Both font bounds are strict. At 24 the enlarge item is disabled, at 9 the shrink item is
        // disabled, and at 12 both are enabled.
        val canEnlarge = fontSizeOf(fontSizeState) < 24.0f
        // Both font items use the SELECTION haptic, and the other items pass null in that
        // position.
        val selection = HapticType.SELECTION
        // Both font actions are keyed on preferences and differ only in their last argument, 0 for
        // enlarge and 1 for shrink.
        val onEnlarge = remember(preferences) { FontSizeAction(fontSizeState, preferences, 0) } as () -> Unit
        HapticMenuItem(
          { MenuItemLabel(context, 3) }, onEnlarge, null, TerminalMenuIcons.largerFontIcon, canEnlarge,
          null, null, selection,
        )
        val canShrink = (fontSizeState.value as Number).toFloat() > 9.0f
        val onShrink = remember(preferences) { FontSizeAction(fontSizeState, preferences, 1) } as () -> Unit
        HapticMenuItem(
          { MenuItemLabel(context, 4) }, onShrink, null, TerminalMenuIcons.smallerFontIcon, canShrink,
          null, null, selection,
        )
        val dialogState = p8 as MutableState<*>
        // Remembered without keys, and its item below is always enabled, regardless of p1.
        val onDialog = remember { DialogStateAction(expandedState, dialogState, 10) } as () -> Unit
        HapticMenuItem({ MenuItemLabel(context, 0) }, onDialog, null, null, true, null, null, null)
      }
    }
  }
}
