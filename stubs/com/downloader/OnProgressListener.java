// Stand-in for PRDownloader's OnProgressListener: called on the main looper after each block written.
package com.downloader;

public interface OnProgressListener {
    void onProgress(Progress progress);
}
