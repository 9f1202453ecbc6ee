package app.login

/** Results of the camera QR scan. */
object QrCodeScanner {
    /** The decoded text of one QR code. */
    data class ScannedQrCode(val text: String)
}
