package app.remote.session

/**
 * Where a remote session's failure comes from, as a failure report names it (ControllerCoroutine reports APP when
 * the app goes to the background). Only the class that its callers use is written.
 */
enum class RemoteSessionFailureClass {
    APP,
}
