/*
 * Drives a native fisheye image viewer from GLSurfaceView's renderer callbacks. The constructor
 * records the display size and runs nativeOnCreate. onSurfaceCreated, on the GL thread, sets up
 * EGL, initialises the native renderer from the FisheyeSDK configuration and then tells the
 * Callback. onSurfaceChanged and onDrawFrame pass size changes and draw requests through. The
 * picture comes from a file path given to setImagePath, and the gesture and rotation methods
 * forward their values to native code.
 */
package com.zenribex.render;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.WindowManager;

import com.zenribex.sdk.FisheyeSDK;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ImageGLSurfaceRender implements GLSurfaceView.Renderer {
    private static final String TAG = "ImageGLSurfaceRender";
    /**
     * Optional listener; null is allowed and means nobody is told when setup succeeds.
     */
    private Callback mCallback;
    /**
     * Display size taken at construction and passed as the screen size to nativeInitGL; the later
     * size from onSurfaceChanged does not replace these fields.
     */
    private int mWidth;
    private int mHeight;


    public ImageGLSurfaceRender(Context context, AttributeSet attrs, Callback callback) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Measured from the default display of the window service rather than from the view that
        // hosts this renderer.
        mWidth = windowManager.getDefaultDisplay().getWidth();
        mHeight = windowManager.getDefaultDisplay().getHeight();
        mCallback = callback;
        nativeOnCreate();
    }

    /**
     * GLSurfaceView 的 onSurfaceCreated 回调中进行初始化工作
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        //EGL需要的必要初始化工作
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // eglInitialize writes the major version into version[0] and the minor version into
        // version[1]; the offsets 0 and 1 pick those two slots in one array.
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        // Asks for an OpenGL ES 2 capable config with 8 bits per RGBA channel, no depth or stencil
        // buffer and 4-sample multisampling; the attribute list must end with EGL_NONE.
        int[] configAttribs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_DEPTH_SIZE, 0, EGL14.EGL_STENCIL_SIZE, 0,
                EGL14.EGL_SAMPLE_BUFFERS, 1, EGL14.EGL_SAMPLES, 4,
                EGL14.EGL_NONE};
        android.opengl.EGLConfig[] configs = new android.opengl.EGLConfig[1];
        int[] numConfig = new int[1];
        // There is room for only one config, so at most one match comes back. A false return
        // aborts setup with an exception carrying the EGL error text.
        if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, configs.length, numConfig, 0)) {
            throw new IllegalArgumentException("Failed to choose config: " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
        }

        // Each geometry value is read fresh from FisheyeSDK.getConfiguration(), so the native side
        // sees the configuration as it stands when the surface is created.
        if (!nativeInitGL(FisheyeSDK.getConfiguration().defaultViewModel, mWidth, mHeight, FisheyeSDK.getConfiguration().videoWidth, FisheyeSDK.getConfiguration().videoHeight,
                FisheyeSDK.getConfiguration().circleX, FisheyeSDK.getConfiguration().circleY, FisheyeSDK.getConfiguration().radius)) {
            // On failure only a log line is written and the Callback is skipped, so an owner
            // waiting for onSurfaceCreated never hears about this surface.
            Log.e(TAG, "onSurfaceCreated: failed");
            return;
        }
        if (mCallback != null) {
            mCallback.onSurfaceCreated();
        }

    }


    /**
     * GLSurfaceView 的 onSurfaceChanged 回调中设置 View 尺寸
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        nativeOnSurfaceChanged(width, height);
    }

    /**
     * GLSurfaceView 的 onDrawFrame 回调中绘制每一帧
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Takes no GL10 state or image data; what gets drawn depends on earlier native calls such
        // as setImagePath.
        nativeDrawFrame();
    }


    /**
     * 设置图片路径
     */
    public void setImagePath(String imagePath) {
        nativeSetImage(imagePath);
    }


    /**
     * 设置播放模式
     */
    public void setPlayMode(final int playMode) {
        nativeSetPlayMode(playMode);
    }

    /**
     * 缩放
     */
    public void muOnScale(float scale) {
        nativeOnScale(scale);
    }

    /**
     * 开始缩放
     */
    public void muOnScaleBegin() {
        nativeOnScaleBegin();
    }

    /**
     * 结束缩放
     */
    public void muOnScaleEnd() {
        nativeOnScaleEnd();
    }

    /**
     * 画面移动
     */
    public void muOnScroll(float distanceX, float distanceY) {
        nativeOnScroll(distanceX, distanceY);
    }

    /**
     * 快速滑动
     */
    public void muOnFling(float velocityX, float velocityY) {
        nativeOnFling(velocityX, velocityY);
    }

    /**
     * 单点触摸
     */
    public void muOnDown(float downX, float downY) {
        nativeOnDown(downX, downY);
    }

    public void muOnSingleTapUp() {
        nativeOnSingleTapUp();
    }

    public void muOnDoubleTap() {

    }

    public void onSingleTapConfirmed() {
    }


    public void updateCameraView(int viewMode) {

    }

    /**
     * The two finger positions start a pinch; onPinch then sends the current positions of the same
     * two fingers.
     */
    public void onBeginPinch(float nowPinchX1, float nowPinchY1, float nowPinchX2, float nowPinchY2) {
        nativeOnBeginPinch(nowPinchX1, nowPinchY1, nowPinchX2, nowPinchY2);
    }

    public void onPinch(float nowPinchX1, float nowPinchY1, float nowPinchX2, float nowPinchY2) {
        nativeOnPinch(nowPinchX1, nowPinchY1, nowPinchX2, nowPinchY2);
    }


    public void onDestroy() {
        nativeOnDestroy();
    }

    public void updateRotate(float radiansX, float radiansY) {
        nativeUpdateRotate(radiansX, radiansY);
    }

    /**
     * Takes a value in degrees, as opposed to the per-axis radians taken by updateRotate.
     */
    public void setRotationDegree(float degree) {
        nativeSetRotationDegree(degree);
    }

    /**
     * Implemented by the owner to learn that native GL setup finished; it is invoked on the GL
     * thread from onSurfaceCreated.
     */
    public interface Callback {
        void onSurfaceCreated();
    }

    private static native void nativeOnCreate();

    private static native boolean nativeInitGL(int defaultViewModel, int screenX, int screenY, int videoWidth, int videoHeight, float screenCircleX,
                                               float screenCircleY, float circleRadius);

    private static native void nativeOnSurfaceChanged(int width, int height);

    private static native void nativeDrawFrame();

    private static native void nativeSetImage(String imagePath);

    private static native void nativeSetPlayMode(final int playMode);

    private static native void nativeOnScale(float scale);

    private static native void nativeOnBeginPinch(float nowPinchX1, float nowPinchY1, float nowPinchX2, float nowPinchY2);

    private static native void nativeOnScaleBegin();

    private static native void nativeOnScaleEnd();

    private static native void nativeOnScroll(float distanceX, float distanceY);

    private static native void nativeOnFling(float velocityX, float velocityY);

    private static native void nativeOnDown(float downX, float downY);

    private static native void nativeOnSingleTapUp();

    private static native void nativeOnPinch(float firstX, float firstY, float secondX,
                                             float secondY);

    private static native void nativeOnDestroy();

    private static native void nativeUpdateRotate(float radiansX, float radiansY);

    private static native void nativeSetRotationDegree(float degree);

}
