package els.connection

/** Listener for the business messages of one msgType; a non-null result is sent back as the reply. */
fun interface Icon {
    fun onBizMessageReceived(request: ElsRequest): ByteArray?
}
