package app.remote.stream

import app.session.KernelSupport
import app.session.RemoteViewSize

/** The size in dp that the host is asked to render at: the session's [RemoteViewSize]. */
typealias VideoSize = RemoteViewSize

/** The stream's status as the toolbar shows it: the drawer's [app.remote.ui.StreamStatus]. */
typealias StreamStatus = app.remote.ui.StreamStatus

object VideoSizes {
    /** Whether the host accepts [size] for a "fit-application" request: [KernelSupport.isValidViewSize]. */
    fun isValid(size: VideoSize): Boolean = KernelSupport.isValidViewSize(size)
}

/** The remote screen's stream state: the session's media state, as its controller-state overlay reads it. */
internal typealias StreamState = remote.session.RemoteMediaState
