package app.transfer

/**
 * Progress of the running file or image transfer, as RemoteSession's onProgress callbacks report it
 * (bytes sent so far, bytes in all); zero and zero while nothing is being sent.
 */
data class TransferProgress(val sentBytes: Long = 0L, val totalBytes: Long = 0L)
