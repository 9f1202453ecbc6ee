package app.terminal

/** One run = same text + same colors + same attrs, concatenated at the text level. */
data class TerminalRun(val text: String, val fg: Int, val bg: Int, val attrs: Int)
