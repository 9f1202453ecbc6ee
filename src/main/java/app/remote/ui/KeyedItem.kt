package app.remote.ui

/** A list item with the key that a lazy list keys its row by (IconDrawLambda kind 5 reads it for the list). */
interface KeyedItem {
    val key: Any
}
