/*
 * Sends JSON POST requests with HTTP Digest authentication. It uses a fixed user name and the
 * password given to the constructor, with 60-second read and write timeouts. requestCommand
 * retries a failed call after one second while connected is true, up to retryConnect more times,
 * then reports Fail(json). Any HTTP response body goes to PostCallBack. The listener is called
 * without a null check, so setOnWebAPIDigestCallBack must be called before any request can finish.
 */
package tw.com.ralmefen.bncblegateway.httpDigest;

import android.os.Handler;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class WebAPISDFormat {
    private static final String TAG = "TelnetClient";
    /**
     * The same digest user name for every instance; only the password varies.
     */
    private static final String userName = "CMLamp III";

    private OkHttpClient client;
    /**
     * Created during field initialisation, so it binds to the constructing thread's Looper, which
     * must exist.
     */
    private Handler handler = new Handler();
    /**
     * Starts true, so failures are retried until setConnected(false).
     */
    private boolean connected = true;

    private OnWebAPIDigestCallBack onWebAPIDigestCallBack;

    public void setOnWebAPIDigestCallBack(OnWebAPIDigestCallBack onWebAPIDigestCallBack) {
        this.onWebAPIDigestCallBack = onWebAPIDigestCallBack;

    }

    //============================ 建構式，使用指定的設備名子和密碼 ============================
    public WebAPISDFormat(String password) {

        final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // create a cache map
        final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();

        // add authentication capability
        final DigestAuthenticator digestAuthenticator = new DigestAuthenticator(new Credentials(userName, password));

        // Routes Digest challenges to the authenticator built from the fixed user name and the
        // password.
        final DispatchingAuthenticator authenticator = new DispatchingAuthenticator.Builder()
                .with("digest", digestAuthenticator)
                .build();

        // create a client instance and add an interceptor that intercepts every response so we can cache the authentication data.
        client = builder
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
                .addInterceptor(new AuthenticationCacheInterceptor(authCache))
                .build();
    }

    /**
     * Pending retries see the new value when their one-second delay ends. Calls in flight are not
     * cancelled.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    //============================ POST 讀值程序 ============================================
    public void requestCommand(final String Url, final String json, final int retryConnect) {

        ShowMessenge.DbgLogVerbose(getClass().getSimpleName(), "requestCommand: " + json);

        // The JSON string is sent unchanged with a JSON content type.
        RequestBody formBody = FormBody.create(MediaType.parse("application/json;charset=utf-8"), json);
        final Request request = new Request.Builder()
                .url(Url)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // With retryConnect 2 the request is sent up to 3 times before Fail(json).
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            if (retryConnect > 0) {
                                requestCommand(Url, json, retryConnect - 1);
                            } else {
                                // With no listener set, this throws on the Handler's thread.
                                onWebAPIDigestCallBack.Fail(json);
                            }
                        } else {
                            onWebAPIDigestCallBack.Fail(json);
                        }
                    }
                }, 1000);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                ShowMessenge.DbgLogVerbose(getClass().getSimpleName(), body);
                // Runs on OkHttp's dispatcher thread for any HTTP status.
                onWebAPIDigestCallBack.PostCallBack(body);

            }
        });
    }
}
