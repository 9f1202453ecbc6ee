package app.remote.ui

import android.content.Context
import androidx.compose.runtime.Composable

data class ByLanguage(
    val zhHans: LabelProvider,
    val en: LabelProvider,
) : LabelProvider {

    /**
     * Both lookups pass this whole pair to Dialogs instead of using zhHans or en directly.
     */
    @Composable
    override fun labelAt(i: Int): String =
        resolveStringComposable(this)

    override fun labelFor(context: Context): String =
        resolveString(this, context)
}

/** The name the offer and dialog code use for this pair. */
typealias ByLanguageText = ByLanguage
