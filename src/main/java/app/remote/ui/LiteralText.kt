package app.remote.ui

/**
 * Label that shows a fixed string. toString prints it as "Literal(value=...)".
 */
internal data class LiteralText(val value: String) : LabelProvider {
    override fun toString(): String = "Literal(value=$value)"
}
