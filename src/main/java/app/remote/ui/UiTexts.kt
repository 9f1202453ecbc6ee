package app.remote.ui

import androidx.compose.runtime.Composable

/** The label resolver under the name the drawer and dialog bodies call it: UiTexts.resolve(label). */
internal object UiTexts {
    /** [label]'s text in the current configuration (resolveStringComposable). */
    @Composable
    fun resolve(label: LabelProvider?): String = resolveStringComposable(label)
}
