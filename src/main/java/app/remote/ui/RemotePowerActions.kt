package app.remote.ui

/**
 * The authorization key of a power action: the host capability that the action needs ("system.restart",
 * "system.shutdown"); ControllerUiState.authorizedPowerActions holds the keys the user granted. Taking the
 * capability name as the key is a guess.
 */
object RemotePowerActions {
    fun authorizationKey(action: String): String = RemotePowerParser.toSystemAction(action)
}
