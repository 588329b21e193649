/*
 * Plays a live camera stream through a LibVLC MediaPlayer and draws it on one of three targets: a
 * zoomable TextureView when HWVER is "Z", otherwise a GL surface view or a fisheye video view
 * chosen by SDK_INT. The host must call setHWVER before the fragment starts, and setInfo before
 * any playback, because setInfo builds the player that playView, play, recording and snapshots
 * use. Playback starts when the chosen target is ready: the TextureView listener or the GL init
 * callback calls playView, which binds the player's video output and then calls play. Views, the
 * player and the GL callback live in static fields, so all instances share them and the latest
 * onCreateView replaces them. Snapshots and remuxed recordings are written through
 * ExternalStorage, whose results are passed on to the host's callback.
 */
package tw.com.ralmefen.bncblegateway.Fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLU;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.zenribex.sdk.FisheyeSDK;

import java.util.concurrent.locks.ReentrantLock;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.vlc.RecordEvent;

import tw.com.ralmefen.bncblegateway.ExternalStorage.ExternalStorage;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.VLCInstance;
import tw.com.ralmefen.bncblegateway.Util.VLCOptions;
import tw.com.ralmefen.bncblegateway.View.BltcFisheyeVideo;
import tw.com.ralmefen.bncblegateway.View.BltcGLSFInitCallBack;
import tw.com.ralmefen.bncblegateway.View.BltcGLSurfaceView;
import tw.com.ralmefen.bncblegateway.View.ZoomableTextureView;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Reached from outside through getInstance. Most public methods assume onCreateView ran with the
 * SDK initialized and HWVER set, because they dereference the static views and HWVER without
 * checks.
 */
public class BltcFisheyeFragment extends Fragment {

    /**
     * The sizes are stored by setMedia. first is reset to 0 when the view is created and after a
     * GL "invalid value" error.
     */
    private static int screenWidth, screenHeight, landScreenWidth, landScreenHeight, first;
    private static ZoomableTextureView mTextureView;
    private static BltcGLSurfaceView bltcGLSurfaceView;
    private static BltcFisheyeVideo bltcFisheyeVideo;
    private static RelativeLayout layoutView;
    /**
     * glError is static, so the this.glError writes in setGLError update the one field shared by
     * all instances.
     */
    private static boolean glsurface = true, glError;
    private String userName, password, stream_url, HWVER;
    /**
     * One player is shared by all instances. setInfo replaces it and release sets it to null,
     * which is why most player calls check it for null first.
     */
    private static MediaPlayer mMediaPlayer;
    private static RecordEvent recordEvent = new RecordEvent();
    private RelativeLayout layoutTextureView;
    /**
     * Static, and built in onStart only while null, so one callback is registered per view until
     * onDestroy clears it.
     */
    private static BltcGLSFInitCallBack bltcGLSFInitCallBack;
    /**
     * Bound to the Looper of the thread that constructs the fragment. recordStop uses it to delay
     * post-processing by 1000 ms.
     */
    private Handler handler = new Handler();
    ExternalStorage externalStorage;
    ExternalStorage.ExternalStorageCallback externalStorageCallback;
    String deviceName;
    /**
     * Set in onCreateView and returned by getInstance.
     */
    private static BltcFisheyeFragment bltcFisheyeFragment;
    /**
     * SDK_INT picks between the GL surface path and the fisheye video path. orientation is read by
     * play to choose camera view and play mode.
     */
    private int SDK_INT, mode, orientation;
    /**
     * When backstage is true, onResume restarts the stream from stream_url.
     */
    private boolean backstage, getDrawingCache;
    /**
     * The current Media. It is released before play builds a new one, and also in release.
     */
    private Media media;
    public GLErrorListener glErrorListener;
    private static final int GLErrorCount = 10;
    private static ReentrantLock viewLock = new ReentrantLock();


