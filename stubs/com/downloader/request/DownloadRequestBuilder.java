// Stand-in for PRDownloader's DownloadRequestBuilder: what PRDownloader.download returns; build() makes the request.
package com.downloader.request;

import com.downloader.httpclient.HttpClient;

import java.util.Map;

/**
 * Offers only build(); PRDownloader's builder also sets headers, tag, priority and timeouts.
 */
public class DownloadRequestBuilder {
    private final String url;
    private final String dirPath;
    private final String fileName;
    private final HttpClient httpClient;
    private final Map<Integer, DownloadRequest> requests;

    public DownloadRequestBuilder(String url, String dirPath, String fileName, HttpClient httpClient,
                                  Map<Integer, DownloadRequest> requests) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.httpClient = httpClient;
        this.requests = requests;
    }

    public DownloadRequest build() {
        return new DownloadRequest(url, dirPath, fileName, httpClient, requests);
    }
}
