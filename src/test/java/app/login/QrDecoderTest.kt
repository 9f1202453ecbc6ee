package app.login

import com.google.zxing.BarcodeFormat
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QrDecoderTest {
    private fun image(size: Int, dark: (Int, Int) -> Boolean) = RGBLuminanceSource(
        size, size, IntArray(size * size) { if (dark(it % size, it / size)) 0xFF000000.toInt() else -1 },
    )

    @Test
    fun decodesQrTextAndGivesNullWithoutACode() {
        val link = "exampleapp://pair-tv?v=1&id=tvp_" + "a".repeat(43)
        val matrix = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 200, 200)
        assertEquals(link, QrDecoder.decode(image(200) { x, y -> matrix[x, y] }))
        assertNull(QrDecoder.decode(image(200) { _, _ -> false }))
    }
}
