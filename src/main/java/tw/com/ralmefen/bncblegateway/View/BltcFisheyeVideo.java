/*
 * Shows fisheye video in a TextureView by handing the view's own surface texture to a
 * VideoTextureView renderer and exposing that renderer's separate video texture, wrapped in a
 * Surface, for frames to be drawn into. Setup happens when the view's texture becomes available:
 * the listener builds the renderer, waits for its video texture, creates mSurface, then sets
 * mInitialize and wakes any thread blocked in getSurface or getSurfaceTexture. Touch input is
 * split by pointer count into one-finger gestures and two-finger pinch and scale, and each is
 * forwarded to the renderer. Most setters and gesture handlers do nothing until the renderer
 * exists.
 */
package tw.com.ralmefen.bncblegateway.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;

import com.zenribex.render.VideoGLSurfaceRender;
import com.zenribex.render.VideoTextureView;
import com.zenribex.sdk.FisheyeSDK;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcFisheyeVideo extends TextureView {

    /**
     * Created in onSurfaceTextureAvailable and null until then, which is why most forwarding
     * methods check it first.
     */
    private VideoTextureView mVideoTextureView;

    /**
     * Becomes true under sLock once mSurface is ready; getSurface and getSurfaceTexture wait for
     * it.
     */
    private boolean mInitialize = false;

    /**
     * The Surface returned by getSurface; it wraps the renderer's video texture, not the texture
     * that backs this view.
     */
    private Surface mSurface;

    /**
     * Only succeed() is called from this class, once setup has finished.
     */
    private BltcGLSFInitCallBack bltcGLSFInitCallBack;

    private SurfaceTexture mSurfaceTexture;

    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;



    /**
     * Static, so every instance shares one monitor; notifyAll wakes the waiters of all views, and
     * each waiter re-checks its own mInitialize.
     */
    private static Object sLock = new Object();

    /**
     * Buffer size of the renderer's video texture, taken from the videoWidth/videoHeight
     * attributes; only the two-argument constructor reads them, so otherwise both stay 0.
     */
    private int Width;
    private int Height;
    /**
     * Static, so it holds the view size last reported by onSurfaceTextureAvailable in any
     * instance.
     */
    private static int videoWidth,videoHeight;

    public BltcFisheyeVideo(Context context) {
        super(context);
        // Construction fails with a RuntimeException unless FisheyeSDK reports that it is
        // initialised; only this constructor makes the check.
        if (!FisheyeSDK.isInitialize()) {
            throw new RuntimeException("You must be call initialize method first");
        }
        init();
        initGestureDetector(context);
    }

    public BltcFisheyeVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        initGestureDetector(context);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BltcGLSurfaceView);
        // Width and Height are 0 when the attribute is absent. They size the video texture, not
        // this view.
        Width = a.getInteger(R.styleable.BltcGLSurfaceView_videoWidth, 0);
        Height = a.getInteger(R.styleable.BltcGLSurfaceView_videoHeight, 0);
        a.recycle();
    }

    public BltcFisheyeVideo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        initGestureDetector(context);
    }

    public void setBltcGLSFInitCallBack(BltcGLSFInitCallBack bltcGLSFInitCallBack){
        this.bltcGLSFInitCallBack = bltcGLSFInitCallBack;
    }

    /**
     * Returns the videoWidth attribute, not the measured width of the view; getViewHeight works
     * the same way.
     */
    public int getViewWidth() {
        return Width;
    }

    public int getViewHeight() {
        return Height;
    }

    /**
     * Forwards a new size to the renderer and is ignored until the texture is available.
     */
    public void setSize(int width,int height){
        if(mVideoTextureView!=null) mVideoTextureView.onSurfaceChanged(width,height);
    }
    public final void setPlayMode(int mode) {
        if(mVideoTextureView!=null) mVideoTextureView.setPlayMode(mode);
    }

    /**
     * Every constructor calls this, so the listener is in place before the view first draws and
     * creates its texture.
     */
    private final void init() {
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                ShowMessenge.DbgLogError(getClass().getSimpleName(), "onSurfaceTextureAvailable width: " + width + ", height: " + height);
                videoHeight = height;
                videoWidth = width;
                // The view's own texture matches the view size, and the renderer draws onto it.
                surfaceTexture.setDefaultBufferSize(width, height);
                mVideoTextureView = new VideoTextureView(new VideoGLSurfaceRender(), surfaceTexture, width, height);
                // Poll until the renderer has created its video texture
                while (true) {
                    // There is no timeout: the loop ends only once the texture exists, and an
                    // interrupt is logged while polling carries on.
                    if (mVideoTextureView.getVideoTexture() != null) break;
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mSurfaceTexture = mVideoTextureView.getVideoTexture();
                // Frames are buffered at the attribute size whatever the view size, e.g. 1920 by
                // 1080 inside a 640 by 360 view.
                mSurfaceTexture.setDefaultBufferSize(Width, Height);
                mSurface = new Surface(mSurfaceTexture);
                // Play mode 1 is the starting mode; setPlayMode can change it later.
                mVideoTextureView.setPlayMode(1);
                // The flag is set and notifyAll is sent under the same lock the waiters hold, so a
                // waiter cannot miss the wakeup between its check and its wait().
                synchronized (sLock) {
                    mInitialize = true;
                    ShowMessenge.DbgLogError(getClass().getSimpleName(), "notify video 01");
                    sLock.notifyAll();
                }
                // Runs after the flag is set, so the callback can call getSurface without
                // blocking.
                if(bltcGLSFInitCallBack!=null) bltcGLSFInitCallBack.succeed();
            }
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                ShowMessenge.DbgLogError(getClass().getSimpleName(), "onSurfaceTextureSizeChanged width: " + width + ", height: " + height);
                // There is no null check because onSurfaceTextureAvailable, which creates the
                // renderer, is delivered before any size change.
                mVideoTextureView.onSurfaceChanged(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                ShowMessenge.DbgLogError(getClass().getSimpleName(), "onSurfaceTextureDestroyed");
                // Returning false tells TextureView not to release the texture itself.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                ShowMessenge.DbgLogError(getClass().getSimpleName(), "onSurfaceTextureUpdated");
            }
        });
    }

    private void initGestureDetector(Context context){

        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Returning false keeps ScaleGestureDetector accumulating, so getScaleFactor is
                // the total since the pinch began, e.g. fingers spreading from 200 px to 300 px
                // apart give 1.5.
                if(mVideoTextureView!=null) mVideoTextureView.muOnScale(detector.getScaleFactor());
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return super.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                super.onScaleEnd(detector);
            }
        });

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return super.onSingleTapUp(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if(mVideoTextureView!=null) {
                    // Passes the current finger position and the distance moved since the previous
                    // scroll callback.
                    mVideoTextureView.muOnScroll(e2.getX(),e2.getY());
                    mVideoTextureView.updateRotate(distanceX,distanceY);
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if(mVideoTextureView!=null) mVideoTextureView.muOnFling(e2.getX(),e2.getY());
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                if(mVideoTextureView!=null) {
                    float x = e.getX();
                    float y = e.getY();
                    mVideoTextureView.muOnDown(x,y);
                }
                return false;
            }
            //More View : Callback to be invoked when the user quickly touches the (x,y) coordinate a second time after an event of ACTION_UP has been received for the first point.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if(mVideoTextureView!=null) mVideoTextureView.muOnDoubleTap();
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return super.onDoubleTapEvent(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // This fires only after the double-tap timeout passes with no second tap, so a
                // double tap never also produces it.
                if(mVideoTextureView!=null) mVideoTextureView.onSingleTapConfirmed();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){

        int count = event.getPointerCount();//手勢指數(單指 or 雙指...)
        // One finger goes only to the gesture detector and two fingers go to pinch and scale;
        // three or more fingers are ignored.
        if(count==1){
            mGestureDetector.onTouchEvent(event);
        }else if(count==2){
            // Pinch receives both raw positions on each move, while the scale detector receives
            // every two-finger event, including pointer down and up, so it can track the span.
            if(event.getActionMasked()==MotionEvent.ACTION_MOVE) {
                float x1 = event.getX(0);
                float y1 = event.getY(0);
                float x2 = event.getX(1);
                float y2 = event.getY(1);
                if(mVideoTextureView!=null) mVideoTextureView.muOnPinch(x1,y1,x2,y2);
            }
            mScaleGestureDetector.onTouchEvent(event);
        }
        // Always true, so the view keeps receiving the rest of each gesture.
        return true;
    }

    /**
     * Blocks the caller until onSurfaceTextureAvailable has finished, then returns mSurface.
     */
    public final Surface getSurface() {
        if (!mInitialize) {
            // The wait runs on a new single-thread executor while the caller blocks in
            // future.get(); shutting the executor down afterwards lets its thread end.
            ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();
            Future<?> future = mSingleThreadExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    synchronized (sLock) {
                        try {
                            ShowMessenge.DbgLogError(getClass().getSimpleName(), "get surface wait");
                            while (!mInitialize) sLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            try {
                ShowMessenge.DbgLogError(getClass().getSimpleName(), "get future 00");
                future.get();
                ShowMessenge.DbgLogError(getClass().getSimpleName(), "get future 01");
            } catch (Exception e) {
                // If the wait is interrupted or fails, the error is only logged and mSurface is
                // returned, possibly still null.
                e.printStackTrace();
            }
            mSingleThreadExecutor.shutdown();
        }
        return mSurface;
    }

    @Override
    public final SurfaceTexture getSurfaceTexture() {
        if (!mInitialize) {
            ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();
            Future<?> future = mSingleThreadExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    synchronized (sLock) {
                        try {
                            ShowMessenge.DbgLogError(getClass().getSimpleName(), "get surface wait");
                            while (!mInitialize) sLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            try {
                ShowMessenge.DbgLogError(getClass().getSimpleName(), "get future 00");
                future.get();
                ShowMessenge.DbgLogError(getClass().getSimpleName(), "get future 01");
            } catch (Exception e) {
                e.printStackTrace();
            }
            mSingleThreadExecutor.shutdown();
        }
        return mSurfaceTexture;
    }

    /**
     * Requires onSurfaceTextureAvailable to have run, because mVideoTextureView is not checked
     * here.
     */
    public final void destroy() {
        mVideoTextureView.destory();
    }
}
