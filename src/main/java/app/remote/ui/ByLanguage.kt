package app.remote.ui

import android.content.Context
import androidx.compose.runtime.Composer

data class ByLanguage(
    val zhHans: LabelProvider,
    val en: LabelProvider,
) : LabelProvider {

    /**
     * Both lookups pass this whole pair to Dialogs instead of using zhHans or en directly.
     */
    override fun labelAt(i: Int, composer: Composer?): String =
        Dialogs.resolveStringComposable(this, composer)

    override fun labelFor(context: Context): String =
        Dialogs.resolveString(this, context)
}
