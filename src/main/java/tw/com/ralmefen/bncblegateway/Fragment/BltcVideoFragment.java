/*
 * Hosts a fisheye video stream. onCreateView inflates a layout holding a GL surface view and a
 * fisheye view, hides one of them based on SDK_INT, and attaches a static init callback whose
 * succeed() starts playback. playView builds a fresh libVLC MediaPlayer on the visible surface.
 * play() then opens stream_url with fixed options and applies aspect, play mode and camera view
 * taken from HWVER and orientation. The player, the stream settings and the latest instance sit in
 * static fields, so setMedia, setHWVER and setOrientation need to run before the callback fires.
 */
package tw.com.ralmefen.bncblegateway.Fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLU;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenribex.sdk.FisheyeSDK;

import java.util.ArrayList;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.VLCInstance;
import tw.com.ralmefen.bncblegateway.View.BltcFisheyeVideo;
import tw.com.ralmefen.bncblegateway.View.BltcGLSFInitCallBack;
import tw.com.ralmefen.bncblegateway.View.BltcGLSurfaceView;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcVideoFragment extends Fragment{

    private static Media media;
    private static MediaPlayer mMediaPlayer;
    private static BltcGLSFInitCallBack bltcGLSFInitCallBack;
    private static BltcVideoFragment videoFragment;
    private BltcGLSurfaceView bltcGLSurfaceView;
    private static String stream_url;
    private static int playMode;
    private BltcFisheyeVideo bltcFisheyeVideo;
    /**
     * glError and first are read and written only by getGLError and setGLError. first counts up to
     * 4, and setGLError resets it to 0.
     */
    private static boolean glError = false;
    private static int first = 0;
    /**
     * Model strings in MANUFACTURER-MODEL form for which play() turns on hardware decoding.
     * getPhone fills the list on each onCreateView.
     */
    private ArrayList<String> HWPhone;
    private String HWVER;
    private static int orientation;
    private static int SDK_INT;

    public BltcVideoFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Record this instance for getInstance first, so static callers reach the fragment whose
        // view was created most recently.
        videoFragment = this;
        HWPhone = new ArrayList<>();
        getPhone();
        SDK_INT = Build.VERSION.SDK_INT;
        // Always take the GLSurfaceView path
        SDK_INT = 25;
        // Without an initialized FisheyeSDK a plain layout is returned. Neither view field is
        // assigned and no callback is attached, so playback is never started from here.
        if (FisheyeSDK.isInitialize()) {
            View view = inflater.inflate(R.layout.bltc_video_fragment, container, false);
            bltcGLSurfaceView = (BltcGLSurfaceView) view.findViewById(R.id.player);
            bltcFisheyeVideo = (BltcFisheyeVideo) view.findViewById(R.id.player_texture);
            // SDK_INT is fixed at 25 just above, so this branch always hides the fisheye view, and
            // every later SDK_INT check takes the GL surface view branch.
            if (SDK_INT < 26) {
                bltcFisheyeVideo.setVisibility(View.GONE);
            } else {
                bltcGLSurfaceView.setVisibility(View.GONE);
            }

            // The callback is static and is only attached while it is null. onDestroyView and
            // onDestroy clear it, so a recreated view gets a new one.
            if (bltcGLSFInitCallBack == null) {
                ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "setGlsfInitCallBack");
                bltcGLSFInitCallBack = new BltcGLSFInitCallBack() {
                    @Override
                    public void succeed() {
                        ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "GLSurfaceView succeed");
                        // playView can only run once the surface reports ready, because it reads
                        // the surface and its size.
                        playView();
                    }

                    @Override
                    public void failed() {

                    }

                    @Override
                    public void getBitmap(Bitmap bitmap) {

                    }
                };
                if (SDK_INT < 26) {
                    bltcGLSurfaceView.setBltcGLSFInitCallBack(bltcGLSFInitCallBack);
                } else {
                    bltcFisheyeVideo.setBltcGLSFInitCallBack(bltcGLSFInitCallBack);
                }
            }
            return view;
        } else {
            return inflater.inflate(R.layout.activity_bltc_test, container, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (SDK_INT < 26) {
            if (bltcGLSurfaceView != null) {
                bltcGLSurfaceView.onResume();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bltcGLSFInitCallBack = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        bltcGLSFInitCallBack = null;
    }

    // 調整視角
    public void setRotationDegree(float degree) {
        // Rotation only applies to the GL surface view; on the other path this call does nothing.
        if (SDK_INT < 26) {
            if (bltcGLSurfaceView != null) {
                bltcGLSurfaceView.setRotationDegree(degree);
            }
        }
    }

    // 螢幕方向
    public void orientationChange (int width, int height) {
        ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "width: " + width + ", height: " + height);
        // Only the fisheye view takes a new size; on the GL path the call just logs the
        // dimensions.
        if (SDK_INT >= 26) {
            bltcFisheyeVideo.setSize(width,height);
        }
    }

    /**
     * Returns null until some instance has created its view.
     */
    public static BltcVideoFragment getInstance () {
        return videoFragment;
    }

    public void setOrientation (int port) {
        orientation = port;
    }

    // palyer 基本設定
    public static void setMedia (String url, int playmode) {
        stream_url = url;
        playMode = playmode;
    }

    // 視角模式
    public void setPlayMode (int playmode) {
        if (SDK_INT < 26) {
            bltcGLSurfaceView.setPlayMode(playmode);
        } else {
            bltcFisheyeVideo.setPlayMode(playmode);
        }
    }

    public void setHWVER (String HWVER) {
        this.HWVER = HWVER;
    }

    // 單雙眼
    public void setCameraView (int cameraview) {
        if (SDK_INT < 26) {
            bltcGLSurfaceView.setCameraView(cameraview);
        }
    }

    // 播放畫面
    public void playView () {
        try {
            // Each call restarts the libVLC instance and creates a new player, overwriting the
            // static mMediaPlayer.
            VLCInstance.restart(eBEEApplication.getAppContext());
            mMediaPlayer = new MediaPlayer(VLCInstance.get(eBEEApplication.getAppContext()));
            // Views are detached before the new output target is set, then reattached after the
            // surface and window size are given.
            mMediaPlayer.getVLCVout().detachViews();
            if (SDK_INT < 26) {
                mMediaPlayer.getVLCVout().setVideoSurface(bltcGLSurfaceView.getSurface(), null);
                mMediaPlayer.getVLCVout().setWindowSize(bltcGLSurfaceView.getAttrWidth(), bltcGLSurfaceView.getAttrHeight());
            } else {
                mMediaPlayer.getVLCVout().setVideoView(bltcFisheyeVideo);
                mMediaPlayer.getVLCVout().setWindowSize(bltcFisheyeVideo.getViewWidth(), bltcFisheyeVideo.getViewHeight());
            }
            mMediaPlayer.getVLCVout().attachViews();
            play(stream_url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void play(String url) {
        try {
            // Options set full screen, muted volume and a 5000 ms network buffer, and stop late
            // frames from being dropped or skipped.
            media = new Media(VLCInstance.get(eBEEApplication.getAppContext()), Uri.parse(url));
            media.addOption(":fullscreen");
            media.addOption(":volume=0");
            media.addOption(":network-caching=5000");
            media.addOption(":no-drop-late-frame");
            media.addOption(":no-skip-frames");
            // Hardware decoding is enabled only for models listed in HWPhone. The second argument
            // leaves it unforced.
            if (checkPhone()) {
                media.setHWDecoderEnabled(true, false);
            } else {
                media.setHWDecoderEnabled(false, false);
            }
            mMediaPlayer.setMedia(media);
            // After setMedia the player holds the media, so the local Media is released and
            // cleared right away, and release() later finds media null.
            media.release();
            media = null;

            // HWVER must be set by setHWVER before this point; a null value throws here and the
            // catch only logs it. Versions "1" and "Z" keep the stream's own aspect, and any other
            // value gets 5:3 scaled by 2.08.
            switch (HWVER) {
                case "1":
                case "Z":
                    break;
                default:
                    mMediaPlayer.setAspectRatio("5:3");
                    mMediaPlayer.setScale(2.08f);
                    break;
            }
            mMediaPlayer.setVideoTrackEnabled(true);
            mMediaPlayer.play();
            // Orientations 0 and 2 both use play mode 1, with camera view 0 or 1. Orientation 1
            // uses play mode 7. Any other value leaves the view unchanged. On the fisheye path
            // setCameraView does nothing.
            switch (orientation) {
                case 0:
                    setCameraView(0);
                    setPlayMode(1);
                    break;
                case 1:
                    setPlayMode(7);
                    break;
                case 2:
                    setCameraView(1);
                    setPlayMode(1);
                    break;
            }
        } catch (Exception e) {
            ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "e: " + e.getMessage());
        }
    }

    public void getGLError() {
        // The counter stops at 4. Starting from 0, calls give 1, 2, 3, 4, and later calls leave it
        // at 4.
        if (first <= 3) {
            first++;
        }
    }

    // opengl error
    public void setGLError(int errorcode) {
        // Only the "invalid value" GL error stops playback and resets the counter. glError is
        // cleared again at once, so it is never true between calls.
        if (GLU.gluErrorString(errorcode).equals("invalid value")) {
            glError = true;
        }
        if (glError) {
            mMediaPlayer.stop();
            first = 0;
            glError = false;
        }
    }

    public int getMediaState () {
        if (mMediaPlayer != null) {
            // Returns 0 when no player exists, otherwise the state of the player's current media.
            return mMediaPlayer.getMedia().getState();
        } else {
            return 0;
        }
    }

    public void setMediaPlayerVolume (int value) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(value);
        }
    }

    public long getMediaPlayerTime () {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getTime();
        } else {
            return 0;
        }
    }

    public long getMediaPlayerLength () {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getLength();
        } else {
            return 0;
        }
    }

    public void setMediaPlayerTime (long time) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setTime(time);
        }
    }

    public void setMediaPlayerPause () {
        try {
            if (mMediaPlayer != null) {
                ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "MediaPlayer Pause");
                mMediaPlayer.pause();
            }
        } catch (Exception e) {
            ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "*********Media Pause********");
            e.printStackTrace();
            ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "*********Media Pause********");
        }
    }

    public void setMediaPlayerPlay () {
        if (mMediaPlayer != null) {
            mMediaPlayer.play();
        }
    }

    public void setMediaPlayerStop () {
        try {
            if (mMediaPlayer != null) {
                // Stop runs only if the player still has a video output. Any exception is logged
                // between marker lines instead of being thrown.
                if (mMediaPlayer.getVLCVout() != null) {
                    ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "MediaPlayer Stop");
                    mMediaPlayer.stop();
                }
            }
        } catch (Exception e) {
            ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "*********Media Stop********");
            e.printStackTrace();
            ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "*********Media Stop********");
        }
    }

    public boolean IsMediaExist () {
        boolean value = false;
        // True only once a player exists and play() has given it media.
        if (mMediaPlayer != null && mMediaPlayer.getMedia() != null) {
            value = true;
        }
        return value;
    }

    public void release () {
        if (mMediaPlayer != null) {
            // Views are detached before the player is released. Clearing the static field turns
            // the null-checking player controls into no-ops.
            mMediaPlayer.getVLCVout().detachViews();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (media != null) {
            media.release();
        }
        media = null;
    }

    /**
     * Plays a new URL on the existing player without recreating it. playView must already have set
     * mMediaPlayer; otherwise the failure is only logged by play's catch.
     */
    public void setPlayView(String url) {
        stream_url = url;
        play(url);
    }

    public void viewPause () {

    }

    public void viewResume () {

    }

    public void viewDestory () {
        // Destroys only the view on the active path and clears its field, so callers that
        // null-check it, such as onResume and setRotationDegree, skip it afterwards.
        if (SDK_INT < 26) {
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

    private void getPhone () {
        HWPhone.add("OPPO-CPH1607");
    }

    // hardware decodec
    private Boolean checkPhone () {
        // The name is built as MANUFACTURER-MODEL and must exactly match a list entry, case
        // included.
        String modelName = Build.MANUFACTURER + "-" + Build.MODEL;
        for (int i = 0; i < HWPhone.size(); i++) {
            if (modelName.equals(HWPhone.get(i))) {
                return true;
            }
        }
        return false;
    }

}
