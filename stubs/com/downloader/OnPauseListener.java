// Stand-in for PRDownloader's OnPauseListener: called on the main looper when a download has paused.
package com.downloader;

public interface OnPauseListener {
    void onPause();
}
