// Stand-in for libVLC's IVLCVout: where a MediaPlayer draws its video (a TextureView, a Surface or a
// SurfaceTexture) and the window size it is told.
package org.videolan.libvlc;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

public interface IVLCVout {
    void setVideoView(TextureView videoView);

    void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder);

    void setVideoSurface(SurfaceTexture videoSurfaceTexture);

    void setWindowSize(int width, int height);

    void attachViews();

    void detachViews();
}
