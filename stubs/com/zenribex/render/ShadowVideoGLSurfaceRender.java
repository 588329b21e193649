// Stand-in for the fisheye SDK's native renderer behind com.zenribex.render.VideoGLSurfaceRender (its .so is
// not shipped): a Robolectric shadow of the natives the class calls. No picture is rebuilt; like the SDK's
// FisheyeRender stand-in it takes its texture from GL (glGenTextures) and keeps what it is told. The natives
// not shadowed here are never reached; under instrumentedPackages they are Robolectric's no-ops.
package com.zenribex.render;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = VideoGLSurfaceRender.class, isInAndroidSdk = false)
public class ShadowVideoGLSurfaceRender {
    private static int viewModel;
    private static int screenWidth, screenHeight, videoWidth, videoHeight;
    private static float circleX, circleY, circleRadius;
    private static int surfaceWidth, surfaceHeight;
    private static int textureId;
    private static int playMode;
    private static float scale = 1f;
    private static float scrollX, scrollY, flingX, flingY, downX, downY, rotateX, rotateY;
    private static final float[] pinch = new float[4];
    private static int framesDrawn;
    private static boolean created;

    @Implementation
    protected static void nativeOnCreate() {
        created = true;
        framesDrawn = 0;
    }

    @Implementation
    protected static boolean nativeInitGL(int defaultViewModel, int screenX, int screenY, int videoW, int videoH,
            float screenCircleX, float screenCircleY, float radius) {
        viewModel = defaultViewModel;
        playMode = defaultViewModel;
        screenWidth = screenX;
        screenHeight = screenY;
        videoWidth = videoW;
        videoHeight = videoH;
        circleX = screenCircleX;
        circleY = screenCircleY;
        circleRadius = radius;
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        return true;
    }

    @Implementation
    protected static void nativeOnSurfaceChanged(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Implementation
    protected static void nativeDrawFrame() {
        framesDrawn++;
    }

    @Implementation
    protected static int nativeGetTextureId() {
        return textureId;
    }

    @Implementation
    protected static void nativeSetPlayMode(int mode) {
        playMode = mode;
    }

    @Implementation
    protected static void nativeOnScale(float factor) {
        scale = factor;
    }

    @Implementation
    protected static void nativeOnScroll(float x, float y) {
        scrollX = x;
        scrollY = y;
    }

    @Implementation
    protected static void nativeOnFling(float x, float y) {
        flingX = x;
        flingY = y;
    }

    @Implementation
    protected static void nativeOnDown(float x, float y) {
        downX = x;
        downY = y;
    }

    @Implementation
    protected static void nativeOnPinch(float firstX, float firstY, float secondX, float secondY) {
        pinch[0] = firstX;
        pinch[1] = firstY;
        pinch[2] = secondX;
        pinch[3] = secondY;
    }

    @Implementation
    protected static void nativeUpdateRotate(float x, float y) {
        rotateX = x;
        rotateY = y;
    }

    @Implementation
    protected static void nativeOnDestroy() {
        created = false;
    }
}
