/*
 * Describes one recorded file and downloads it with PRDownloader using an HTTP client built from
 * mAuthorization. download sets up the downloader, starts the job and keeps its id in mDownloadId;
 * cancelDownload, resumeDownload, pauseDownload and getDownloadStatus then act on that id.
 * Progress is kept in mProgress as a percent, and every state change is passed on to the
 * OnFileDownloadListener given to the latest download call.
 */
package tw.com.ralmefen.bncblegateway.model;

import android.content.Context;

import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.downloader.Status;

import tw.com.ralmefen.bncblegateway.httpDigest.eBEEOkHttpClient;

public class RecList {

    /**
     * The two type strings declared for mType.
     */
    public static final String MD = "md";
    public static final String SCHEDULE = "schedule";

    private OnFileDownloadListener _OnFileDownloadListener;
    public String mFileName = "";
    public int mView = 0;
    public int mViewCache = 0;
    public int mDownloadId = -1; // return by PRDownloader
    public int mProgress = 0;
    public String mAuthorization = "";
    public String mDate = "";
    public String mHour = "";
    public String mExtension = "";
    public String mType = "";

    /**
     * 下載函式
     *
     * @param onFileDownloadListener 回傳下載狀態
     */
    public void download(final Context context, final String url, final String DirPath, final String deviceName, OnFileDownloadListener onFileDownloadListener) {
        // The client is built from mAuthorization as it is at call time, so that field must be set
        // before download is called.
        eBEEOkHttpClient eBEEOkHttpClient = new eBEEOkHttpClient(mAuthorization);

        // 設定服務器認證參數
        PRDownloaderConfig config = PRDownloaderConfig.newBuilder()
                .setHttpClient(eBEEOkHttpClient)
                .build();
        // Initialization runs on every download call, so the downloader is configured with this
        // item's client each time.
        PRDownloader.initialize(context, config);

        // Kept in a field that the callbacks below read when they fire, so a later download call
        // on the same item sends earlier jobs' events to the new listener too.
        _OnFileDownloadListener = onFileDownloadListener;

        //設定下載參數
        mDownloadId = PRDownloader.download(url, DirPath, deviceName + "_" + mFileName)
                .build()
                .setOnStartOrResumeListener(() -> _OnFileDownloadListener.onStartOrResume(mFileName))
                .setOnPauseListener(() -> _OnFileDownloadListener.onPause(mFileName))
                .setOnCancelListener(() -> _OnFileDownloadListener.onCancel(mFileName))
                .setOnProgressListener(progress -> {
                    // With an unknown or zero total the last mProgress is reported again;
                    // mProgress is not reset between downloads.
                    if (progress.totalBytes > 0) {
                        // currentBytes is a long, so the product cannot overflow an int; e.g. 512
                        // of 2048 bytes gives 51200 / 2048 = 25.
                        mProgress = (int) ((progress.currentBytes * 100) / progress.totalBytes);
                    }
                    _OnFileDownloadListener.onProgress(mProgress);
                }).start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        // Same path the file was saved to: DirPath, "/", deviceName, "_" and
                        // mFileName, e.g. "dir/cam_a.mp4".
                        _OnFileDownloadListener.onComplete(DirPath + "/" + deviceName + "_" + mFileName);
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "*************************Download Error*************************");
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "isConnectionError error: " + error.isConnectionError());
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "isServerError error: " + error.isServerError());
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "*************************Download Error*************************");
                        _OnFileDownloadListener.onError(mFileName);
                    }
                });
    }

    /**
     * 停止下載
     */
    public void cancelDownload() {
        // Acts on the id from the latest download call; before any download it is still -1.
        PRDownloader.cancel(mDownloadId);
    }

    /**
     * 重新開始下載
     */

    public void resumeDownload() {
        PRDownloader.resume(mDownloadId);
    }

    /**
     * 暫停下載
     */
    public void pauseDownload() {
        PRDownloader.pause(mDownloadId);
    }

    /**
     * 取得下載狀態
     */
    public Status getDownloadStatus() {
        return PRDownloader.getStatus(mDownloadId);
    }

    @Override
    public String toString() {
        String result;
        result = "\nmType: " + mType + "\n";
        result += "mDate: " + mDate + "\n";
        result += "mHours: " + mHour + "\n";
        result += "mFileName: " + mFileName + "\n";
        result += "mExtension: " + mExtension + "\n";
        return result;
    }
}
