package app.ui

/** Colour variant of [ButtonWithVariant]. */
enum class ButtonVariant {
    PRIMARY,
    SECONDARY,
    TERTIARY,
}
