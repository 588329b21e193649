// Host side (the phone), not the app: YuvImage's JPEG compression, native code that Robolectric lacks. The NV21
// rectangle is turned into RGB (BT.601) and compressed with Bitmap's own JPEG encoder (native graphics).
package host;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        // Only NV21 is converted; any other format reports failure and nothing is written.
        if (image.getYuvFormat() != ImageFormat.NV21) return false;
        byte[] yuv = image.getYuvData();
        int stride = image.getStrides()[0];
        // The interleaved chroma plane starts right after stride × height luma bytes.
        int chroma = stride * image.getHeight();
        int w = rect.width(), h = rect.height();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int px = rect.left + x, py = rect.top + y;
                int luma = yuv[py * stride + px] & 0xFF;
                // Each chroma pair covers a 2×2 block. For example, pixel (5, 3) reads row 1 of
                // the chroma plane at column 4.
                int uv = chroma + (py / 2) * image.getStrides()[1] + (px & ~1);
                // NV21 stores V before U in each pair.
                int v = (yuv[uv] & 0xFF) - 128, u = (yuv[uv + 1] & 0xFF) - 128;
                // A zero chroma pair leaves the pixel grey, so luma 100 gives (100, 100, 100).
                int r = clamp(luma + 1.402 * v), g = clamp(luma - 0.344 * u - 0.714 * v), b = clamp(luma + 1.772 * u);
                pixels[y * w + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double value) {
        // Rounds, then limits to 0..255; for example, 300.4 gives 255 and -5 gives 0.
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
