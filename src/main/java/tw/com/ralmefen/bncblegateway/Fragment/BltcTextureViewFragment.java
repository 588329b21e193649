/*
 * Plays a network video stream with libVLC on a TextureView. setMedia stores the URL and mode in
 * static fields, and playback can only start once the view exists. After onResume registers the
 * surface listener and the surface becomes available, playView restarts the shared VLC instance,
 * builds a MediaPlayer bound to the texture and plays the stored URL. The player, the media and
 * the current fragment are static, so other code reaches playback through getInstance and the
 * control methods; most of these do nothing or return 0 when no player exists. release detaches
 * the views and frees the player.
 */
package tw.com.ralmefen.bncblegateway.Fragment;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.VLCInstance;
import tw.com.ralmefen.bncblegateway.View.BltcGLSFInitCallBack;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcTextureViewFragment extends Fragment {

    private TextureView textureView;
    private static int orientation;
    private static int playMode;
    private static MediaPlayer mMediaPlayer;
    private static Media media;
    private static int SDK_INT;
    private static boolean glError;
    private static int first;
    private static String stream_url;

    private static BltcGLSFInitCallBack bltcGLSFInitCallBack;

    /**
     * Set in onCreateView to the fragment whose view was created last, and cleared in onDestroy
     * only if it still points at that fragment.
     */
    private static BltcTextureViewFragment textureViewFragment;

    public BltcTextureViewFragment() {}

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.bltc_textureview_fragment, container, false);
        textureViewFragment = this;
        textureView = (TextureView)view.findViewById(R.id.textureView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback waits for onSurfaceTextureAvailable, because the player needs the view's
        // SurfaceTexture to render into.
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                playView();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false tells TextureView that the listener will release the
                // SurfaceTexture itself, so the view does not release it.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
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
        // The check stops an older fragment being destroyed from clearing the reference to a newer
        // instance.
        if (textureViewFragment == this)
            textureViewFragment = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public static BltcTextureViewFragment getInstance() {
        return textureViewFragment;
    }

    public void setOrientation(int orientation) { BltcTextureViewFragment.orientation = orientation; }

    /**
     * Static, so callers can set the stream before any fragment exists; playView later reads
     * stream_url.
     */
    public static void setMedia(String stream,int playmode) {
        stream_url = stream;
        playMode = playmode;
    }

    public void playView() {
        try {
            // A fresh VLC instance and player are made on each call, so a second available-surface
            // event builds a new player rather than reusing the old one.
            VLCInstance.restart(eBEEApplication.getAppContext());
            mMediaPlayer = new MediaPlayer(VLCInstance.get(eBEEApplication.getAppContext()));
            mMediaPlayer.getVLCVout().detachViews();
            mMediaPlayer.getVLCVout().setVideoSurface(textureView.getSurfaceTexture());//video绑定到surface上，这句要在 vlcVout.attchViews();之前
            // The output window takes the view's size at this moment; onSurfaceTextureSizeChanged
            // does not update it.
            mMediaPlayer.getVLCVout().setWindowSize(textureView.getWidth(), textureView.getHeight());
            mMediaPlayer.getVLCVout().attachViews();
            play(stream_url);
        }
        catch (Exception e) {
            e.printStackTrace();
            // If setup fails, the partly built player is freed so the null checks in the control
            // methods treat it as absent.
            release();
        }
    }

    private void play(String url) {
        try {
            media = new Media(VLCInstance.get(eBEEApplication.getAppContext()), Uri.parse(url));
            media.addOption(":fullscreen");
            // The stream starts muted; setMediaPlayerVolume can change this later.
            media.addOption(":volume=0");
            // Buffers 5000 ms of network data, and the two options after it keep late frames from
            // being dropped or skipped.
            media.addOption(":network-caching=5000");
            media.addOption(":no-drop-late-frame");
            media.addOption(":no-skip-frames");
            // Turns hardware decoding off, so the stream is decoded in software.
            media.setHWDecoderEnabled(false, false);
            mMediaPlayer.setMedia(media);
            mMediaPlayer.setAspectRatio("5:3");
            // The local Media handle is released right after it is handed to the player, and the
            // field is cleared, so release() later only has the player to free.
            media.release();
            media = null;
            mMediaPlayer.setVideoTrackEnabled(true);
            mMediaPlayer.play();
        }
        catch (Exception e) {
            ShowMessenge.DbgLogError(getClass().getSimpleName(), "e: " + e.getMessage());
        }
    }

    /**
     * Returns the libVLC state of the current media, or 0 when there is no player or no media.
     */
    public int getMediaState() {
        if(mMediaPlayer != null && mMediaPlayer.getMedia() != null)
            return mMediaPlayer.getMedia().getState();
        return 0;
    }

    public void setPlayMode(int mode) {}

    public void setCameraView(int direct) {}

    public void setMediaPlayerVolume(int volume) {
        if(mMediaPlayer != null)
            mMediaPlayer.setVolume(volume);
    }

    public long getMediaPlayerTime() {
        if(mMediaPlayer != null)
            return mMediaPlayer.getTime();
        return 0;
    }

    public long getMediaPlayerLength() {
        if(mMediaPlayer != null)
            return mMediaPlayer.getLength();
        return 0;
    }

    public void setMediaPlayerTime(long time) {
        if(mMediaPlayer != null)
            mMediaPlayer.setTime(time);
    }

    public void setMediaPlayerPause() {
        try {
            if(mMediaPlayer != null) {
                ShowMessenge.DbgLogError(getClass().getSimpleName(), "MediaPlayer Pause");
                mMediaPlayer.pause();
            }
        }
        catch (Exception e) {
            ShowMessenge.DbgLogError(getClass().getSimpleName(),"*********Media Pause********");
            e.printStackTrace();
            ShowMessenge.DbgLogError(getClass().getSimpleName(),"*********Media Pause********");
        }
    }

    public void setMediaPlayerPlay() {
        if(mMediaPlayer != null)
            mMediaPlayer.play();
    }

    public void setMediaPlayerStop() {
        try {
            // Stop is skipped when the player has no video output, as well as when no player
            // exists.
            if(mMediaPlayer != null && mMediaPlayer.getVLCVout() != null) {
                ShowMessenge.DbgLogError(getClass().getSimpleName(),"MediaPlayer Stop");
                mMediaPlayer.stop();
            }
        }
        catch (Exception e) {
            ShowMessenge.DbgLogError(getClass().getSimpleName(),"*********Media Stop********");
            e.printStackTrace();
            ShowMessenge.DbgLogError(getClass().getSimpleName(),"*********Media Stop********");
        }
    }

    public boolean IsMediaExist() {
        if(mMediaPlayer != null && mMediaPlayer.getMedia() != null)
            return true;
        return false;
    }

    public void setRotationDegree(float degree) {}

    public void orientationChange(int mWidth, int mHeight) {}

    public void viewPause() {
    }

    public void viewResume() {
    }

    public void viewDestory() {}

    /**
     * Views are detached before the player is released, and media is set to null whether or not it
     * held anything.
     */
    public void release() {
        if(mMediaPlayer != null) {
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
     * Reuses the existing player; if none exists yet, the exception thrown inside play is caught
     * and logged there.
     */
    public void setPlayView(String stream) {
        stream_url = stream;
        play(stream_url);
    }
}
