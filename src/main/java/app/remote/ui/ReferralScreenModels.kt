package app.remote.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import app.commerce.DraftKind

// The names the referral code page (EditorScreensKt) reads.

/** The referral page's state. */
typealias DraftState = ReferralUiState

/** The refusal of the last code sent, which picks the page's hint; null while there is none. */
val DraftState.kind: DraftKind? get() = error

/** The bound code's rows: label, value and whether the value is emphasized. */
internal typealias ResultRow = ReferralDetailRow

/** The referral entry row on the account page (NavigationRow): title, current value, highlighted. */
typealias RowState = ReferralEntryRow

/** The perk a bound code gives: its title and the days it is worth. */
internal data class PerkInfo(val title: LabelProvider, val amount: LabelProvider)

/** A label's text in the app's language. */
@Composable
internal fun localizedString(text: LabelProvider): String = text.resolve()

/** A settings icon of [size] dp in [color] (the row's trailing chevron). */
@Composable
internal fun SettingsIcon(kind: SettingsIcon, color: Color, size: Int) = renderKindField(kind, color, size)
