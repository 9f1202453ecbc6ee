/*
 * Identifies a page by kind and optional device id; Home has none.
 */
package app.remote.ui

data class EntryPage(
    val kind: EntryPageKind,
    val deviceId: String? = null
) {
    companion object {
        val Home = EntryPage(kind = EntryPageKind.HOME)
    }
}
