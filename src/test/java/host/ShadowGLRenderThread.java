// Host side (the phone), not the app: the GL render thread that Robolectric does not have (its own
// ShadowGLSurfaceView starts none, and a real GLThread would wait for a surface forever). Once the view is
// laid out with a size, the renderer gets onSurfaceCreated and onSurfaceChanged, then onDrawFrame every
// FRAME_MS while continuous (once per requestRender otherwise), and queueEvent's runnables run; all later,
// on the main looper, with a GL10 whose calls do nothing (glReadPixels leaves the buffer as it is). A view
// taken off its window loses its surface and gets a new one when laid out again.
package host;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(GLSurfaceView.class)
public class ShadowGLRenderThread extends ShadowSurfaceHost {
    private static final long FRAME_MS = 33;
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
            (proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(0)
                    : method.getReturnType() == boolean.class ? Boolean.FALSE : null);

    @RealObject
    private GLSurfaceView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private int width, height;
    private boolean created, drawPosted;

    // its surface comes from this render thread, not from the SurfaceView's, and it pauses and resumes no thread
    @Implementation
    @Override
    protected void onAttachedToWindow() {
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int newWidth = right - left;
            int newHeight = bottom - top;
            if (newWidth > 0 && newHeight > 0 && (!created || newWidth != width || newHeight != height)) {
                width = newWidth;
                height = newHeight;
                main.post(this::surfaceChanged);
            }
        });
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) postDraw();
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        postDraw();
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        main.post(r);
    }

    private void surfaceChanged() {
        if (!created) {
            renderer.onSurfaceCreated(GL, null);
            created = true;
        }
        renderer.onSurfaceChanged(GL, width, height);
        postDraw();
    }

    private void postDraw() {
        if (!created || drawPosted) return;
        drawPosted = true;
        main.postDelayed(this::draw, FRAME_MS);
    }

    private void draw() {
        drawPosted = false;
        if (!view.isAttachedToWindow()) {
            created = false;
            return;
        }
        renderer.onDrawFrame(GL);
        if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) postDraw();
    }
}
