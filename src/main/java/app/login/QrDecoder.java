package app.login;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;

import kotlin.Pair;

public abstract class QrDecoder {

  public static final Object decodeHints;

  static {
    // The hints limit decoding to QR codes and read the payload as UTF-8. They are built once at
    // class load and shared by every decode call.
    decodeHints = S4.A_2.f0(new Pair[] {
        new Pair(DecodeHintType.POSSIBLE_FORMATS, S5.l_2.C(BarcodeFormat.QR_CODE)),
        new Pair(DecodeHintType.CHARACTER_SET, "UTF-8")});
  }

  public static String decode(A4.f source) {
    try {
      K2.e_2 binary = new K2.e_2(1, new B4.e_2(source));
      D4.a_2 reader = new D4.a_2();
      return (String) reader.a(binary, (Map) decodeHints).b;
    } catch (A4.i_2 | IllegalArgumentException e) {
      return null;
    }
  }

  public static byte[] toLuminanceBytes(z.b0_2 image) {
    w.a_2 plane = image.b.g()[0];
    // Works on a duplicate so the plane buffer's own position is left untouched.
    ByteBuffer buffer = plane.a().duplicate();
    ((Buffer) buffer).rewind();
    int width = image.f;
    int height = image.g;
    int rowStride = plane.c();
    int pixelStride = plane.b();
    // Holds one byte per pixel from the first plane. Any pixel the buffer cannot supply stays 0.
    byte[] luminance = new byte[width * height];
    // Fast path for tightly packed rows. The copy is capped by the bytes remaining, so a short
    // buffer leaves a zero tail.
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
        if (sourceIndex < bytesToCopy) {
          luminance[y * width + x] = row[sourceIndex];
        }
      }
    }
    return luminance;
  }
}
