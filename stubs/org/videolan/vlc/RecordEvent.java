// Stand-in for RecordEvent of the libVLC fork the app was built with (org.videolan.vlc, not in libVLC):
// records what the player is reading, from startRecord to stopRecord, through the player's record(),
// into an MJPEG AVI named vlc-record-<ms>.avi in the given directory (the app then picks the "avi" file).
package org.videolan.vlc;

import org.videolan.libvlc.MediaPlayer;

public class RecordEvent {
    public void startRecord(MediaPlayer mediaPlayer, String directory) {
        mediaPlayer.record(directory);
    }

    public void stopRecord(MediaPlayer mediaPlayer) {
        mediaPlayer.record(null);
    }
}
