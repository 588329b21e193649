/*
 * Implements the downloader library's HttpClient with HttpURLConnection. Each download is sent as
 * a GET with a Basic Authorization header built from the string given to the constructor. connect
 * must run first, because the response, stream and length methods all use the connection it opens.
 * close disconnects, then sends a separate HEAD request with "Connection: close" to the same URL.
 */
package tw.com.ralmefen.bncblegateway.httpDigest;

import android.util.Base64;

import com.downloader.httpclient.HttpClient;
import com.downloader.request.DownloadRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class eBEEOkHttpClient implements HttpClient {

    private String authString;
    /**
     * Raw credential text, Base64-encoded as-is into the Basic header, conventionally
     * "user:password".
     */
    private String authorization;

    private URL url;
    private HttpURLConnection connection;
    private InputStream inputStream;

    public eBEEOkHttpClient(String auth) {
        authorization = auth;
    }

    @Override
    public HttpClient clone() {
        // The copy has the same credentials but no URL or connection, so connect must run on it
        // before use.
        return new eBEEOkHttpClient(authorization);
    }

    @Override
    public void connect(DownloadRequest request) throws IOException {

        url = new URL(request.getUrl());
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        authString = "Basic " + Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP);

        connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Authorization", authString);
        // Asks the server not to keep this connection open after the response.
        connection.setRequestProperty("Connection", "close");
        connection.connect();
    }

    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public String getResponseHeader(String headerName) {
        // Returns null for every header name, so the library sees no response headers.
        return null;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        inputStream = connection.getInputStream();
        return inputStream;
    }

    @Override
    public long getContentLength() {
        // HttpURLConnection returns -1 when the length is unknown.
        return connection.getContentLength();
    }

    @Override
    public void close() {
        // Requires a prior connect, since it uses url and connection. Only IOException is caught,
        // so a missing connection throws out of close.
        try {
            connection.disconnect();

            // send a HEAD request with "Connection: close" to end the session
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Connection", "close");
            connection.setRequestMethod("HEAD");
            connection.connect();
            connection.disconnect();

            connection = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
