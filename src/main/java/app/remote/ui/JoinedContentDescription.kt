package app.remote.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

/** Announces [first] and [second] as one description joined by [separator]. */
internal fun SemanticsPropertyReceiver.joinedContentDescription(first: String, second: String, separator: String) {
    // "Wi-Fi" and "On" joined by ", " are read as "Wi-Fi, On".
    contentDescription = listOf(first, second).joinToString(separator)
}
