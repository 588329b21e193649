/*
 * Application subclass that tracks network state, counts started activities and ends the process
 * after the app has stayed in the background for a minute. onCreate resets the static flags,
 * starts CheckExistService, registers a connectivity receiver and registers activity lifecycle
 * callbacks. On each connectivity broadcast the receiver calls connectEnable to refresh LOCAL,
 * SSID and isNetworkConnect, then tells the registered listener. When the started-activity count
 * falls to zero, a delayed runnable pauses P2P, marks gateway items disconnected and exits, unless
 * an activity starts first and cancels it. doInit sets up Telink logging, the mesh and the light
 * service.
 */
package tw.com.ralmefen.bncblegateway;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;

import com.telink.TelinkApplication;
import com.telink.bluetooth.TelinkLog;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import tw.com.ralmefen.bncblegateway.Bluetooth.Mesh;
import tw.com.ralmefen.bncblegateway.Bluetooth.TelinkLightService;
import tw.com.ralmefen.bncblegateway.P2PConnect.BltcConnectP2P;
import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;
import tw.com.ralmefen.libebeenetgw.ebeeNetGW;

public class eBEEApplication extends TelinkApplication {
    private Mesh mesh;
    /**
     * Timestamp pattern for saveLog entries, for example 14:05:09.123 with milliseconds after the
     * dot.
     */
    SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.S");
    private static eBEEApplication instance=null;
    private StringBuilder logInfo;
    public static boolean LOCAL = false;
    public static final String DID = "DID";
    public static final String POSITION = "POSITION";
    /**
     * 60,000 ms, so the exit runnable fires one minute after the last activity stops.
     */
    private static final int EXIT_TIME = 1000*60;
    public static BroadcastReceiver connectionReceiver;
    public static BltcConnectP2P connectP2P;
    public static boolean isNetworkConnect = false;
    public static boolean PAUSE = false;//  暫停  ebeeNetGW網路
    private boolean p2pPause = false;//暫停 P2P
    public static boolean isBackstage = false;
    public static boolean runDisconnect = false;
    public static String SSID = "";
    /**
     * While true, the connectivity receiver ignores broadcasts completely.
     */
    public static boolean bridging = false;
    private WifiManager wifiManager;
    private WifiInfo wifiInfo;
    private ConnectivityManager CM;
    private NetworkInfo info;
    private static OnNetworkConnectListener onNetworkConnectListener;
    /**
     * Created when the class initializes, so it posts to the looper of the thread that loaded the
     * class.
     */
    private static Handler handler = new Handler();
    /**
     * Number of activities started but not yet stopped; zero means nothing of the app is on
     * screen.
     */
    private int mCount;

