package remote.session

/** Routed remote input that the relay's input channel did not accept. */
class RemoteInputException(message: String) : IllegalStateException(message)
