// Stand-in for PRDownloader's HttpClient: the connection a download reads through (the app implements it in
// httpDigest/eBEEOkHttpClient); each download uses its own clone.
package com.downloader.httpclient;

import com.downloader.request.DownloadRequest;

import java.io.IOException;
import java.io.InputStream;

public interface HttpClient {
    HttpClient clone();

    void connect(DownloadRequest request) throws IOException;

    int getResponseCode() throws IOException;

    InputStream getInputStream() throws IOException;

    long getContentLength();

    String getResponseHeader(String name);

    void close();
}
