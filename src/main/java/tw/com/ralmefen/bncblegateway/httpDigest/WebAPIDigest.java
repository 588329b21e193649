/*
 * Sends HTTP requests to a device through one OkHttp client that answers HTTP Digest challenges,
 * and reports the results to an OnWebAPIDigestCallBack listener. The constructor builds that
 * client, and every request method uses it. Its authenticator and its interceptor share one map of
 * cached authentication data. Each request method enqueues an asynchronous call. On an IOException
 * it waits one second on the Handler, then calls itself again with retryConnect lowered by one
 * while connected is true; otherwise it reports Fail. Response bodies go to PostCallBack,
 * GetCallBack, GetSnapshot or GetRecPhoto. md5 is a static helper that returns a lowercase hex
 * digest.
 */
package tw.com.ralmefen.bncblegateway.httpDigest;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TimeZone;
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

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.model.PhoneInfo;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class WebAPIDigest {
    private static final String TAG = "TelnetClient";
    /**
     * Digest user name: the part of friendlyName before its first underscore.
     */
    private String userName;

    /**
     * Built once in the constructor and shared by every request method.
     */
    private OkHttpClient client;
    /**
     * The no-argument Handler binds to the Looper of the thread that runs the constructor, so
     * retries and Fail callbacks run on that thread.
     */
    private Handler handler;
    /**
     * Read only when a failed call's one-second delay ends. When it is false, the method reports
     * Fail at once instead of retrying.
     */
    private boolean connected;

    /**
     * Every use in this class is null-checked, so requests still run with no listener set.
     */
    private OnWebAPIDigestCallBack onWebAPIDigestCallBack;

    /**
     * The callbacks read this field when they fire, so a listener set after a request is sent
     * still receives that request's result.
     */
    public void setOnWebAPIDigestCallBack(OnWebAPIDigestCallBack onWebAPIDigestCallBack) {
        this.onWebAPIDigestCallBack = onWebAPIDigestCallBack;

    }

    //============================ 建構式，使用指定的設備名子和密碼 ============================
    public WebAPIDigest(String friendlyName, String password) {

        final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // friendlyName must contain "_". Without one, indexOf returns -1 and substring(0, -1)
        // throws. Example: "Cam_A1B2" gives the user name "Cam".
        userName = friendlyName.substring(0,friendlyName.indexOf("_"));
        // Construct this object on a thread with a Looper, such as the main thread, or the Handler
        // constructor throws.
        handler = new Handler();
        // Starts true, so failed calls are retried until setConnected(false) is called.
        connected = true;

        // create a cache map
        final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();

        // add authentication capability
        final DigestAuthenticator digestAuthenticator = new DigestAuthenticator(new Credentials(userName, password));

        // Registered under "digest" so the dispatcher answers Digest challenges with these
        // credentials. Read and write timeouts are 10 seconds; the connect timeout keeps OkHttp's
        // default.
        final DispatchingAuthenticator authenticator = new DispatchingAuthenticator.Builder()
                .with("digest", digestAuthenticator)
                .build();

        // create a client instance and add an interceptor that intercepts every response so we can cache the authentication data.
        client = builder
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
                .addInterceptor(new AuthenticationCacheInterceptor(authCache))
                .build();
    }

    /**
     * Setting false does not cancel calls already in flight. It only makes the next retry check
     * report Fail instead of sending again.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    //============================ POST 讀值程序 ============================================
    public void requestCommand(final String Url, final String json, final int retryConnect) {

        ShowMessenge.DbgLogVerbose(getClass().getSimpleName(), "requestCommand: " + json);

        // FormBody.create is the inherited RequestBody.create, so the JSON string is sent as-is
        // with a JSON content type and no form encoding.
        RequestBody formBody = FormBody.create(MediaType.parse("application/json;charset=utf-8"), json);
        final Request request = new Request.Builder()
                .url(Url)
                .post(formBody)
                .build();

        // OkHttp runs onFailure and onResponse on its own dispatcher thread, not on the Handler's
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ShowMessenge.DbgLogVerbose(getClass().getSimpleName(), "连接失败");

                // retryConnect counts the retries left. With 3 the request is sent up to 4 times,
                // with a one-second wait before each retry, and Fail(json) follows the last
                // failure.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Once disconnected, no retry is sent and the failure is reported after
                        // the single one-second wait.
                        if (connected) {
                            if (retryConnect > 0) {
                                requestCommand(Url, json, retryConnect - 1);
                            } else {
                                if (onWebAPIDigestCallBack != null) {
                                    onWebAPIDigestCallBack.Fail(json);
                                }
                            }
                        } else {
                            if (onWebAPIDigestCallBack != null) {
                                onWebAPIDigestCallBack.Fail(json);
                            }
                        }
                    }
                }, 1000);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP status, including a 401 left after the digest exchange, arrives here
                // rather than in onFailure. string() reads the whole body and closes it.
                String body = response.body().string();
                ShowMessenge.DbgLogVerbose(getClass().getSimpleName(), body);
                if (onWebAPIDigestCallBack != null) {
                    // Runs on OkHttp's background thread, so the listener must switch threads
                    // itself before touching UI.
                    onWebAPIDigestCallBack.PostCallBack(body);
                }
            }
        });
    }

    /**
     * GET with no body. On final failure Fail receives the URL instead of a JSON payload.
     */
    public void requestGetCommand(final String Url, final int retryConnect) {

        final Request request = new Request.Builder()
                .url(Url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            if (retryConnect > 0) {
                                requestGetCommand(Url, retryConnect - 1);
                            } else {
                                if (onWebAPIDigestCallBack != null) {
                                    onWebAPIDigestCallBack.Fail(Url);
                                }
                            }
                        } else {
                            if (onWebAPIDigestCallBack != null) {
                                onWebAPIDigestCallBack.Fail(Url);
                            }
                        }
                    }
                }, 1000);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                ShowMessenge.DbgLogVerbose(getClass().getSimpleName(), body);

                if (onWebAPIDigestCallBack != null) {
                    // Delivered on OkHttp's background thread.
                    onWebAPIDigestCallBack.GetCallBack(body);
                }
            }
        });
    }

    /**
     * Builds the JSON payload from phoneInfo on every attempt, so a retry sends a fresh unixtime.
     */
    public void requestInfoSetandGet(final String Url, final PhoneInfo phoneInfo , final String DeviceName, final int retryConnect) {

        JSONObject jsonObject = new JSONObject();
        // phoneInfo must not be null, or this throws before any request is built.
        ShowMessenge.DbgLog(getClass().getSimpleName(), "phoneInfo: " + phoneInfo.toString());
        try {
            jsonObject.put("d_name", DeviceName);
            jsonObject.put("m_uuid", phoneInfo.mUUID);
            jsonObject.put("m_name", phoneInfo.mName);
            jsonObject.put("push_enable", phoneInfo.mPushEnable);
            jsonObject.put("push_platform", phoneInfo.mPushPlatform);
            jsonObject.put("push_token", phoneInfo.mToken);
            // Current time in whole seconds since the epoch.
            jsonObject.put("unixtime", System.currentTimeMillis() / 1000);
            // getRawOffset excludes daylight saving time.
            int tz = TimeZone.getDefault().getRawOffset();
            // Conversion truncates toward zero: UTC+8 (28,800,000 ms) gives 8, while UTC+5:30
            // (19,800,000 ms) gives 5.
            int offset = (int) TimeUnit.HOURS.convert(tz, TimeUnit.MILLISECONDS); //-3 或 +3
            // The sign is written inverted: an offset of 8 becomes "GMT-8", -3 becomes "GMT+3",
            // and 0 becomes "GMT0".
            String timeZone = offset > 0 ? ("GMT-" + String.valueOf(offset)) : (offset < 0 ? ("GMT+" + String.valueOf(-offset)) : ("GMT" + String.valueOf(offset)));
            jsonObject.put("timezone", timeZone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Compact JSON text of the object.
        final String json = String.valueOf(jsonObject);

        ShowMessenge.DbgLogVerbose(getClass().getSimpleName(), "requestCommand: " + json);

        RequestBody formBody = FormBody.create(MediaType.parse("application/json;charset=utf-8"), json);
        final Request request = new Request.Builder()
                .url(Url)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            if (retryConnect > 0) {
                                // The retry passes phoneInfo and DeviceName again, so the payload
                                // is rebuilt rather than the old json being reused.
                                requestInfoSetandGet(Url, phoneInfo, DeviceName, retryConnect - 1);
                            } else {
                                if (onWebAPIDigestCallBack != null) {
                                    onWebAPIDigestCallBack.Fail(json);
                                }
                            }
                        } else {
                            if (onWebAPIDigestCallBack != null) {
                                onWebAPIDigestCallBack.Fail(json);
                            }
                        }
                    }
                }, 1000);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                ShowMessenge.DbgLogVerbose(getClass().getSimpleName(), body);
                if (onWebAPIDigestCallBack != null) {
                    // This POST's reply goes to GetCallBack, not PostCallBack, so listeners handle
                    // it on the GET path.
                    onWebAPIDigestCallBack.GetCallBack(body);
                }
            }
        });
    }

    /**
     * GET whose response body is decoded as an image.
     */
    public void requestGetSnapshotCommand(final String Url, final int retryConnect) {

        final Request request = new Request.Builder()
                .url(Url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            if (retryConnect > 0) {
                                requestGetSnapshotCommand(Url, retryConnect - 1);
                            } else {
                                if (onWebAPIDigestCallBack != null) {
                                    onWebAPIDigestCallBack.Fail(Url);
                                }
                            }
                        } else {
                            if (onWebAPIDigestCallBack != null) {
                                onWebAPIDigestCallBack.Fail(Url);
                            }
                        }
                    }
                }, 1000);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // bytes() loads the whole body into memory before decoding.
                final byte[] body = response.body().bytes();

                // decodeByteArray returns null when the bytes are not a decodable image, such as
                // an error page, so the listener can receive a null Bitmap.
                final Bitmap bmp = BitmapFactory.decodeByteArray(body, 0, body.length);
                if (onWebAPIDigestCallBack != null) {
                    onWebAPIDigestCallBack.GetSnapshot(bmp);
                }
            }
        });
    }

    /**
     * fileName is not sent. It is only passed through to GetRecPhoto so the listener knows which
     * image arrived.
     */
    public void requestGetRecPhotoCommand(final String Url, final String fileName, final int retryConnect) {

        final Request request = new Request.Builder()
                .url(Url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            if (retryConnect > 0) {
                                requestGetRecPhotoCommand(Url, fileName, retryConnect - 1);
                            } else {
                                if (onWebAPIDigestCallBack != null) {
                                    onWebAPIDigestCallBack.Fail(Url);
                                }
                            }
                        } else {
                            if (onWebAPIDigestCallBack != null) {
                                onWebAPIDigestCallBack.Fail(Url);
                            }
                        }
                    }
                }, 1000);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final byte[] body = response.body().bytes();

                final Bitmap bmp = BitmapFactory.decodeByteArray(body, 0, body.length);
                if (onWebAPIDigestCallBack != null) {
                    // Delivered on OkHttp's background thread, possibly with a null Bitmap.
                    onWebAPIDigestCallBack.GetRecPhoto(fileName, bmp);
                }
            }
        });
    }

    /**
     * newPassword is not sent by this method; only json is. It is handed back with the response
     * body. The client keeps authenticating with the password given to the constructor.
     */
    public void requestChangePasswordCommand(final String Url, final String json, final String newPassword, final int retryConnect) {

        RequestBody formBody = FormBody.create(MediaType.parse("application/json;charset=utf-8"), json);
        final Request request = new Request.Builder()
                .url(Url)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {


                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            if (retryConnect > 0) {
                                requestChangePasswordCommand(Url, json, newPassword, retryConnect - 1);
                            } else {
                                if (onWebAPIDigestCallBack != null) {
                                    onWebAPIDigestCallBack.Fail(json);
                                }
                            }
                        } else {
                            if (onWebAPIDigestCallBack != null) {
                                onWebAPIDigestCallBack.Fail(json);
                            }
                        }
                    }
                }, 1000);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                ShowMessenge.DbgLogVerbose(getClass().getSimpleName(), body);
                if (onWebAPIDigestCallBack != null) {
                    // Passing newPassword back lets the listener pair the reply with the password
                    // it asked for.
                    onWebAPIDigestCallBack.PostCallBack(body, newPassword);
                }
            }
        });
    }

    /**
     * Returns 32 lowercase hex characters for the 16-byte digest of s encoded as UTF-8. A null s
     * throws NullPointerException.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder(2 * messageDigest.length);
            for (byte aMessageDigest : messageDigest) {
                // Masking turns a signed byte such as -6 (0xFA) into 250, so toHexString yields
                // "fa" and not "fffffffa".
                int h = aMessageDigest & 0xFF;
                // Pads values below 16, so 5 becomes "05" and every byte takes exactly two
                // characters.
                if (h < 0x10)
                    hexString.append("0");

                hexString.append(Integer.toHexString(h));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // The checked exceptions are rethrown unchecked. Java platforms are required to
            // support both MD5 and UTF-8.
            throw new RuntimeException("NoSuchAlgorithmException: ", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException: ", e);
        }
    }
}
