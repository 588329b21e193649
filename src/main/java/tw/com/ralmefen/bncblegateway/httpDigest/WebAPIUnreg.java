/*
 * Unregisters the phone from a gateway as soon as the object is constructed. The constructor
 * derives digest credentials from the GatewayItem and builds a JSON payload from stored phone
 * info. It then posts to unreg.cgi with 8 retries. If the response body parses as JSON with a
 * string "result", unregCallBack receives the same gatewayItem. Failures are never reported.
 * Because the request is enqueued inside the constructor, setUnregCallBack takes effect only if it
 * runs before the response arrives.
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

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.UI.BltcWelcomeActivity;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.PhoneInfo;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class WebAPIUnreg {
    private static final String TAG = "TelnetClient";

    private OkHttpClient client;
    private Handler handler = new Handler();
    private boolean connected = true;

    /**
     * Null until set; checked before each use.
     */
    private unregCallBack unregCallBack = null;

    /**
     * Receives the gateway whose unregister request got a JSON reply containing "result".
     */
    public interface unregCallBack {
        void callBack(GatewayItem gatewayItem);
    }

    public void setUnregCallBack(unregCallBack uc) {
        this.unregCallBack = uc;
    }

    //============================ 建構式，使用指定的設備名子和密碼 ============================
    public WebAPIUnreg(GatewayItem gatewayItem) {
        // Text before the first underscore, or the whole name if there is none. Example: "Cam_X"
        // gives "Cam".
        String devicePrefix = gatewayItem.mFriendlyName.split("_")[0];
        // mMac must have at least 12 characters. Characters 6 to 11 are taken, so "001122334455"
        // gives "Cam_334455".
        String userName = devicePrefix + "_" + gatewayItem.mMac.substring(6, 12);
        // The password is the MD5 hex of prefix, DID and MAC joined by colons.
        String password = WebAPIDigest.md5(devicePrefix + ":" + gatewayItem.mDID + ":" + gatewayItem.mMac);

        final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // create a cache map
        final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();

        // add authentication capability
        final DigestAuthenticator digestAuthenticator = new DigestAuthenticator(new Credentials(userName, password));

        final DispatchingAuthenticator authenticator = new DispatchingAuthenticator.Builder()
                .with("digest", digestAuthenticator)
                .build();

        // create a client instance and add an interceptor that intercepts every response so we can cache the authentication data.
        client = builder
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
                .addInterceptor(new AuthenticationCacheInterceptor(authCache))
                .build();

        // Host and port are joined with nothing between them, so any ':' separator must already be
        // in one of the two values.
        String api = "http://" + gatewayItem.mP2PServer + gatewayItem.mLocalPort + "/sp-cgi-bin/unreg.cgi";

        PhoneInfo phoneInfo = new PhoneInfo();

        JSONObject jsonObject = new JSONObject();

        // Each pass overwrites phoneInfo, so only the last stored entry is used. An empty list
        // leaves the blank PhoneInfo created above.
        for (int i = 0; i < BltcWelcomeActivity.dbPhoneInfos.size(); i++) {
            DBItem dbItem = BltcWelcomeActivity.dbPhoneInfos.get(i);
            phoneInfo = dbItem.getPhoneInfoJsonParse(dbItem);

        }

        // Only the UUID and the push token are sent.
        try {
            jsonObject.put("m_uuid", phoneInfo.mUUID);
            jsonObject.put("push_token", phoneInfo.mToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String json = String.valueOf(jsonObject);

        // Eight retries allow up to nine attempts, one second apart after each failure.
        requestCommand(gatewayItem, api, json, 8);
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    //============================ POST 讀值程序 ============================================
    public void requestCommand(final GatewayItem gatewayItem, final String Url, final String json, final int retryConnect) {

        ShowMessenge.DbgLogVerbose(getClass().getSimpleName(), "requestCommand: " + json);

        RequestBody formBody = FormBody.create(MediaType.parse("application/json;charset=utf-8"), json);
        final Request request = new Request.Builder()
                .url(Url)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // There is no failure callback: when retries run out or connected is false, the
                // unregister attempt ends silently.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            if (retryConnect > 0) {
                                requestCommand(gatewayItem, Url, json, retryConnect - 1);
                            }
                        }
                    }
                }, 1000);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                ShowMessenge.DbgLogVerbose(getClass().getSimpleName(), body);
                JSONObject jsonObject = null;
                String result = "";

                try {
                    jsonObject = new JSONObject(body);
                    // The value of result is not examined. The callback runs whenever the key
                    // exists, while a non-JSON body or a missing key skips it.
                    result = jsonObject.getString("result");

                    if (unregCallBack != null) {
                        unregCallBack.callBack(gatewayItem);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
