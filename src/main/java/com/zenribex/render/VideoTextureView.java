/*
 * Connects a video source to the native fisheye renderer through a SurfaceTexture built on the
 * renderer's texture. initGLComponents sets up the native side and the SurfaceTexture, and
 * onFrameAvailable marks that a new frame has arrived. onDrawFrame then latches that frame into
 * the texture before asking native code to draw it. The frameAvailable flag is the state shared
 * between the producer callback and the drawing path, and it is guarded by the object lock. The
 * remaining methods forward gestures when a renderer is present.
 */
package com.zenribex.render;

import android.graphics.SurfaceTexture;

import com.zenribex.sdk.FisheyeSDK;

public class VideoTextureView extends BaseTextureViewRenderer
        implements SurfaceTexture.OnFrameAvailableListener {
    private SurfaceTexture mSurfaceTexture;
    private VideoGLSurfaceRender mVideoGLSurfaceRender;

    /**
     * Set by onFrameAvailable and cleared by onDrawFrame. Because it is a boolean, several frames
     * that arrive between draws collapse into a single update.
     */
    private boolean frameAvailable = false;
    private int width;
    private int height;
    public VideoTextureView(VideoGLSurfaceRender videoGLSurfaceRender, SurfaceTexture surfaceTexture, int width, int height) {
        super(surfaceTexture, width, height);
        this.width = width;
        this.height = height;
        mVideoGLSurfaceRender = videoGLSurfaceRender;
        // The fields are stored before start() because initGLComponents reads width, height and
        // the renderer.
        start();
    }

    @Override
    public void initGLComponents() {
        // 1. init native renderer
        mVideoGLSurfaceRender.initGLRender(FisheyeSDK.getConfiguration().defaultViewModel, width, height,
                FisheyeSDK.getConfiguration().videoWidth, FisheyeSDK.getConfiguration().videoHeight, FisheyeSDK.getConfiguration().circleX, FisheyeSDK.getConfiguration().circleY, FisheyeSDK.getConfiguration().radius);

        // 2. create surface texture from the native texture id
        mSurfaceTexture = new SurfaceTexture(mVideoGLSurfaceRender.getTextureId());

        // 3. set frame available listener
        mSurfaceTexture.setOnFrameAvailableListener(this);

    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        mVideoGLSurfaceRender.onSurfaceChanged(width, height);
    }

    @Override
    public boolean onDrawFrame() {
        synchronized (this) {
            // The test and the clear happen under the lock, so a frame signal that arrives in
            // between is not lost. Example: two frames arrive before one draw, so a single
            // updateTexImage latches the newest image and the flag goes back to false.
            if (frameAvailable) {
                mSurfaceTexture.updateTexImage();
                frameAvailable = false;
            } else {
                // No new frame means no texture update and no native draw; false tells the caller
                // that nothing was rendered.
                return false;
            }
        }

        // Runs outside the lock so that onFrameAvailable is not held up while native code draws.
        mVideoGLSurfaceRender.onDrawFrame();
        return true;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            frameAvailable = true;
        }
    }

    @Override
    public void deInitGLComponents() {
        mSurfaceTexture.release();
        mSurfaceTexture.setOnFrameAvailableListener(null);
        mVideoGLSurfaceRender.onDestroy();
    }

    public void setPlayMode(final int playMode) {
        if (mVideoGLSurfaceRender != null) {
            mVideoGLSurfaceRender.setPlayMode(playMode);
        }
    }

    /**
     * 缩放
     */
    public void muOnScale(float scale) {
        if (mVideoGLSurfaceRender != null) {
            mVideoGLSurfaceRender.muOnScale(scale);
        }
    }

    public void onSingleTapConfirmed() {
        if (mVideoGLSurfaceRender != null) {
            mVideoGLSurfaceRender.onSingleTapConfirmed();
        }
    }

    /**
     * 画面移动
     */
    public void muOnScroll(float distanceX, float distanceY) {
        if (mVideoGLSurfaceRender != null) {
            mVideoGLSurfaceRender.muOnScroll(distanceX, distanceY);
        }
    }

    public void updateRotate(float radiansX, float radiansY) {
        if (mVideoGLSurfaceRender != null) {
            mVideoGLSurfaceRender.updateRotate(radiansX, radiansY);
        }
    }

    /**
     * 快速滑动
     */
    public void muOnFling(float velocityX, float velocityY) {
        if (mVideoGLSurfaceRender != null) {
            mVideoGLSurfaceRender.muOnFling(velocityX, velocityY);
        }
    }

    /**
     * 单点触摸
     */
    public void muOnDown(float downX, float downY) {
        if (mVideoGLSurfaceRender != null) {
            mVideoGLSurfaceRender.muOnDown(downX, downY);
        }
    }

    /**
     * 双击
     */
    public void muOnDoubleTap() {
        if (mVideoGLSurfaceRender != null) {
            mVideoGLSurfaceRender.muOnDoubleTap();
        }
    }

    /**
     * 多点触摸
     */
    public void muOnPinch(float firstX, float firstY, float secondX, float secondY) {
        if (mVideoGLSurfaceRender != null) {
            mVideoGLSurfaceRender.muOnPinch(firstX, firstY, secondX, secondY);
        }
    }

    @Override
    public SurfaceTexture getVideoTexture() {
        return mSurfaceTexture;
    }

    public final void destory() {
        if (mVideoGLSurfaceRender != null) {
            mVideoGLSurfaceRender.onDestroy();
        }
    }

}
