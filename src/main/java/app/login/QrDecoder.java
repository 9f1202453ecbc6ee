/*
 * Turns camera frames into QR text using ZXing. toLuminanceBytes copies an image's first plane
 * into a tightly packed width×height byte array. decode binarizes a LuminanceSource and reads it
 * with a QRCodeReader restricted by shared hints.
 */
package app.login;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import androidx.camera.core.ImageProxy;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public abstract class QrDecoder {

  public static final Object decodeHints;

  static {
    // The hints limit decoding to QR codes and read the payload as UTF-8. They are built once and
    // shared by every decode call.
    decodeHints = MapsKt.mapOf(new Pair[] {
        new Pair(DecodeHintType.POSSIBLE_FORMATS, CollectionsKt.listOf(BarcodeFormat.QR_CODE)),
        new Pair(DecodeHintType.CHARACTER_SET, "UTF-8")});
  }

  public static String decode(LuminanceSource source) {
    try {
      BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(source));
      QRCodeReader reader = new QRCodeReader();
      // A new reader is created per call, so concurrent calls share only the hints map.
      return reader.decode(binary, (Map) decodeHints).getText();
    } catch (ReaderException | IllegalArgumentException e) {
      return null;
    }
  }

  public static byte[] toLuminanceBytes(ImageProxy image) {
    ImageProxy.PlaneProxy plane = image.getPlanes()[0];
    // duplicate gives an independent position over the same bytes, so rewinding and reading here
    // do not move the image buffer's own position.
    ByteBuffer buffer = plane.getBuffer().duplicate();
    ((Buffer) buffer).rewind();
    int width = image.getWidth();
    int height = image.getHeight();
    int rowStride = plane.getRowStride();
    int pixelStride = plane.getPixelStride();
    byte[] luminance = new byte[width * height];
    // Fast path for packed rows. The copy is capped by remaining() so a short buffer cannot
    // underflow, and any bytes it does not reach stay 0.
    if (pixelStride == 1 && rowStride == width) {
      buffer.get(luminance, 0, Math.min(luminance.length, buffer.remaining()));
      return luminance;
    }
    // Rows are padded or pixels interleaved: copy row by row, picking every pixelStride-th byte.
    byte[] row = new byte[rowStride];
    for (int y = 0; y < height; y++) {
      ((Buffer) buffer).position(y * rowStride);
      int bytesToCopy = Math.min(rowStride, buffer.remaining());
      buffer.get(row, 0, bytesToCopy);
      for (int x = 0; x < width; x++) {
        int sourceIndex = x * pixelStride;
        // With pixelStride 2, pixel x comes from byte 2x. Pixels past the bytes actually read, as
        // on a short last row, stay 0.
        if (sourceIndex < bytesToCopy) {
          luminance[y * width + x] = row[sourceIndex];
        }
      }
    }
    return luminance;
  }
}
