package app.session

import kotlinx.coroutines.flow.MutableStateFlow

/** Media state of the session as the media-state poll publishes it ([mediaView]). */
class SessionStatsState {
    val mediaView = MutableStateFlow(MediaSessionView())
}
