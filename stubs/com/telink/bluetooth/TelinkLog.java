// Stand-in for the Telink Bluetooth mesh SDK's TelinkLog. Lines go to the Android log; no log file is
// kept (the app turns LOG2FILE_ENABLE off).
package com.telink.bluetooth;

import android.util.Log;

public final class TelinkLog {

    public static boolean LOG2FILE_ENABLE = false;

    public static void onCreate(String fileName) {
    }

    public static void onDestroy() {
    }

    public static void w(String msg) {
        Log.w("TelinkLog", msg);
    }
}
