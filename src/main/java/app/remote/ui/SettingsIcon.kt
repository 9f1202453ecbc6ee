package app.remote.ui

/**
 * The icon a settings row shows. IconDispatcher draws each constant by its ordinal, so the order is the order of its
 * shapes: monitor, laptop, circled plus, bell, person, circular arrow, plus, right and left chevrons, shield, sliders,
 * question mark, share, info mark, scan frame, clock, and an empty icon.
 */
enum class SettingsIcon {
    DEVICES,
    LAPTOP,
    ADD,
    BELL,
    ACCOUNT,
    REFRESH,
    PLUS,
    FORWARD,
    BACK,
    SHIELD,
    SLIDERS,
    HELP,
    FEEDBACK,
    INFO,
    SCAN,
    CLOCK,
    NONE;

    companion object {
        /** The right chevron under the name a trailing row marker uses (EditorScreensKt.NavigationRow). */
        val CHEVRON = FORWARD
    }
}
