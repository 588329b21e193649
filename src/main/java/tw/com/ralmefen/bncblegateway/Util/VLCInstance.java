package tw.com.ralmefen.bncblegateway.Util;

import android.content.Context;

import org.videolan.libvlc.LibVLC;

/**
 * The process-wide libVLC instance, made from the current VLCOptions.
 */
public class VLCInstance {
    private static LibVLC sLibVLC;

    public static synchronized LibVLC get(Context context) {
        if (sLibVLC == null) {
            sLibVLC = new LibVLC(context.getApplicationContext(), VLCOptions.getLibOptions());
        }
        return sLibVLC;
    }

    /**
     * Releases the instance and makes a new one, so options changed since take effect.
     */
    public static synchronized void restart(Context context) {
        if (sLibVLC != null) {
            sLibVLC.release();
        }
        sLibVLC = new LibVLC(context.getApplicationContext(), VLCOptions.getLibOptions());
    }
}
