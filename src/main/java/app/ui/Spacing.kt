package app.ui

import androidx.compose.ui.unit.dp

/** Spacing of the animated messages: how far they slide in from below. */
object Spacing {
    val slideOffset = SpacingDp.dp
}
