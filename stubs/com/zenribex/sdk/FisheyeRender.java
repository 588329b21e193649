// Stand-in for the fisheye SDK's FisheyeRender (a native GL dewarping renderer): no picture is rebuilt.
// It takes its texture from GL as the real one does (glGenTextures) and keeps what it is told: sizes, play
// mode, camera view, rotation and the last of each gesture.
package com.zenribex.sdk;

import android.opengl.GLES20;

/**
 * initFisheyeRender must run before getTextureId, which gives 0 until then; a later init takes a
 * fresh texture and clears destroyed, so one instance keeps working after onDestroy.
 */
public class FisheyeRender {
    private int screenWidth, screenHeight;
    private int surfaceWidth, surfaceHeight;
    private int textureId;
    private int playMode, cameraView;
    private float rotationDegree;
    private float scale = 1f;
    private boolean scaling;
    private float downX, downY, scrollX, scrollY, flingX, flingY, rotateX, rotateY;
    private final float[] pinch = new float[4];
    private boolean tappedUp;
    private int framesDrawn;
    private boolean destroyed;

    public void initFisheyeRender(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        destroyed = false;
    }

    public int getTextureId() {
        return textureId;
    }

    public void onSurfaceChanged(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    public void onDrawFrame() {
        framesDrawn++;
    }

    public void onDestroy() {
        destroyed = true;
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }

    public void setCameraView(int cameraView) {
        this.cameraView = cameraView;
    }

    public void setRotationDegree(float rotationDegree) {
        this.rotationDegree = rotationDegree;
    }

    public void muOnScale(float scale) {
        this.scale = scale;
    }

    public void muOnScaleBegin() {
        scaling = true;
    }

    public void muOnScaleEnd() {
        scaling = false;
    }

    public void muOnScroll(float x, float y) {
        scrollX = x;
        scrollY = y;
    }

    public void muOnFling(float x, float y) {
        flingX = x;
        flingY = y;
    }

    public void muOnDown(float x, float y) {
        downX = x;
        downY = y;
        tappedUp = false;
    }

    public void muOnPinch(float firstX, float firstY, float secondX, float secondY) {
        pinch[0] = firstX;
        pinch[1] = firstY;
        pinch[2] = secondX;
        pinch[3] = secondY;
    }

    public void updateRotate(float x, float y) {
        rotateX = x;
        rotateY = y;
    }

    public void muOnSingleTapUp() {
        tappedUp = true;
    }
}
