@file:JvmName("AnimatedPageContent")

package app.remote.ui

import androidx.compose.runtime.MutableState

/** Shows or hides the animated page by writing its visibility state. */
fun setPageVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}