    /**
     * Static slot, so a new listener replaces the previous one; null is allowed because the
     * receiver checks for it.
     */
    public static void setOnNetworkConnectListener(OnNetworkConnectListener onNetworkConnectListener) {
        eBEEApplication.onNetworkConnectListener = onNetworkConnectListener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mCount = 0;
        isBackstage = false;
        runDisconnect = false;
        instance = this;
        LOCAL = false;
        PAUSE = false;
        p2pPause = false;
        SSID = "";
        logInfo = new StringBuilder("log:");

        Intent intent = new Intent(this, CheckExistService.class);
        getApplicationContext().startService(intent);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        CM = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        //註冊 網路狀態監聽

        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                // Skipping here means no refresh, no P2P disconnect and no listener call while
                // bridging.
                if(!bridging) {
                    connectEnable();
                    if (isNetworkConnect) {
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "eBEEApplication network connect");
                    } else {
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "eBEEApplication network disconnect");
                        // Losing the network drops every P2P connection, but only if a P2P helper
                        // has been set.
                        if(connectP2P!=null)
                        connectP2P.all_disconnect();
                    }
                    if (onNetworkConnectListener != null) {
                        onNetworkConnectListener.isNetworkConnect(isNetworkConnect);
                    }
                }
            }
        };
        // kept so the receiver can be registered again after it was released
        final BroadcastReceiver receiver = connectionReceiver;

        registerReceiver(connectionReceiver, intentFilter);

        activityLifecycleCallbacks = new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

            @Override
            public void onActivityStarted(Activity activity) {
                ShowMessenge.DbgLogWarm(activity.getClass().getSimpleName(), "onActivityStarted");
                mCount++;
                // Only the step from zero to one matters: resume the paused network, cancel any
                // pending exit and register the receiver again if onActivityDestroyed released it.
                if (mCount == 1){
                    if (PAUSE) ebeeNetGW.ebeeNetResume();
                    ShowMessenge.DbgLogWarm(activity.getClass().getSimpleName(), "mCount: " + mCount);
                    handler.removeCallbacks(all_disconnect_runnable);
                    if(connectionReceiver == null) {
                        ShowMessenge.DbgLog(activity.getClass().getSimpleName(), "registerReceiver connectionReceiver");
                        // The field was nulled on release, so the local copy taken in onCreate
                        // restores the same receiver object.
                        connectionReceiver = receiver;
                        try{
                            registerReceiver(connectionReceiver, intentFilter);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) { }

            @Override
            public void onActivityPaused(Activity activity) { }

            @Override
            public void onActivityStopped(Activity activity) {
                mCount--;
                ShowMessenge.DbgLogWarm(activity.getClass().getSimpleName(), "onActivityStopped");
                // Example: home starts (1), settings starts (2), home stops (1), settings stops
                // (0); only that last stop schedules the exit.
                if (mCount == 0){
                    ShowMessenge.DbgLogWarm(activity.getClass().getSimpleName(), "mCount: " + mCount);
                    isBackstage = true;
                    // A new runnable is built each time and kept in the static field so
                    // onActivityStarted can cancel exactly this one.
                    all_disconnect_runnable = new Runnable() {
                        @Override
                        public void run() {
                            runDisconnect = true;
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "all_disconnect_runnable");
                            if (connectP2P!=null) {
                                connectP2P.all_pause();
                            }
                            PAUSE = true;
                            if(BltcHomeActivity.mGatewayItems != null) {
                                for (int i = 0; i < BltcHomeActivity.mGatewayItems.size(); i++) {
                                    BltcHomeActivity.mGatewayItems.get(i).mP2PRun = false;
                                    BltcHomeActivity.mGatewayItems.get(i).mP2PConnect = false;
                                    // Writes each item back under its mDID so the map holds the
                                    // same cleared flags as the list.
                                    BltcHomeActivity.mGatewayMap.put(BltcHomeActivity.mGatewayItems.get(i).mDID, BltcHomeActivity.mGatewayItems.get(i));
                                }
                            }

                            // Ends the process, so nothing after the pause and flag updates runs.
                            System.exit(0);
                        }
                    };
                    // Runs after EXIT_TIME unless an activity starts before then.
                    handler.postDelayed(all_disconnect_runnable,EXIT_TIME);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ShowMessenge.DbgLog(activity.getClass().getSimpleName(), "eBEEApplication onActivityDestroyed");
                // The receiver is released only when an activity is destroyed with no activity
                // started; a failed unregister is swallowed and the field is still nulled so the
                // next first start registers it again.
                if (mCount == 0){
                    ShowMessenge.DbgLog(activity.getClass().getSimpleName(), "eBEEApplication Destroyed");
                    if (connectionReceiver != null) {
                        ShowMessenge.DbgLog(activity.getClass().getSimpleName(), "unregisterReceiver connectionReceiver");
                        try{
                            unregisterReceiver(connectionReceiver);
                        }catch(Exception e){
                            e.printStackTrace();
                        }connectionReceiver = null;
                    }
                }
            }
        };
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    private static Runnable all_disconnect_runnable;
    private static ActivityLifecycleCallbacks activityLifecycleCallbacks;

    /**
     * Refreshes LOCAL, SSID and isNetworkConnect. When Wi-Fi is off, LOCAL and SSID are cleared.
     */
    private void connectEnable() {

        // Read before the Wi-Fi check; its connected state alone decides isNetworkConnect below.
        info=CM.getActiveNetworkInfo();
        if(wifiManager != null && wifiManager.isWifiEnabled()) {
            LOCAL = false;
            ShowMessenge.DbgLog(getClass().getSimpleName(), "LOCAL: " + LOCAL);
            try {
                wifiInfo = wifiManager.getConnectionInfo();
                // Colons are removed and a leading 6a becomes 68, for example 6a:1b:2c:3d:4e:5f
                // gives 6a1b2c3d4e5f and then 681b2c3d4e5f.
                SSID = wifiInfo.getBSSID().replace(":", "");
                if(SSID.startsWith("6a")){
                    SSID = "68" + SSID.substring(2);
                }
                ShowMessenge.DbgLog(getClass().getSimpleName(), "SSID: " + SSID);
                if(BltcHomeActivity.mGatewayItems != null) {
                    for (int i = 0; i < BltcHomeActivity.mGatewayItems.size(); i++) {
                        // LOCAL is true if the normalized BSSID equals any gateway item's mMac;
                        // the loop checks every item and does not stop early.
                        if(SSID.equals(BltcHomeActivity.mGatewayItems.get(i).mMac)){
                            LOCAL = true;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception while reading Wi-Fi info leaves SSID empty and LOCAL false, the
                // same as Wi-Fi being off.
                SSID = "";
                LOCAL = false;
                e.printStackTrace();
            }
        } else {
            SSID = "";
            LOCAL = false;
        }

        // No active network counts as disconnected.
        if(info!=null){
            isNetworkConnect = info.isConnected();
        }else{
            isNetworkConnect = false;
        }
        ShowMessenge.DbgLog(getClass().getSimpleName(), "isAvailable: " + isNetworkConnect);
    }

    public static Context getAppContext() {
        // Null until onCreate has run.
        return instance;
    }

    public static Resources getAppResources() {
        // Dereferences instance, so calling this before onCreate throws.
        return instance.getResources();
    }

    public static eBEEApplication getApp() {
        return instance;
    }

    @Override
    public void doInit() {

        // The current time in milliseconds makes each init's log name different.
        String name = "telink-" + System.currentTimeMillis() + ".log";
        TelinkLog.LOG2FILE_ENABLE = false;
        TelinkLog.onCreate(name);
        super.doInit();

        // getMesh creates the default mesh if needed and setupMesh stores that same object, which
        // must happen before the light service starts.
        this.setupMesh(this.getMesh());
        this.startLightService(TelinkLightService.class);
    }

    @Override
    public void doDestroy() {
        TelinkLog.onDestroy();
        super.doDestroy();
    }

    public Mesh getMesh() {
        // Built once and reused; later calls return the same object until setupMesh replaces it.
        if (this.mesh == null) {
            mesh = new Mesh();

            try {
                // UTF-8 is a charset every Java platform must support, so the catch is not
                // expected to run.
                mesh.factoryName = "telink_mesh1".getBytes("UTF-8");
                mesh.factoryPassword = "123".getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return this.mesh;
    }

    public void setupMesh(Mesh mesh) {
        this.mesh = mesh;
    }

    public boolean isEmptyMesh() {
        // True when there is no mesh or when its name or password has no bytes.
        return this.mesh == null || this.mesh.name.length == 0 || this.mesh.password.length == 0;
    }

    @Override
    public void saveLog(String log) {
        final String time = format.format(Calendar.getInstance().getTimeInMillis());
        // Each entry goes on a new tab-indented line as time, colon, tab and message, and is also
        // written as a Telink warning.
        logInfo.append("\n\t").append(time).append(":\t").append(log);
        TelinkLog.w("SaveLog: " + log);
    }
}
