package app.push

/** Removes a push token's registration when RemoteSession disconnects. */
fun interface PushRegistration {
    suspend fun unregister(tokenId: String)
}
