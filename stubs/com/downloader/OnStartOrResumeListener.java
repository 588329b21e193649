// Stand-in for PRDownloader's OnStartOrResumeListener: called on the main looper when a download starts or resumes.
package com.downloader;

public interface OnStartOrResumeListener {
    void onStartOrResume();
}
