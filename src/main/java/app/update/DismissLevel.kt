package app.update

/** How strongly the release policy asks for an update: not at all, dismissibly, or before any use. */
enum class DismissLevel {
    NONE,
    OPTIONAL,
    REQUIRED,
}
