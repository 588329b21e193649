package com.zenribex.render;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Build;

/**
 * Renders into a TextureView's SurfaceTexture from its own thread, started by start(), which a
 * subclass calls at the end of its constructor so that the hooks below see its fields set: an EGL
 * (GLES 2) window surface on the texture, then initGLComponents and onSurfaceChanged with the given
 * size, then onDrawFrame about once a display frame, swapping whenever it drew. The loop ends when
 * a swap fails or, from API 26, the idle texture is released (the texture is gone), with
 * deInitGLComponents.
 */
public abstract class BaseTextureViewRenderer implements Runnable {
    private static final long FRAME_MS = 16;

    private final SurfaceTexture surfaceTexture;
    private final int width;
    private final int height;

    public BaseTextureViewRenderer(SurfaceTexture surfaceTexture, int width, int height) {
        this.surfaceTexture = surfaceTexture;
        this.width = width;
        this.height = height;
    }

    protected void start() {
        new Thread(this, "TextureViewRenderer").start();
    }

    public abstract void initGLComponents();

    public abstract void onSurfaceChanged(int width, int height);

    /**
     * Returns true when something was drawn and the frame should be shown.
     */
    public abstract boolean onDrawFrame();

    public abstract void deInitGLComponents();

    public abstract SurfaceTexture getVideoTexture();

    @Override
    public void run() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] configAttribs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0);
        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        EGLSurface surface = EGL14.eglCreateWindowSurface(display, configs[0], surfaceTexture,
                new int[]{EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, surface, surface, context);

        initGLComponents();
        onSurfaceChanged(width, height);
        while (true) {
            if (onDrawFrame()) {
                if (!EGL14.eglSwapBuffers(display, surface)) break;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && surfaceTexture.isReleased()) break;
                try {
                    Thread.sleep(FRAME_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        deInitGLComponents();
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
    }
}
