// Stand-in for PRDownloader's OnCancelListener: called on the main looper once a download is cancelled and its partial file deleted.
package com.downloader;

public interface OnCancelListener {
    void onCancel();
}
