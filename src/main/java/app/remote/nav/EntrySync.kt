package app.remote.nav

import androidx.compose.runtime.MutableState

/**
 * The entry router's SideEffect ([kind] 11): after the composition commits, the entry just shown becomes the
 * previous entry, against which the next page transition is chosen.
 */
class EntrySync<T>(private val entry: T, private val kind: Int, private val previousEntry: MutableState<T>) : () -> Unit {
    override fun invoke() {
        previousEntry.value = entry
    }
}