    /**
     * Can be set before or after onCreateView, because the wrapper built there reads this field
     * each time a result arrives.
     */
    public void setExternalStorageCallback(ExternalStorage.ExternalStorageCallback externalStorageCallback) {
        this.externalStorageCallback = externalStorageCallback;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDrawingCache = false;
        bltcFisheyeFragment = this;

        SDK_INT = android.os.Build.VERSION.SDK_INT;
        // Forces the GLSurfaceView rendering path regardless of the device's API level
        SDK_INT = 25;
        // Without an initialized fisheye SDK a different layout is returned and no view field is
        // assigned. onStart checks the same condition before touching the views.
        if(FisheyeSDK.isInitialize()){
            View view = inflater.inflate(R.layout.bltc_fisheye_fragment, container, false);

            externalStorage = new ExternalStorage();
            // Each ExternalStorage result is forwarded to the host callback current at that
            // moment. If none is set, the result is dropped.
            externalStorage.setExternalStorageCallback(new ExternalStorage.ExternalStorageCallback() {
                @Override
                public void getFilePath(String path) {
                    if (externalStorageCallback != null) externalStorageCallback.getFilePath(path);
                }
                @Override
                public void fail() {
                    if (externalStorageCallback != null) externalStorageCallback.fail();
                }
            });

            // first and glError are static and outlive any one fragment, so they are reset for
            // each new view.
            first = 0;
            glError = false;
            backstage = false;
            layoutView = (RelativeLayout) view.findViewById(R.id.layout_view);
            bltcGLSurfaceView = (BltcGLSurfaceView) view.findViewById(R.id.sfVideo);
            bltcFisheyeVideo = (BltcFisheyeVideo) view.findViewById(R.id.sfVideo_texture);

            layoutTextureView = (RelativeLayout) view.findViewById(R.id.layout_textureView);
            mTextureView = (ZoomableTextureView) view.findViewById(R.id.ttv);
            mTextureView.setDisplayMetrics(mTextureView.getWidth(), mTextureView.getHeight());
            // On the "Z" path playback begins once this surface exists, because playView binds VLC
            // output to this TextureView. HWVER must already be set, or the equals call throws a
            // NullPointerException.
            mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "onSurfaceTextureAvailable: width: " + width + ", height: " + height);
                    if(HWVER.equals("Z")){
                        playView();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning false tells the TextureView not to release the SurfaceTexture
                    // itself.
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            });
            return view;
        }else{
            return inflater.inflate(R.layout.activity_bltc_test, container, false);
        }


    }


    @Override
    public void onStart() {
        super.onStart();
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "HWVER: " + HWVER);
        // Uses the same guard as onCreateView, since the view fields exist only in the initialized
        // layout.
        if(FisheyeSDK.isInitialize()){
            // HWVER "Z" keeps only the TextureView. Other versions hide it and keep one of the two
            // GL-based views.
            if(HWVER.equals("Z")){
                bltcFisheyeVideo.setVisibility(View.GONE);
                bltcGLSurfaceView.setVisibility(View.GONE);
            }else{

                mTextureView.setVisibility(View.GONE);

                // Of the two GL-based views, the one not matching SDK_INT is hidden here, and the
                // matching one gets the init callback below.
                if (SDK_INT < Build.VERSION_CODES.O) {
                    ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "bltcGLSurfaceView");
                    bltcFisheyeVideo.setVisibility(View.GONE);
                } else {
                    ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "bltcFisheyeVideo");
                    bltcGLSurfaceView.setVisibility(View.GONE);
                }
                // The callback is kept in a static field, so a second onStart does not build or
                // register another one. After onDestroy clears it, the next onStart registers
                // again.
                if (bltcGLSFInitCallBack == null) {
                    ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "setGlsfInitCallBack");
                    bltcGLSFInitCallBack = new BltcGLSFInitCallBack() {
                        @Override
                        public void succeed() {
                            ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "GLSurfaceView succeed");

                            // On the GL surface path the view's current width and height go to
                            // setSize before playView binds VLC output to its surface.
                            if (SDK_INT < Build.VERSION_CODES.O) {
                                bltcGLSurfaceView.setSize(bltcGLSurfaceView.getWidth(), bltcGLSurfaceView.getHeight());
                            }
                            playView();
                        }

                        @Override
                        public void getBitmap(Bitmap bitmap) {
                            if (SDK_INT < Build.VERSION_CODES.O) {
                                externalStorage.startWriteExternal(bitmap, deviceName,
                                        getResources().getString(R.string.app_name));
                            }
                        }

                        @Override
                        public void failed() {

                        }
                    };

                    // Registered on the same view that onStart left visible.
                    if (SDK_INT < Build.VERSION_CODES.O) {
                        bltcGLSurfaceView.setBltcGLSFInitCallBack(bltcGLSFInitCallBack);
                    } else {
                        bltcFisheyeVideo.setBltcGLSFInitCallBack(bltcGLSFInitCallBack);
                    }
                }
            }
        }
    }

    /**
     * Touch events go straight to the zoomable TextureView, and its result is returned unchanged.
     */
    public boolean textureViewOnTouch(View v, MotionEvent event){
        return mTextureView.onTouch(v, event);
    }

    /**
     * Rotation applies only on the GL surface path. Nothing happens on other paths or once
     * viewDestory has cleared the view.
     */
    public void setRotationDegree(float effMultiple) {
        if (SDK_INT < Build.VERSION_CODES.O) {
            if (bltcGLSurfaceView != null)
                bltcGLSurfaceView.setRotationDegree(effMultiple);
        }
    }

    /**
     * Expects a Configuration.ORIENTATION_* value, which play maps to camera view and play mode.
     */
    public void setOrientation(int orientation){
        this.orientation = orientation;
    }

    /**
     * Must be called before onStart, onResume and the view-selecting methods, which call
     * HWVER.equals without a null check.
     */
    public void setHWVER(String HWVER) {
        this.HWVER = HWVER;
    }

    /**
     * Has no effect for HWVER "Z". Otherwise it targets the GL-based view for the current SDK_INT
     * and skips it if viewDestory has cleared it.
     */
    public void setViewVisibility(int visible){
        if(!HWVER.equals("Z")) {
            if (SDK_INT < Build.VERSION_CODES.O) {
                if (bltcGLSurfaceView != null)
                    bltcGLSurfaceView.setVisibility(visible);
            } else {
                if (bltcFisheyeVideo != null)
                    bltcFisheyeVideo.setVisibility(visible);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Of the three targets, only the GL surface view gets a resume call here.
        if(!HWVER.equals("Z")) {
            if (SDK_INT < Build.VERSION_CODES.O) {
                if (bltcGLSurfaceView != null)
                    bltcGLSurfaceView.onResume();
            }
        }
        // A backgrounded fragment restarts the stored stream. play uses mMediaPlayer without a
        // null check, so setInfo must already have run.
        if(backstage){

            play(stream_url);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Clearing the static callback lets the next onStart build and register a new one for the
        // new views.
        bltcGLSFInitCallBack = null;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Both values of heightLandscape apply the given width and height unchanged, so the caller
     * chooses the pixel values for each orientation. On the "Z" path nothing is resized while no
     * player exists.
     */
    public void orientationChange(int widthPixel, int heightPixel, byte heightLandscape){

        ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "width: " + widthPixel + ", height: " + heightPixel);
        if (HWVER.equals("Z")) {

            mTextureView.setOrientation(heightLandscape);

            if (mMediaPlayer != null) {

                if (heightLandscape == 0) {
                    ViewGroup.LayoutParams p = layoutTextureView.getLayoutParams();
                    p.height = heightPixel;
                    p.width = widthPixel;
                    layoutTextureView.setLayoutParams(p);
                }else{
                    ViewGroup.LayoutParams p = layoutTextureView.getLayoutParams();
                    p.height = heightPixel;
                    p.width = widthPixel;
                    layoutTextureView.setLayoutParams(p);

                }

                if (heightLandscape == 0) {
                    // VLC's window size is set to match the resized container, and play() then
                    // resumes output at the new size.
                    mMediaPlayer.getVLCVout().setWindowSize(widthPixel, heightPixel);
                } else {
                    mMediaPlayer.getVLCVout().setWindowSize(widthPixel, heightPixel);
                }
                ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "mTextureView.getWidth(): " + mTextureView.getWidth() + ", mTextureView.getHeight(): " + mTextureView.getHeight());

                mMediaPlayer.play();

            }
        } else {
            // Off the "Z" path, only the fisheye video view is resized, and only when SDK_INT is
            // at least O.
            if (SDK_INT >= Build.VERSION_CODES.O) {
                bltcFisheyeVideo.setSize(widthPixel, heightPixel);
            }
        }
    }

    /**
     * Returns the fragment from the latest onCreateView, or null before the first one. onDestroy
     * does not clear it.
     */
    public static BltcFisheyeFragment getInstance() {
        return bltcFisheyeFragment;
    }


    /**
     * Delegates to the GL surface view, so bltcGLSurfaceView must be non-null here.
     */
    public int getCount(){
        return bltcGLSurfaceView.getCount();
    }

    public void setBackstage(boolean backstage) {
        this.backstage = backstage;
    }

    /**
     * Sends the mode number to the GL-based view that matches SDK_INT and is ignored for "Z". play
     * calls it with 1 or 7 depending on orientation.
     */
    public void setPlayMode(int mode) {
        ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "mode: " + mode);
        if(!HWVER.equals("Z")) {
            if (SDK_INT < Build.VERSION_CODES.O) {
                bltcGLSurfaceView.setPlayMode(mode);
            } else {
                bltcFisheyeVideo.setPlayMode(mode);
            }
        }
    }

    /**
     * The mode is stored even for "Z", but only the GL surface view receives it.
     */
    public void setCameraView(int mode) {
        this.mode = mode;
        ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "mode: " + mode);
        if(!HWVER.equals("Z")) {
            if (SDK_INT < Build.VERSION_CODES.O) {
                bltcGLSurfaceView.setCameraView(mode);
            }
        }
    }

    public void setInfo(GatewayItem gatewayItem, String stream_url) {
        // Reads the credentials, name and view mode from the gateway item; the stored values feed
        // VLCOptions, snapshot and recording file names.
        this.userName = gatewayItem.getUserName();
        this.password = gatewayItem.mPassword;
        this.stream_url = stream_url;
        this.deviceName = gatewayItem.mName;
        // The credentials are put into VLCOptions before the VLC instance restarts, and the player
        // is built from the instance after the restart. A player made by an earlier call is
        // released first.
        VLCOptions.username = userName;
        VLCOptions.password = password;
        if (mMediaPlayer != null) {
            mMediaPlayer.getVLCVout().detachViews();
            mMediaPlayer.release();
        }
        VLCInstance.restart(eBEEApplication.getAppContext());
        mMediaPlayer = new MediaPlayer(VLCInstance.get(eBEEApplication.getAppContext()));
        // mode is overwritten with the item's view mode after the player exists, but it is not
        // sent to any view here.
        this.mode = gatewayItem.mViewMode;
    }

    /**
     * Stores portrait and landscape sizes and sizes the TextureView container: heightLandscape 0
     * selects the landscape pair, any other value the portrait pair. For example, with 1080x1920
     * portrait, 1920x1080 landscape and heightLandscape 0, the container becomes 1920 wide and
     * 1080 high.
     */
    public void setMedia(int widthPixel, int heightPixel, int landscapeWidthPixel, int landscapeHeightPixel, byte heightLandscape) {
        screenWidth = widthPixel;
        screenHeight = heightPixel;
        landScreenWidth = landscapeWidthPixel;
        landScreenHeight = landscapeHeightPixel;

        mTextureView.setOrientation(heightLandscape);
        if (heightLandscape == 0) {
            ViewGroup.LayoutParams p = layoutTextureView.getLayoutParams();
            p.height = landScreenHeight;
            p.width = landScreenWidth;
            layoutTextureView.setLayoutParams(p);
        }else{
            ViewGroup.LayoutParams p = layoutTextureView.getLayoutParams();
            p.height = screenHeight;
            p.width = screenWidth;
            layoutTextureView.setLayoutParams(p);
        }
    }

    /**
     * Binds the player's video output to the current target and starts the stream. It does nothing
     * before setInfo creates the player, and any exception is printed instead of thrown.
     */
    public void playView() {
        ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "playView");
        try {
            if (mMediaPlayer != null) {
                // Detaching first lets repeated calls rebind the output without it still being
                // attached to an earlier target.
                mMediaPlayer.getVLCVout().detachViews();
                if(HWVER.equals("Z")){
                    mMediaPlayer.getVLCVout().setVideoView(mTextureView);
                    mMediaPlayer.getVLCVout().setWindowSize(mTextureView.getWidth(), mTextureView.getHeight());
                    ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "textureView.getWidth(): " + mTextureView.getWidth() + ", textureView.getHeight(): " + mTextureView.getHeight());
                }else{
                    // The GL surface path hands VLC a raw Surface with the view's attribute size.
                    // The other two targets are passed as views with their own sizes.
                    if (SDK_INT < Build.VERSION_CODES.O) {
                        mMediaPlayer.getVLCVout().setVideoSurface(bltcGLSurfaceView.getSurface(), null);
                        mMediaPlayer.getVLCVout().setWindowSize(bltcGLSurfaceView.getAttrWidth(), bltcGLSurfaceView.getAttrHeight());
                    } else {
                        mMediaPlayer.getVLCVout().setVideoView(bltcFisheyeVideo);
                        mMediaPlayer.getVLCVout().setWindowSize(bltcFisheyeVideo.getViewWidth(), bltcFisheyeVideo.getViewHeight());
                    }
                }
                // Attach comes after the target and window size are set, and play runs only once
                // output is attached.
                mMediaPlayer.getVLCVout().attachViews();
                play(stream_url);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a new Media for path and starts playback, releasing the previous Media first so only
     * one is held. mMediaPlayer must be non-null.
     */
    private void play(String path) {
        if (media != null) {
            media.release();
        }
        media = new Media(VLCInstance.get(eBEEApplication.getAppContext()), Uri.parse(path));
        // The options set a 500 ms network cache, RTSP over TCP and muted audio, and keep late or
        // skippable frames instead of dropping them.
        media.addOption(":network-caching=500");
        media.addOption(":rtsp-tcp");
        media.addOption(":volume=0");
        media.addOption(":no-drop-late-frame");
        media.addOption(":no-skip-frames");
        // Only the "Z" path asks for fullscreen output.
        if(HWVER.equals("Z")) media.addOption(":fullscreen");
        // Hardware decoding is enabled but not forced.
        media.setHWDecoderEnabled(true, false);
        mMediaPlayer.setMedia(media);

        // HWVER "1" and "Z" keep VLC's default scale, and every other version is scaled by 2.05.
        switch (HWVER) {
            case "1":
            case "Z":
                break;
            default:
                mMediaPlayer.setScale((float) 2.05);
                break;
        }
        mMediaPlayer.setVideoTrackEnabled(true);
        mMediaPlayer.play();

        // Orientation picks the fisheye presentation after playback starts. Landscape sets camera
        // view 1 and play mode 1, portrait sets only play mode 7, and undefined sets camera view 0
        // and play mode 1. Any other value changes neither.
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                setCameraView(1);
                setPlayMode(1);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setPlayMode(7);
                break;
            case Configuration.ORIENTATION_UNDEFINED:
                setCameraView(0);
                setPlayMode(1);
                break;
        }
    }

    /**
     * True only when both the player and a media are present.
     */
    public boolean IsMediaExist() {
        if (mMediaPlayer != null && mMediaPlayer.getMedia() != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the media's state, or 0 when there is no player or media, so a 0 result cannot be
     * told apart from a media whose state is 0.
     */
    public int getMediaState() {
        if (mMediaPlayer != null && mMediaPlayer.getMedia() != null) {
            return mMediaPlayer.getMedia().getState();
        }
        return 0;
    }

    /**
     * These player controls do nothing when no player exists, and the getters below return 0 in
     * that case.
     */
    public void setMediaPlayerVolume(int volume) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume);
        }
    }


    public long getMediaPlayerTime() {

        if (mMediaPlayer != null) {
            return mMediaPlayer.getTime();
        }
        return 0;
    }

    public long getMediaPlayerLength() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getLength();
        }
        return 0;
    }

    public void setMediaPlayerTime(long pro) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setTime(pro);
        }
    }

    public void setMediaPlayerPause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    public void setMediaPlayerPlay() {
        if (mMediaPlayer != null) {
            mMediaPlayer.play();
        }
    }

    /**
     * Stops only when the player and its video output both exist. Exceptions are printed instead
     * of thrown.
     */
    public void setMediaPlayerStop() {
        try {
            if (mMediaPlayer != null && mMediaPlayer.getVLCVout() != null) {
                ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "MediaPlayer Stop");
                mMediaPlayer.stop();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Notified by setGLError when a GL error code maps to the text "invalid value".
     */
    public interface GLErrorListener {
        public void error();
    }

    public void setGlErrorListener(GLErrorListener glErrorListener) {
        this.glErrorListener = glErrorListener;
    }

    /**
     * Converts the GL error code with GLU.gluErrorString and reacts only to "invalid value". In
     * that case it notifies the listener, stops the player, resets first to 0 and clears the flag.
     * Any other code leaves everything unchanged.
     */
    public void setGLError(int glError) {
        if(GLU.gluErrorString(glError).equals("invalid value")){
            this.glError = true;
            if(glErrorListener != null)
                glErrorListener.error();
        }
        // The flag is set and cleared within this one call, so it only gates the stop step.
        if(this.glError){
            mMediaPlayer.stop();
            first = 0 ;
            this.glError = false;
        }
    }

    /**
     * After this, setInfo must run again before playback, because mMediaPlayer is null. The Media
     * field is cleared even if the player was already gone.
     */
    public void release(){
        if(mMediaPlayer != null){
            mMediaPlayer.getVLCVout().detachViews();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if(media != null){
            media.release();
        }
        media = null;
    }

    /**
     * Stores the URL so onResume can restart it, then plays at once without rebinding the video
     * output.
     */
    public void setPlayView(String stream_url){
        this.stream_url = stream_url;
        play(stream_url);
    }

    /**
     * Hides the GL-based view and replays the given URL with the current player and target. The
     * stored stream_url is unchanged, so onResume still replays the earlier one.
     */
    public void restartPlay(GatewayItem gatewayItem, String stream_url){
        ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "restart play");
        setViewVisibility(View.INVISIBLE);
        play(stream_url);
    }

    /**
     * Records only while the player is playing, into the ExternalStorage temp path named "temp".
     */
    public void recordStart(){
        if(mMediaPlayer.isPlaying()) recordEvent.startRecord(mMediaPlayer, externalStorage.getAppTempPath("temp").getPath());
    }

    /**
     * Recording stops only while playing, but the delayed step runs 1000 ms later in any case. On
     * success the temp recording is remuxed to .mp4; otherwise the temp files are deleted.
     */
    public void recordStop(final boolean recordSucceed){
        if(mMediaPlayer.isPlaying()) recordEvent.stopRecord(mMediaPlayer);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recordSucceed) {
                    // The found file's .avi suffix is swapped to name the output, so rec.avi
                    // becomes rec.mp4 in the same folder.
                    String filePath = externalStorage.getFileList("temp", "temp");
                    ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "filePath: " + filePath);
                    // Remux the recorded .avi into an .mp4 off the main thread
                    new Thread(() -> {
                        Config.enableLogCallback(new LogCallback() {
                            public void apply(LogMessage message) {
                                ShowMessenge.DbgLogError(this.getClass().getSimpleName(), message.getText());
                            }
                        });

                        Config.enableStatisticsCallback(new StatisticsCallback() {
                            public void apply(Statistics newStatistics) {
                                ShowMessenge.DbgLogError(this.getClass().getSimpleName(), String.format("frame: %d, time: %d", newStatistics.getVideoFrameNumber(), newStatistics.getTime()));
                            }
                        });

                        // -y overwrites any existing output and -vcodec copy keeps the video
                        // stream unchanged, so only the container changes. FFmpeg.execute blocks
                        // this background thread until it finishes.
                        FFmpeg.execute("-y -i " + filePath + " -vcodec copy " + filePath.replace(".avi", ".mp4"));

                        int rc = FFmpeg.getLastReturnCode();
                        String commandOutput =  FFmpeg.getLastCommandOutput();
                        // Return code 0 renames the .mp4 with the app and device names, clears the
                        // temp folder and sends the final path to the host. 255 is the cancel
                        // code, and other codes are only logged. The host callback runs on this
                        // background thread.
                        if (rc == 0) {
                            String showFilePth = externalStorage.renameFile(filePath.replace(".avi", ".mp4"),
                                    eBEEApplication.getAppContext().getString(R.string.app_name), deviceName);
                            externalStorage.deleteFileList("temp");
                            if (externalStorageCallback != null) externalStorageCallback.getFilePath(showFilePth);
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "successfully");
                        } else if (rc == 255) {
                            ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "Command execution cancelled by user.");
                        } else {
                            ShowMessenge.DbgLogError(this.getClass().getSimpleName(), String.format("Command execution failed with rc=%d and output=%s.", rc, commandOutput));
                        }
                    }).start();
                }else{
                    externalStorage.deleteFileList("temp");
                }
            }
        }, 1000);
    }

    /**
     * Without playback the host gets fail() and nothing is captured. "Z" saves the TextureView
     * frame directly, the fisheye video path saves its bitmap directly, and the GL surface path
     * only requests a screenshot that arrives later through getBitmap.
     */
    public void takeSnapshot(){
        if(mMediaPlayer.isPlaying()){
            if(HWVER.equals("Z"))
                externalStorage.startWriteExternal(mTextureView.getBitmap(), deviceName, getResources().getString(R.string.app_name));
            else{
                if (SDK_INT < Build.VERSION_CODES.O) {
                    bltcGLSurfaceView.setScreenShot(true);
                } else {
                    externalStorage.startWriteExternal(bltcFisheyeVideo.getBitmap(), deviceName,
                            getResources().getString(R.string.app_name));
                }
            }

        } else{
            if (externalStorageCallback != null) externalStorageCallback.fail();
        }
    }

    /**
     * Destroys the GL-based view in use and clears its static field, so later null-checked calls
     * skip it. The "Z" TextureView is left alone.
     */
    public void viewDestory(){
        if(!HWVER.equals("Z")) {
            if (SDK_INT < Build.VERSION_CODES.O) {
                if (bltcGLSurfaceView != null) {
                    bltcGLSurfaceView.destroy();
                    bltcGLSurfaceView = null;
                }
            } else {
                if (bltcFisheyeVideo != null) {
                    bltcFisheyeVideo.destroy();
                    bltcFisheyeVideo = null;
                }
            }
        }
    }

    public void viewPause(){

    }

    public void viewResume(){

    }
}
