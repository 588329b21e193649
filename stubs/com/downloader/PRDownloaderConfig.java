// Stand-in for PRDownloader's PRDownloaderConfig: carries the HttpClient downloads go through.
package com.downloader;

import com.downloader.httpclient.HttpClient;

/**
 * Keeps only the HttpClient; unset, it stays null, not PRDownloader's default client.
 */
public class PRDownloaderConfig {
    final HttpClient httpClient;

    private PRDownloaderConfig(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private HttpClient httpClient;

        public Builder setHttpClient(HttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        public PRDownloaderConfig build() {
            return new PRDownloaderConfig(httpClient);
        }
    }
}
