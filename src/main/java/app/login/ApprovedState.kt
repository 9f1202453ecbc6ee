package app.login

/** The tone of an outcome screen (Result); the icon follows the ordinal: accent, notice, error. */
enum class ApprovedState {
    SUCCESS,
    NOTICE,
    ERROR,
}
