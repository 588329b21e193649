/*
 * Receives download state changes; RecList.download passes the file name to most callbacks, a
 * whole percent to onProgress and the saved file path to onComplete.
 */
package tw.com.ralmefen.bncblegateway.model;

public interface OnFileDownloadListener {
    void onStartOrResume(String filename);
    void onPause(String filename);
    void onCancel(String filename);
    void onProgress(int progress);
    void onComplete(String filePath);
    void onError(String filename);
}
