/*
 * Background service that logs the app's lifecycle through the gateway library's helper. It logs
 * when created. On each start command it scans the running processes for the app's package name
 * and logs when it finds it. When a task is removed, it shuts down the gateway library and then
 * logs. It refuses binding, and returning START_NOT_STICKY means the system does not recreate it
 * after a kill unless start intents are pending.
 */
package tw.com.ralmefen.bncblegateway;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.List;

import tw.com.ralmefen.bncblegateway.model.ShowMessenge;
import tw.com.ralmefen.libebeenetgw.ebeeNetGW;

public class CheckExistService extends Service {

   private final String packageName = "tw.com.bltc.ebeeapp";      //你的应用程序的包名

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Teardown runs before the log call, so the library is deinitialised even if logging
        // fails.
        ebeeNetGW.ebeeNetDeinit();
        ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "app close");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ActivityManager myManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = myManager.getRunningAppProcesses();
        // The loop only logs and neither exits early nor changes the return value, so two matching
        // process names produce two log lines.
        for (int i = 0; i < runningApps.size(); i++) {
            if (packageName.equals(runningApps.get(i).processName)) {
                ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "app exist");
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "app open");
    }

}
