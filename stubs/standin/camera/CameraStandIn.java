package standin.camera;

import android.graphics.Rect;
import android.media.Image;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the phone's camera (a device, not the real one): a camera that films one QR code. Point it at a text
 * ({@link #point}, or the system property {@code codow.camera.qr} for a run of the app) and it draws that text as a QR
 * image with zxing's encoder; {@link #start} then hands an ImageAnalysis.Analyzer a frame of the image every 100 ms
 * (an ImageProxy whose one plane is the grey-scale Y plane, as in YUV_420_888) until it is stopped. While it is
 * pointed, the app's scan page films through it instead of CameraX; the decoding is the app's own (QrCodeAnalyzer).
 */
public final class CameraStandIn {
    private static final int SIZE = 480;
    private static volatile BitMatrix scene;

    private CameraStandIn() {}

    /** Puts a QR code of {@code text} in front of the camera. */
    public static void point(String text) {
        try {
            scene = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Whether the camera films a QR code (pointed in code or by codow.camera.qr). */
    public static boolean isPointed() {
        if (scene == null) {
            String text = System.getProperty("codow.camera.qr", "");
            if (!text.isEmpty()) point(text);
        }
        return scene != null;
    }

    /** Films for {@code analyzer} on its own thread; the returned action stops the camera. */
    public static Runnable start(ImageAnalysis.Analyzer analyzer) {
        ScheduledExecutorService camera = Executors.newSingleThreadScheduledExecutor();
        camera.scheduleWithFixedDelay(() -> {
            BitMatrix image = scene;
            if (image != null) analyzer.analyze(new Frame(image));
        }, 0, 100, TimeUnit.MILLISECONDS);
        return camera::shutdownNow;
    }

    /** One frame: black modules 0, white 255, one byte a pixel. */
    private static final class Frame implements ImageProxy {
        private final int width;
        private final int height;
        private final ByteBuffer luminance;
        private Rect crop;

        Frame(BitMatrix image) {
            width = image.getWidth();
            height = image.getHeight();
            byte[] bytes = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) bytes[y * width + x] = (byte) (image.get(x, y) ? 0 : 255);
            }
            luminance = ByteBuffer.wrap(bytes);
            crop = new Rect(0, 0, width, height);
        }

        @Override public void close() {}
        @Override public Rect getCropRect() { return crop; }
        @Override public void setCropRect(Rect rect) { crop = rect; }
        @Override public int getFormat() { return 35; } // ImageFormat.YUV_420_888
        @Override public int getHeight() { return height; }
        @Override public int getWidth() { return width; }

        @Override
        public PlaneProxy[] getPlanes() {
            return new PlaneProxy[] {new PlaneProxy() {
                @Override public int getRowStride() { return width; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return luminance; }
            }};
        }

        /** No sensor stands behind the frame: it has no capture metadata and no android.media.Image. */
        @Override public ImageInfo getImageInfo() { return null; }
        @Override public Image getImage() { return null; }
    }
}
