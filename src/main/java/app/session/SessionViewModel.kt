package app.session

import coordinator.SessionCoordinator

/** The view-model side of the session requests (SafeRequestJob's other kinds): its [repository] runs them. */
class SessionViewModel(val repository: SessionCoordinator)
