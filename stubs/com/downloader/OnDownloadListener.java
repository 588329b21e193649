// Stand-in for PRDownloader's OnDownloadListener: completion or error, called on the main looper.
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
