package app.remote.ui

/**
 * One key of the on-screen PC keyboard: its key code as the host names it, the label it shows, its width in key units,
 * its kind, and the label read out for accessibility.
 */
data class KeyModel(
    val code: String,
    val label: LabelProvider,
    val width: Float,
    val kind: KeyKind,
    val spokenLabel: LabelProvider,
)
