package app.scanner

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import app.login.QrCodeScanner
import app.login.QrDecoder
import com.google.zxing.InvertedLuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource

/**
 * Decodes a QR code from each camera frame's luminance plane and hands the text to onResult.
 * Frames without a code give nothing; the frame is closed on every path.
 */
class QrCodeAnalyzer(
    private val onResult: (Result<QrCodeScanner.ScannedQrCode>) -> Unit,
) : ImageAnalysis.Analyzer {
    override fun analyze(image: ImageProxy) {
        try {
            val bytes = QrDecoder.toLuminanceBytes(image)
            val width = image.width
            val height = image.height
            // The buffer must hold at least one byte per pixel; smaller or empty frames are skipped.
            if (width > 0 && height > 0 && bytes.size >= width * height) {
                val source = PlanarYUVLuminanceSource(bytes, width, height, 0, 0, width, height, false)
                // Retries with the inverted image when the plain one yields nothing.
                val text = QrDecoder.decode(source) ?: QrDecoder.decode(InvertedLuminanceSource(source))
                if (text != null) {
                    onResult(Result.success(QrCodeScanner.ScannedQrCode(text)))
                }
            }
        } catch (e: RuntimeException) {
            // A frame that cannot be read is skipped; the next one is tried.
        } finally {
            image.close()
        }
    }
}
