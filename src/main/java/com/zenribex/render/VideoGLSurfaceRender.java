/*
 * Wraps a native fisheye video renderer that draws from a texture rather than from pixel arrays
 * passed in. Construction runs nativeOnCreate. After initGLRender, the id from getTextureId can be
 * wrapped in a SurfaceTexture. onSurfaceChanged then passes the output size and onDrawFrame
 * renders, while gesture, rotation and view-mode calls forward their values to native code.
 */
package com.zenribex.render;

import android.util.Log;

public class VideoGLSurfaceRender {
    private static final String TAG = "VideoGLSurfaceRender";

    public VideoGLSurfaceRender() {
        nativeOnCreate();
    }

    /**
     * 在 GL 线程中初始化渲染
     */
    public void initGLRender(
            int defaultViewModel,
            int screenX,
            int screenY,
            int videoWidth,
            int videoHeight,
            float screenCircleX,
            float screenCircleY,
            float circleRadius) {

        // Failure is only logged and the method returns nothing, so callers go on to getTextureId
        // and drawing without knowing that init failed.
        if (!nativeInitGL(defaultViewModel, screenX, screenY, videoWidth, videoHeight, screenCircleX, screenCircleY, circleRadius)) {
            Log.e(TAG, "onSurfaceCreated: failed");
        }
    }

    /**
     * 设置 View 尺寸
     */
    public void onSurfaceChanged(int width, int height) {
        nativeOnSurfaceChanged(width, height);
    }

    /**
     * 绘制每一帧
     */
    public void onDrawFrame() {
        // No frame data is passed here; the texture from getTextureId must already hold the new
        // frame, as VideoTextureView ensures with updateTexImage.
        nativeDrawFrame();
    }

    /**
     * Returns the native texture id. Read it only after initGLRender, as VideoTextureView does, so
     * that a SurfaceTexture can be built on it.
     */
    public int getTextureId() {
        return nativeGetTextureId();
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
     * 双点触摸
     */
    public void muOnPinch(float firstX, float firstY, float secondX,
                          float secondY) {
        // Both fingers' current coordinates are forwarded as one pinch step.
        nativeOnPinch(firstX, firstY, secondX, secondY);
    }

    public void onSingleTapConfirmed() {
    }


    public void onDestroy() {
        nativeOnDestroy();
    }

    public void updateRotate(float radiansX, float radiansY) {
        nativeUpdateRotate(radiansX, radiansY);
    }

    public void muOnSingleTapUp() {
        nativeOnSingleTapUp();
    }

    public void updateCameraView(int viewMode) {
        // Forwards the view mode to native code, whereas the image renderer's updateCameraView
        // does nothing with it.
        nativeSetViewMode(viewMode);
    }

    public void setRotationDegree(float degree) {
        // Takes a value in degrees, separate from the per-axis radians of updateRotate.
        nativeSetRotationDegree(degree);
    }

    private static native void nativeOnCreate();

    private static native boolean nativeInitGL(int defaultViewModel, int screenX, int screenY, int videoWidth, int videoHeight, float screenCircleX,
                                               float screenCircleY, float circleRadius);

    private static native void nativeOnSurfaceChanged(int width, int height);

    private static native void nativeDrawFrame();

    private static native int nativeGetTextureId();

    private static native void nativeSetPlayMode(final int playMode);

    private static native void nativeOnScale(float scale);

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

    private static native void nativeSetViewMode(int viewMode);

    private static native void nativeSetRotationDegree(float degree);

}
