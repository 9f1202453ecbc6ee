package app.remote.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.LayoutWeightElement
import app.actions.SessionTargetAction
import app.common.CommonAction
import app.haptics.HapticType
import app.haptics.Haptics
import app.menu.HapticMenuItem
import app.support.SupportStatus
import app.terminal.SessionManager
import app.terminal.SessionsState
import app.text.TextRes
import app.ui.FontSizeAction
import app.ui.ItemModifierFactory
import app.ui.MenuItemLabel
import app.ui.SessionMenuAction
import app.ui.TerminalMenuIcons
import app.ui.fontSizeOf

/**
 * Composable content for the referral item, the support header/actions box and the
 * session dropdown menu. [kind] selects the body.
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
) : (Any?, Any?, Any?) -> Any? {

  /**
   * Kind 2, the session menu, stores its arguments in p0..p8 in declaration order, with enabled in
   * p1; invoke reads them back from those slots.
   */
  constructor(
    sessionManager: SessionManager,
    enabled: Boolean,
    preferences: SharedPreferences,
    context: Context,
    expandedState: q0.T_2,
    sessionsState: q0.T_2,
    targetState: q0.T_2,
    fontSizeState: q0.T_2,
    dialogState: q0.T_2,
  ) : this(2, sessionManager, enabled, preferences, context, expandedState, sessionsState, targetState, fontSizeState, dialogState)

  /**
   * Kind 1 reorders its arguments: onPrimary p0, onSecondary p2, message p3, secondaryText p4,
   * headline p5, detail p6, status p7, primaryText p8. Keep this in step with the casts in invoke.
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
   * Kind 0 stores onPrimary p0, enabled p1, onSecondary p2, clipboard p3, toggleState p4, code p5,
   * haptics p6, firstState p7, secondState p8.
   */
  constructor(
    enabled: Boolean,
    onPrimary: () -> Unit,
    clipboard: b1.g0_2,
    code: String,
    haptics: Haptics,
    onSecondary: () -> Unit,
    firstState: q0.Y_2,
    secondState: q0.Y_2,
    toggleState: q0.T_2,
  ) : this(0, onPrimary, enabled, onSecondary, clipboard, toggleState, code, haptics, firstState, secondState)

  override fun invoke(receiver: Any?, composerArg: Any?, changedArg: Any?): Any? {
    // Each cached action is checked against this marker to tell an empty slot from a stored
    // callback.
    val empty = q0.l_2.a
    when (kind) {
      0 -> {
        val composer = composerArg as q0.o_2
        val changed = (changedArg as Number).toInt()
        // The body reduces to composer.T() only when the masked flags read exactly 16 and F()
        // holds. Any other combination runs it in full.
        if ((changed and 0x11) == 16 && composer.F()) {
          composer.T()
        } else {
          val boxModifier = C0.a_2.a(C0.n_2.a, ItemModifierFactory(0))
          val onPrimary = p0 as () -> Unit
          val clipboard = p3 as b1.g0_2
          val code = p5 as String
          val haptics = p6 as Haptics
          val onSecondary = p2 as () -> Unit
          val firstState = p7 as q0.Y_2
          val secondState = p8 as q0.Y_2
          val toggleState = p4 as q0.T_2
          val measurePolicy = b0.n_2.e(C0.b_2.a, false)
          val keyHash = composer.P
          val localMap = composer.o()
          val materialized = C0.a_2.c(boxModifier, composer)
          val nodeFactory = a1.j_2.b
          composer.d0()
          if (composer.O) {
            composer.n(nodeFactory)
          } else {
            composer.m0()
          }
          q0.d_2.a0(a1.j_2.f, measurePolicy, composer)
          q0.d_2.a0(a1.j_2.e, localMap, composer)
          val keyHashSetter = a1.j_2.g
          if (composer.O || composer.O() != keyHash) {
            applyCompositeKeyHash(keyHash, composer, keyHash, keyHashSetter)
          }
          q0.d_2.a0(a1.j_2.d, materialized, composer)
          composer.Z(776694747)
          // This uses the non-short-circuit or, so j and h run for all three keys on every pass.
          // With || the later checks would be skipped once one returned true.
          val keysChanged = composer.j(clipboard) or composer.h(code) or composer.h(haptics)
          var copyAction = composer.O()
          // Only clipboard, code and haptics are keys. A new firstState or secondState alone keeps
          // the earlier CopyCodeAction.
          if (keysChanged || copyAction == empty) {
            copyAction = CopyCodeAction(clipboard, code, haptics, firstState, secondState)
            composer.j0(copyAction)
          }
          composer.s(false)
          val onCopy = copyAction as () -> Unit
          composer.Z(776698273)
          var toggleAction = composer.O()
          // No key guards this action, so the first StateAction is kept even if toggleState
          // changes.
          if (toggleAction == empty) {
            toggleAction = StateAction(26, toggleState)
            composer.j0(toggleAction)
          }
          val onToggle = toggleAction as () -> Unit
          composer.s(false)
          referralActionsRow(p1, onPrimary, onCopy, onSecondary, onToggle, composer, 24576)
          composer.s(true)
        }
        return Unit
      }
      1 -> {
        val scope = receiver as androidx.compose.foundation.layout.b_2
        val composer = composerArg as q0.o_2
        val changed = (changedArg as Number).toInt()
        // If bits 6 are clear, 4 or 2 is added from h(scope). For example, changed 16 with h false
        // gives dirty 18, which may skip, and changed 0 gives 2, which renders.
        val dirty = if ((changed and 6) == 0) changed or (if (composer.h(scope)) 4 else 2) else changed
        if ((dirty and 0x13) == 18 && composer.F()) {
          composer.T()
        } else {
          val header = y0.f.b(
            -178335382,
            SupportHeaderContent(p5 as String, p3 as String, p6 as String, p7 as SupportStatus, p1),
            composer,
          )
          val actions = y0.f.b(
            -1593926444,
            SupportActionsContent(p7 as SupportStatus, p0 as () -> Unit, p2 as () -> Unit, p8 as String, p4 as String),
            composer,
          )
          composer.Z(-283202167)
          // Stack header and actions on narrow boxes with a large font scale.
          val stacked = scope.c() < 360f && (composer.m(b1.k0_2.f) as v1.b_2).X() >= 1.3f
          composer.s(false)
          // For example, c() 320 with X() 1.5 stacks, while c() 360 or more never stacks at any
          // scale.
          if (stacked) {
            // The two branches open groups with different keys, so switching between stacked and
            // row layout swaps the whole group. Each branch closes with s(false) after s(true).
            composer.Z(-189271699)
            val columnPolicy = b0.s_2.a(b0.i_2.c, C0.b_2.m, composer, 0)
            val keyHash = composer.P
            val localMap = composer.o()
            val materialized = C0.a_2.c(C0.n_2.a, composer)
            val nodeFactory = a1.j_2.b
            composer.d0()
            if (composer.O) {
              composer.n(nodeFactory)
            } else {
              composer.m0()
            }
            q0.d_2.a0(a1.j_2.f, columnPolicy, composer)
            q0.d_2.a0(a1.j_2.e, localMap, composer)
            val keyHashSetter = a1.j_2.g
            if (composer.O || composer.O() != keyHash) {
              applyCompositeKeyHash(keyHash, composer, keyHash, keyHashSetter)
            }
            q0.d_2.a0(a1.j_2.d, materialized, composer)
            header.invoke(androidx.compose.foundation.layout.d_2.a, composer, 54)
            actions.invoke(composer, 6)
            composer.s(true)
            composer.s(false)
          } else {
            composer.Z(-189193610)
            val centerVertically = C0.b_2.k
            val rowPolicy = b0.g0_2.b(b0.i_2.a, centerVertically, composer, 48)
            val keyHash = composer.P
            val localMap = composer.o()
            val materialized = C0.a_2.c(C0.n_2.a, composer)
            val nodeFactory = a1.j_2.b
            composer.d0()
            if (composer.O) {
              composer.n(nodeFactory)
            } else {
              composer.m0()
            }
            q0.d_2.a0(a1.j_2.f, rowPolicy, composer)
            q0.d_2.a0(a1.j_2.e, localMap, composer)
            val keyHashSetter = a1.j_2.g
            if (composer.O || composer.O() != keyHash) {
              applyCompositeKeyHash(keyHash, composer, keyHash, keyHashSetter)
            }
            q0.d_2.a0(a1.j_2.d, materialized, composer)
            if (!(1.0f > 0.0)) {
              throw IllegalArgumentException("invalid weight 1.0; must be greater than zero")
            }
            // A weight of 1 without fill gives the header the width left after the actions.
            header.invoke(LayoutWeightElement(1.0f, false), composer, 48)
            actions.invoke(composer, 6)
            composer.s(true)
            composer.s(false)
          }
        }
        return Unit
      }
      else -> {
        val composer = composerArg as q0.o_2
        val changed = (changedArg as Number).toInt()
        val sessionsState: q0.E0_2 = p5 as q0.T_2
        val sessionManager = p0 as SessionManager
        val expandedState = p4 as q0.T_2
        val preferences = p2 as SharedPreferences
        val fontSizeState = p7 as q0.T_2
        val context = p3 as Context
        // This is the inverse of the skip test: when the masked flags read 16 and F() holds, only
        // composer.T() runs.
        if ((changed and 0x11) != 16 || !composer.F()) {
          val newSessionLabel = y0.f.b(1351106387, MenuItemLabel(context, 1), composer)
          composer.Z(-486502663)
          val managerChanged = composer.j(sessionManager)
          var newSessionAction = composer.O()
          if (managerChanged || newSessionAction == empty) {
            newSessionAction = SessionMenuAction(sessionManager, expandedState, 2)
            composer.j0(newSessionAction)
          }
          val onNewSession = newSessionAction as () -> Unit
          composer.s(false)
          HapticMenuItem(newSessionLabel, onNewSession, null, null, p1, null, null, null, composer, 6, 988)
          // This yields null when the list is empty or no id matches activeSessionId. That hides
          // the subtitle and disables the session item.
          val activeSession = (sessionsState.value as SessionsState).sessions.firstOrNull {
            it.id == (sessionsState.value as SessionsState).activeSessionId
          }
          val sessionTitle = activeSession?.title
          // A session with a null title also gets no subtitle.
          val subtitle = if (sessionTitle != null) {
            ResourceString(2131690165, TextRes.format(sessionTitle))
          } else {
            null
          }
          composer.Z(-486493100)
          if (subtitle != null) {
            val subtitleLabel = y0.f.b(-1090210427, ResourceTextContent(subtitle, 4, context), composer)
            composer.Z(2056578607)
            var subtitleAction = composer.O()
            if (subtitleAction == empty) {
              subtitleAction = CommonAction(7)
              composer.j0(subtitleAction)
            }
            val onSubtitle = subtitleAction as () -> Unit
            composer.s(false)
            // The subtitle item is passed false for enabled, so it shows the title but stays
            // disabled.
            HapticMenuItem(subtitleLabel, onSubtitle, null, null, false, null, null, null, composer, 196662, 988)
          }
          composer.s(false)
          // The session item needs both the enabled flag and an active session. The new-session
          // item only needs the flag.
          val sessionActionEnabled = p1 && activeSession != null
          val sessionLabel = y0.f.b(-884551542, MenuItemLabel(context, 2), composer)
          composer.Z(-486479912)
          // Only activeSession is a key. expandedState and targetState are fixed at first build.
          val sessionChanged = composer.h(activeSession)
          val targetState = p6 as q0.T_2
          var sessionAction = composer.O()
          if (sessionChanged || sessionAction == empty) {
            sessionAction = SessionTargetAction(activeSession, expandedState, targetState, 29)
            composer.j0(sessionAction)
          }
          val onSession = sessionAction as () -> Unit
          composer.s(false)
          HapticMenuItem(sessionLabel, onSession, null, null, sessionActionEnabled, null, null, null, composer, 6, 988)
          // For example, size 24 disables enlarge, while 12 leaves both size items enabled.
          val canEnlarge = fontSizeOf(fontSizeState) < 24.0f
          val selection = HapticType.SELECTION
          val enlargeLabel = y0.f.b(-2145359669, MenuItemLabel(context, 3), composer)
          composer.Z(-486464355)
          // Both font actions are keyed on preferences only, and fontSizeState is captured when
          // they are first built.
          val prefsChangedForEnlarge = composer.j(preferences)
          var enlargeAction = composer.O()
          if (prefsChangedForEnlarge || enlargeAction == empty) {
            enlargeAction = FontSizeAction(fontSizeState, preferences, 0)
            composer.j0(enlargeAction)
          }
          val onEnlarge = enlargeAction as () -> Unit
          composer.s(false)
          HapticMenuItem(
            enlargeLabel, onEnlarge, null, TerminalMenuIcons.largerFontIcon, canEnlarge,
            null, null, selection, composer, 805330950, 460,
          )
          // For example, size 9 or less disables shrink.
          val canShrink = (fontSizeState.value as Number).toFloat() > 9.0f
          val shrinkLabel = y0.f.b(888799500, MenuItemLabel(context, 4), composer)
          composer.Z(-486451522)
          val prefsChangedForShrink = composer.j(preferences)
          var shrinkAction = composer.O()
          if (prefsChangedForShrink || shrinkAction == empty) {
            shrinkAction = FontSizeAction(fontSizeState, preferences, 1)
            composer.j0(shrinkAction)
          }
          val onShrink = shrinkAction as () -> Unit
          composer.s(false)
          HapticMenuItem(
            shrinkLabel, onShrink, null, TerminalMenuIcons.smallerFontIcon, canShrink,
            null, null, selection, composer, 805330950, 460,
          )
          val dialogLabel = y0.f.b(-372008627, MenuItemLabel(context, 0), composer)
          composer.Z(-486444491)
          val dialogState = p8 as q0.T_2
          var dialogAction = composer.O()
          // The dialog action has no keys, so it is built once.
          if (dialogAction == empty) {
            dialogAction = DialogStateAction(expandedState, dialogState, 10)
            composer.j0(dialogAction)
          }
          val onDialog = dialogAction as () -> Unit
          composer.s(false)
          HapticMenuItem(dialogLabel, onDialog, null, null, false, null, null, null, composer, 54, 1020)
          return Unit
        }
        composer.T()
        return Unit
      }
    }
  }
}
