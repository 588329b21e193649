// Host side (the phone), not the app: the camera's view, which Robolectric does not have (its ShadowCamera only
// hands on frames it is given). While the preview runs with a frame callback, a frame of what is held before the
// camera (show(picture), centred on white; nothing held: no frames) is delivered every FRAME_MS on the main looper,
// as NV21 of the preview size, until the callback is taken off or the camera released.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowCameraHost extends ShadowCamera {
    private static final long FRAME_MS = 200;
    private static Bitmap scene;

    private final Handler main = new Handler(Looper.getMainLooper());
    private Camera.PreviewCallback callback;
    private boolean running;

    /** What is held before the camera from now on; null for nothing. */
    public static void show(Bitmap picture) {
        scene = picture;
    }

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        this.callback = callback;
        if (callback != null && !running) {
            running = true;
            main.postDelayed(this::frame, FRAME_MS);
        }
    }

    private void frame() {
        if (callback == null || isReleased()) {
            running = false;
            return;
        }
        if (scene != null && isPreviewing()) invokePreviewCallback(nv21(scene));
        main.postDelayed(this::frame, FRAME_MS);
    }

    // The picture fitted into the middle of a white frame of the preview size; grey only (U and V at 128).
    private byte[] nv21(Bitmap picture) {
        Camera.Size size = getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.WHITE);
        int side = Math.min(w, h) * 3 / 4;
        float scale = Math.min(side / (float) picture.getWidth(), side / (float) picture.getHeight());
        int pw = Math.round(picture.getWidth() * scale), ph = Math.round(picture.getHeight() * scale);
        canvas.drawBitmap(picture, null, new Rect((w - pw) / 2, (h - ph) / 2, (w + pw) / 2, (h + ph) / 2), null);
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] data = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            int p = pixels[i];
            data[i] = (byte) ((Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000);
        }
        for (int i = w * h; i < data.length; i++) data[i] = (byte) 128;
        return data;
    }
}
