// Stand-in for PRDownloader's DownloadRequest: start() downloads on a worker thread through a clone of the
// configured HttpClient into dirPath/fileName (written as fileName.temp, renamed when complete). Every callback is
// posted to the main looper. A non-2xx answer is a server error, an I/O failure a connection error (the partial
// file is deleted). pause() stops after the current block and keeps the partial file; resume() downloads again
// from the start (the client sends no range); cancel() deletes the partial file and then calls onCancel.
package com.downloader.request;

import android.os.Handler;
import android.os.Looper;

import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.Progress;
import com.downloader.Status;
import com.downloader.httpclient.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs each started request on a shared, unbounded pool of daemon threads and numbers ids from a
 * process-wide counter, so starting the same url, directory and file twice yields two different
 * ids, whereas PRDownloader derives one id from those three values.
 */
public class DownloadRequest {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "PRDownloader");
        thread.setDaemon(true);
        return thread;
    });

    private final String url;
    private final File file;
    private final File tempFile;
    private final HttpClient httpClient;
    private final Map<Integer, DownloadRequest> requests;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnPauseListener onPauseListener;
    private OnCancelListener onCancelListener;
    private OnProgressListener onProgressListener;
    private OnDownloadListener onDownloadListener;
    private Status status = Status.UNKNOWN;

    DownloadRequest(String url, String dirPath, String fileName, HttpClient httpClient,
                    Map<Integer, DownloadRequest> requests) {
        this.url = url;
        this.file = new File(dirPath, fileName);
        this.tempFile = new File(dirPath, fileName + ".temp");
        this.httpClient = httpClient;
        this.requests = requests;
    }

    public String getUrl() {
        return url;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        onPauseListener = listener;
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        onCancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    public int start(OnDownloadListener listener) {
        onDownloadListener = listener;
        int id = NEXT_ID.incrementAndGet();
        requests.put(id, this);
        queue();
        return id;
    }

    public synchronized Status getStatus() {
        return status;
    }

    public synchronized void pause() {
        if (status == Status.QUEUED || status == Status.RUNNING) {
            status = Status.PAUSED;
        }
    }

    public synchronized void resume() {
        if (status == Status.PAUSED) {
            queue();
        }
    }

    public void cancel() {
        synchronized (this) {
            if (status == Status.COMPLETED || status == Status.CANCELLED || status == Status.FAILED) {
                return;
            }
            boolean running = status == Status.RUNNING;
            status = Status.CANCELLED;
            if (running) {
                return;
            }
        }
        // not running: nothing else touches the partial file
        cancelled();
    }

    private synchronized void queue() {
        status = Status.QUEUED;
        WORKERS.execute(this::download);
    }

    private void download() {
        synchronized (this) {
            if (status != Status.QUEUED) {
                return;
            }
            status = Status.RUNNING;
        }
        mainHandler.post(() -> {
            if (onStartOrResumeListener != null) {
                onStartOrResumeListener.onStartOrResume();
            }
        });
        Error error = null;
        HttpClient client = httpClient.clone();
        try {
            client.connect(this);
            int code = client.getResponseCode();
            if (code < 200 || code > 299) {
                error = new Error(true, false);
            } else {
                long total = client.getContentLength();
                file.getParentFile().mkdirs();
                long current = 0;
                try (InputStream in = client.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while (getStatus() == Status.RUNNING && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        current += n;
                        Progress progress = new Progress(current, total);
                        mainHandler.post(() -> {
                            if (onProgressListener != null) {
                                onProgressListener.onProgress(progress);
                            }
                        });
                    }
                }
            }
        } catch (IOException e) {
            error = new Error(false, true);
        } finally {
            client.close();
        }

        Status end;
        synchronized (this) {
            end = status;
            if (end == Status.RUNNING) {
                status = error != null ? Status.FAILED : Status.COMPLETED;
            }
        }
        if (end == Status.CANCELLED) {
            cancelled();
        } else if (end == Status.PAUSED) {
            mainHandler.post(() -> {
                if (onPauseListener != null) {
                    onPauseListener.onPause();
                }
            });
        } else if (error != null) {
            tempFile.delete();
            Error finalError = error;
            mainHandler.post(() -> onDownloadListener.onError(finalError));
        } else {
            file.delete();
            tempFile.renameTo(file);
            mainHandler.post(onDownloadListener::onDownloadComplete);
        }
    }

    private void cancelled() {
        tempFile.delete();
        mainHandler.post(() -> {
            if (onCancelListener != null) {
                onCancelListener.onCancel();
            }
        });
    }
}
