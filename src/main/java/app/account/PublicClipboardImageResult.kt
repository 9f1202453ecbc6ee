package app.account

/**
 * The receiver's answer to a clipboard image transfer: errorCode is null on success.
 */
data class PublicClipboardImageResult(
    val errorCode: String?,
)
