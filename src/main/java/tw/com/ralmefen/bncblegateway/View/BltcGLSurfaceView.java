/*
 * Shows video in a GLSurfaceView whose GLES 2.0 drawing is done by BltcVideoRenderer, which also
 * calls back into this view. When the renderer reports GL setup through initGLSucceed, the view
 * wraps the renderer's surface texture in mSurface and notifies the registered
 * BltcGLSFInitCallBack; bitmaps from the renderer are passed on the same way. Touch input is split
 * by pointer count into one-finger gestures and two-finger pinch and scale, all forwarded to the
 * renderer. Both teardown paths release mSurface before tearing down the renderer.
 */
package tw.com.ralmefen.bncblegateway.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;

import org.videolan.libvlc.MediaPlayer;

public class BltcGLSurfaceView extends GLSurfaceView implements BltcVideoRenderer.Callback{

    private BltcVideoRenderer bltcVideoRenderer;

    /**
     * Not read or written in the code shown.
     */
    private MediaPlayer mMediaPlayer;

    private Surface mSurface;

    /**
     * Receives succeed, failed and bitmap notifications; while it is null they are dropped.
     */
    private BltcGLSFInitCallBack initGLCallBack =null;

    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;

    /**
     * Static, so shared by every instance; each constructor resets it, and getGLError fills it on
     * the GL thread.
     */
    private static int glError=0;

    public BltcGLSurfaceView(Context context) {
        super(context);
        // GLSurfaceView needs the client version before setRenderer, and the callback is attached
        // before setRenderer starts rendering.
        setEGLContextClientVersion(2);
        bltcVideoRenderer = new BltcVideoRenderer(context);
        bltcVideoRenderer.setCallback(this);
        glError=0;
        setRenderer(bltcVideoRenderer);
        initGestureDetector(context);
    }

    public BltcGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        bltcVideoRenderer = new BltcVideoRenderer(context,attrs);
        bltcVideoRenderer.setCallback(this);
        glError=0;
        setRenderer(bltcVideoRenderer);
        initGestureDetector(context);
    }

    public void setBltcGLSFInitCallBack(BltcGLSFInitCallBack initGLCallBack){
        this.initGLCallBack = initGLCallBack;
    }

    @Override
    public void onResume() {
        super.onResume();
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);//連續更新圖片
    }

    public void setPlayMode(int mode){
        bltcVideoRenderer.setPlayMode(mode);
    }
    public final void setCameraView(int mode) {
        bltcVideoRenderer.setCameraView(mode);
    }

    /**
     * Each call wraps the texture in a new Surface, separate from mSurface and not tracked here,
     * so releasing it is the caller's job.
     */
    public Surface getSurface(){
        Surface surface = new Surface(bltcVideoRenderer.getSurfaceTexture());
        return surface;
    }
    public int getAttrHeight() {return bltcVideoRenderer.getAttrHeight();}
    public int getAttrWidth() {return bltcVideoRenderer.getAttrWidth();}
    public void setSize(int width,int height){
        bltcVideoRenderer.setSize(width,height);
    }
    public void setScreenShot(boolean isScreenshot){
        bltcVideoRenderer.setScreenshot(isScreenshot);
    }
    public void onDestroy(){
        releaseSurface();
        bltcVideoRenderer.onDestroy();
    }
    /**
     * queueEvent runs r on the GL thread, where GLES calls are valid.
     */
    public void runOnGLThread(Runnable r){
        queueEvent(r);
    }

    @Override
    public void initGLSucceed() {
        // Releases the Surface from any earlier initialisation before wrapping the texture again,
        // so a repeated callback does not leave the old one open.
        if(mSurface!=null) mSurface.release();
        mSurface = new Surface(bltcVideoRenderer.getSurfaceTexture());
        if(mSurface==null) {
            if(initGLCallBack !=null) initGLCallBack.failed();
        } else {
            if(initGLCallBack !=null) initGLCallBack.succeed();
        }
    }

    @Override
    public void getBitmap(Bitmap bitmap) {
        if(initGLCallBack !=null) initGLCallBack.getBitmap(bitmap);
    }

    public final void setRotationDegree(float degree) {
        bltcVideoRenderer.setRotationDegree(degree);
    }

    private void initGestureDetector(Context context){

        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if(bltcVideoRenderer!=null){
                    bltcVideoRenderer.muOnScale(detector.getScaleFactor());
                }
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if(bltcVideoRenderer!=null){
                    bltcVideoRenderer.muOnScaleBegin();
                }
                // The superclass returns true, so the detector goes on reporting the gesture.
                return super.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                super.onScaleEnd(detector);
                if(bltcVideoRenderer!=null){
                    bltcVideoRenderer.muOnScaleEnd();
                }
            }
        });

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return super.onSingleTapUp(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if(bltcVideoRenderer!=null){
                    bltcVideoRenderer.muOnScroll(e2.getX(),e2.getY());
                    bltcVideoRenderer.updateRotate(distanceX,distanceY);
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if(bltcVideoRenderer!=null){
                    bltcVideoRenderer.muOnFling(e2.getX(),e2.getY());
                }
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                if(bltcVideoRenderer!=null) {
                    float x = e.getX();
                    float y = e.getY();
                    bltcVideoRenderer.muOnDown(x,y);
                }
                return false;
            }
            //More View : Callback to be invoked when the user quickly touches the (x,y) coordinate a second time after an event of ACTION_UP has been received for the first point.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if(bltcVideoRenderer!=null) bltcVideoRenderer.muOnDoubleTap();
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return super.onDoubleTapEvent(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if(bltcVideoRenderer!=null) bltcVideoRenderer.onSingleTapConfirmed();
                return true;
            }
        });
    }

    public int getCount() {return bltcVideoRenderer.getCount();}

    @Override
    public boolean onTouchEvent(MotionEvent event){

        int count = event.getPointerCount();//手勢指數(單指 or 雙指...)
        if(count==1) {

            mGestureDetector.onTouchEvent(event);
            // Runs after the detector has seen the lift, on every one-finger ACTION_UP, whether or
            // not it was a tap.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (bltcVideoRenderer != null) bltcVideoRenderer.muOnSingleTapUp();
            }

        }else if(count==2){
            // The scale detector gets every two-finger event, including pointer down and up, so it
            // can track the span; pinch gets only moves.
            if(event.getActionMasked()==MotionEvent.ACTION_MOVE) {
                float x1 = event.getX(0);
                float y1 = event.getY(0);
                float x2 = event.getX(1);
                float y2 = event.getY(1);

                if(bltcVideoRenderer!=null) bltcVideoRenderer.muOnPinch(x1,y1,x2,y2);
            }
            mScaleGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    public final void destroy() {
        // destroy and onDestroy both release mSurface first; they differ only in which renderer
        // teardown they call.
        releaseSurface();
        bltcVideoRenderer.destory();
    }

    private void releaseSurface() {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    /**
     * The read is only queued, so this returns at once with the value stored by an earlier query,
     * or 0 before any has run, not the result of the query just queued.
     */
    public int getGLError(){
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                glError = GLES20.glGetError();
            }
        });
        return glError;
    }
}
