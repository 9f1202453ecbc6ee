package app.remote.ui

/** Which entry screen an [EntryPage] shows; the device pages carry a device id. */
enum class EntryPageKind {
    HOME,
    DETAIL,
    PREVIEW,
    TERMINAL,
}
