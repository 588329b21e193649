/*
 * Wraps a native fisheye renderer that is fed decoded YUV frames from Java and steered by touch
 * gestures. Construction runs nativeOnCreate. A caller then passes geometry through initGLRender,
 * the surface size through onSurfaceChanged and frames through either onDrawFrame overload, and
 * finishes with onDestroy. Every native method is static and takes no handle, so nothing in these
 * calls tells two instances apart. The gesture methods only forward their arguments.
 */
package com.zenribex.render;

public class FishGLSurfaceRender {
    public FishGLSurfaceRender() {
        nativeOnCreate();
    }

    public boolean initGLRender(
            int defaultViewModel,
            int screenX,
            int screenY,
            int videoWidth,
            int videoHeight,
            float screenCircleX,
            float screenCircleY,
            float circleRadius) {

        // Returns exactly what nativeInitGL returns; the if/else adds no other case. The circle
        // centre and radius are floats, while the screen and video sizes are whole numbers.
        if (nativeInitGL(defaultViewModel, screenX, screenY, videoWidth, videoHeight, screenCircleX, screenCircleY, circleRadius)) {
            return true;
        }
        return false;
    }


    public void onSurfaceChanged(int width, int height) {
        nativeOnSurfaceChanged(width, height);
    }


    public void onDrawFrame(int width, int height, byte[] data) {
        // A null buffer drops the frame quietly: nothing reaches native code and no error is
        // raised.
        if (data == null) {
            return;
        }
        nativeDrawYUV420Frame(width, height, data);
    }

    /**
     * Three-plane variant: y, u and v arrive as separate arrays, while the other overload hands
     * over one packed YUV420 buffer.
     */
    public void onDrawFrame(int width, int height, byte[] y, byte[] u, byte[] v) {
        // If any one plane is null the whole frame is dropped, so native code never gets a partial
        // set of planes.
        if (y == null || u == null || v == null) {
            return;
        }
        nativeDrawYUVFrame(width, height, y, u, v);
    }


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

    /**
     * 双击
     */
    public void muOnDoubleTap() {

    }

    /**
     * 多点触摸
     *
     */
    public void muOnPinch(float oldDist, float oneFingerDownDistanceFromFocusX,
                          float oneFingerDownDistanceFromFocusY,
                          float curXPosition) {
        // Pinch here carries a previous distance, two offsets from the gesture focus and an x
        // position, unlike the four finger coordinates used by the image and video renderers.
        nativeOnPinch(oldDist, oneFingerDownDistanceFromFocusX, oneFingerDownDistanceFromFocusY,
                curXPosition);

    }

    public void onDestroy() {
        nativeOnDestroy();
    }

    /**
     * Rotation is given in radians for each axis and forwarded unchanged.
     */
    public void updateRotate(float radiansX, float radiansY) {
        nativeUpdateRotate(radiansX, radiansY);
    }

    public void onSingleTapConfirmed() {
    }

    public void muOnSingleTapUp() {
        nativeOnSingleTapUp();
    }


    private static native void nativeOnCreate();

    private static native boolean nativeInitGL(int defaultViewModel, int screenX, int screenY, int videoWidth, int videoHeight, float screenCircleX,
                                               float screenCircleY, float circleRadius);

    private static native void nativeOnSurfaceChanged(int width, int height);

    private static native void nativeDrawYUV420Frame(int width, int height, byte[] buffers);

    private static native void nativeDrawYUVFrame(int width, int height, byte[] y, byte[] u, byte[] v);


    private static native void nativeSetPlayMode(final int playMode);

    private static native void nativeOnScale(float scale);

    private static native void nativeOnScaleBegin();

    private static native void nativeOnScaleEnd();

    private static native void nativeOnScroll(float distanceX, float distanceY);

    private static native void nativeOnFling(float velocityX, float velocityY);

    private static native void nativeOnDown(float downX, float downY);

    private static native void nativeOnSingleTapUp();

    private static native void nativeOnPinch(float oldDist, float oneFingerDownDistanceFromFocusX,
                                             float oneFingerDownDistanceFromFocusY,
                                             float curXPosition);


    private static native void nativeOnDestroy();

    private static native void nativeUpdateRotate(float radiansX, float radiansY);

}
