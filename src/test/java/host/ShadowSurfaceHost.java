// Host side (the phone), not the app: the surface of a SurfaceView, which Robolectric never creates (its
// ShadowSurfaceView only keeps the holder's callbacks). Once the view is attached and laid out with a size, its
// callbacks get surfaceCreated and surfaceChanged, later on the main looper; when it is taken off its window,
// surfaceDestroyed.
package host;

import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowSurfaceHost extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean listening, created;

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listening) return;
        listening = true;
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (!created && right > left && bottom > top && v.isAttachedToWindow()) {
                created = true;
                main.post(() -> {
                    FakeSurfaceHolder holder = getFakeSurfaceHolder();
                    for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
                    holder.emitSurfaceChanged(PixelFormat.RGBA_8888, right - left, bottom - top);
                });
            }
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (!created) return;
                created = false;
                FakeSurfaceHolder holder = getFakeSurfaceHolder();
                for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceDestroyed(holder);
            }
        });
    }
}
