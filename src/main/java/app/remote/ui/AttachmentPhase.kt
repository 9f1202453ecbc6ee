package app.remote.ui

/** Where a remote image attachment is: closed, loading the picked image, previewed, sending, failed. */
enum class AttachmentPhase {
    CLOSED,
    LOADING,
    PREVIEW,
    SENDING,
    FAILED,
}
