package app.remote.ui

import android.content.res.Resources
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class ButtonTextLambda(val resources: Resources, val caseIndex: Int) {
    /** The button's label, for its RowScope content slot. */
    val content: @Composable RowScope.() -> Unit = {
        when (caseIndex) {
            0 -> {
                val res = resources
                val text = res.getString(2131690810)
                // Only this case passes a colour: textButtonColor.
                Text(text, color = textButtonColor)
            }
            else -> {
                val res = resources
                val text = res.getString(2131690807)
                // No colour is passed here, so the call falls back to the default text colour.
                Text(text)
            }
        }
    }
}
