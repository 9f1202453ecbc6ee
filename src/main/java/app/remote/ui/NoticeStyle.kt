package app.remote.ui

/**
 * The layer an [AndroidInteractionPresentation] is shown on. The first commit names only the type; the two
 * layers below are a guess.
 */
enum class NoticeStyle {
    DIALOG,
    BANNER,
}
