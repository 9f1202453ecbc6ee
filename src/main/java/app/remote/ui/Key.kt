/*
 * Immutable key description; as a data class, equality compares all five properties.
 */
package app.remote.ui

data class Key(
    val code: String,
    val label: TextRes,
    val width: Float,
    val kind: KeyKind,
    val spoken: TextRes,
)
