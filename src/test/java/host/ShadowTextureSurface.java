// Host side (the phone), not the app: a Surface made over a SurfaceTexture, which Robolectric's native-graphics
// Surface cannot draw into and never tells its texture of. Here each frame posted to it (lockCanvas, then
// unlockCanvasAndPost) is a frame the SurfaceTexture's OnFrameAvailableListener hears of, on its handler's looper,
// as from a real buffer queue; its pixels are not kept. Other Surfaces are Robolectric's (legacy graphics keeps
// its own Surface shadow, which already tells the texture).
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.lang.ref.WeakReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(value = Surface.class, shadowPicker = ShadowTextureSurface.Picker.class)
public class ShadowTextureSurface extends ShadowNativeSurface {
    @RealObject
    private Surface surface;
    private SurfaceTexture texture;

    @Implementation
    protected void __constructor__(SurfaceTexture texture) {
        this.texture = texture;
        Shadow.invokeConstructor(Surface.class, surface, ClassParameter.from(SurfaceTexture.class, texture));
    }

    @Implementation
    protected Canvas lockCanvas(Rect dirty) {
        return texture != null ? new Canvas() : reflector(SurfaceReflector.class, surface).lockCanvas(dirty);
    }

    @Implementation
    @Override
    protected void unlockCanvasAndPost(Canvas canvas) {
        if (texture == null) super.unlockCanvasAndPost(canvas);
        else reflector(SurfaceTextureReflector.class).postEventFromNative(new WeakReference<>(texture));
    }

    @ForType(Surface.class)
    interface SurfaceReflector {
        @Direct
        Canvas lockCanvas(Rect dirty);
    }

    @ForType(SurfaceTexture.class)
    interface SurfaceTextureReflector {
        void postEventFromNative(WeakReference<SurfaceTexture> texture);
    }

    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowSurface.class, ShadowTextureSurface.class);
        }
    }
}
