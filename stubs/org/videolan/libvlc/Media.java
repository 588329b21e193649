// Stand-in for libVLC's Media (native in the real library): the location to play, its options and the
// state the MediaPlayer stand-in gives it (libVLC's numbering: 0 nothing special, 1 opening, 3 playing,
// 4 paused, 5 stopped, 6 ended, 7 error).
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;

public class Media {
    static final int NOTHING_SPECIAL = 0;
    static final int OPENING = 1;
    static final int PLAYING = 3;
    static final int PAUSED = 4;
    static final int STOPPED = 5;
    static final int ENDED = 6;
    static final int ERROR = 7;

    final LibVLC libVLC;
    final Uri uri;
    private final ArrayList<String> options = new ArrayList<>();
    private boolean hwDecoderEnabled, hwDecoderForced;
    private volatile int state = NOTHING_SPECIAL;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
    }

    public void addOption(String option) {
        options.add(option);
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
        hwDecoderForced = force;
    }

    public int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
    }

    public void release() {
        // A player it was given keeps it, as with the real reference-counted media.
    }
}
