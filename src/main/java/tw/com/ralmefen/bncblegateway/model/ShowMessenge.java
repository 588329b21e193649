/*
 * Shows short or long toasts; the debug toast and log helpers are empty.
 */
package tw.com.ralmefen.bncblegateway.model;

import android.content.Context;
import android.widget.Toast;

public class ShowMessenge {

    /**
     * 顯示 Toast 訊息
     */
    public static void showToastMessengeSHORT(Context context, String msg) {

        // Toast.show needs a thread with a Looper, which in practice means the UI thread.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToastMessengeLONG(Context context, String msg) {

        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    // debug output is disabled: the following methods do nothing
    public static void showDbgToastMessengeSHORT(Context context, String msg) {
    }

    /**
     * Callers still build their message strings before calling, even though nothing is written.
     */
    public static void DbgLog(String TAG, String msg) {
    }

    public static void DbgLogError(String TAG, String msg) {
    }

    public static void DbgLogInfo(String TAG, String msg) {
    }

    public static void DbgLogAssert(String TAG, String msg) {
    }

    public static void DbgLogVerbose(String TAG, String msg) {
    }

    public static void DbgLogWarm(String TAG, String msg) {
    }

}
