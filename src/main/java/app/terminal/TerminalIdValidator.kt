package app.terminal

/** Terminal (tab) ids as the host hands them out, such as "t1". */
object TerminalIdValidator {
    private val pattern = Regex("^[A-Za-z0-9_-]{1,64}$")

    fun isValid(id: String?): Boolean = id != null && pattern.matches(id)
}
