package transport

import remote.session.ConnectionStage

/** Hands the connect stages a transport reaches on to RemoteSession's stage marking. */
class StageRelay(val onStageReached: (ConnectionStage) -> Unit)
