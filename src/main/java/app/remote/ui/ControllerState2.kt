package app.remote.ui

/**
 * The name that the quick replies, the IME recovery and the debounce give the text-input sync: the same state as
 * [SyncEngine] (its epoch, buffer, queue and RemoteImeState flow). Java callers name SyncEngine (they cannot see
 * a typealias).
 */
typealias ControllerState2 = SyncEngine
