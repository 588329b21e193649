// Host side (the phone), not the app: a TextureView's surface, which Robolectric never makes (a real one is made
// when a hardware canvas first draws the view). Once the view with a SurfaceTextureListener is laid out with a
// size, it gets a SurfaceTexture and the listener's onSurfaceTextureAvailable, later, on the main looper. No
// picture is composed into it here, so getBitmap gives a bitmap of the view's size left as it was made.
package host;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class ShadowTextureView extends ShadowView {
    @RealObject
    private TextureView view;
    private boolean listening;

    @Implementation
    protected void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        reflector(TextureViewReflector.class, view).setSurfaceTextureListener(listener);
        if (listening) return;
        listening = true;
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right > left && bottom > top && view.getSurfaceTexture() == null)
                new Handler(Looper.getMainLooper()).post(this::available);
        });
    }

    private void available() {
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (view.getSurfaceTexture() != null || !view.isAttachedToWindow() || listener == null) return;
        SurfaceTexture texture = new SurfaceTexture(false);
        texture.setDefaultBufferSize(view.getWidth(), view.getHeight());
        ReflectionHelpers.setField(view, "mSurface", texture);
        listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener);
    }
}
