package app.terminal

/** The special keys that a [KeyInput] may name. */
object KeyNames {
    val names: Set<String> = setOf(
        "escape", "tab", "enter", "backspace", "up", "down", "left", "right", "home", "end", "pageUp", "pageDown",
    )
}
