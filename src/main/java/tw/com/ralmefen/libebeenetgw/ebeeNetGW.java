/*
 * Java side of the native ebeeNetGW gateway library: every operation is a static native method,
 * and status changes are reported as integer codes through the listener passed to ebeeNetInit. The
 * library is loaded once during class initialisation. The constants name the status codes,
 * protocol types and channel numbers used with these calls.
 */
package tw.com.ralmefen.libebeenetgw;

import android.util.Log;

public class ebeeNetGW {
    private final static String TAG = "[ebeeNetGW]";
    /**
     * Status codes passed as the first argument of oneBEENetStatusChanged; values run from 0 to 18
     * without gaps.
     */
    public static final int eBEENetStatus_LOG = 0;
    public static final int eBEENetStatus_INIT_OK = 1;
    public static final int eBEENetStatus_INIT_ERR = 2;
    public static final int eBEENetStatus_DEINIT_OK = 3;
    public static final int eBEENetStatus_CONNECTED_P2P = 4;
    public static final int eBEENetStatus_CONNECTED_RLY = 5;
    public static final int eBEENetStatus_CONNECT_PAUSE = 6;
    public static final int eBEENetStatus_CONNECT_RESUME = 7;
    public static final int eBEENetStatus_CONNECT_ERR_FULL = 8;
    public static final int eBEENetStatus_CONNECT_ERR_AUTH = 9;
    public static final int eBEENetStatus_CONNECT_ERR_EXIST = 10;
    public static final int eBEENetStatus_CONNECT_ERR_OFFLINE = 11;
    public static final int eBEENetStatus_CONNECT_ERR = 12;
    public static final int eBEENetStatus_DISCONNECTED = 13;
    public static final int eBEENetStatus_PORTOPENED = 14;
    public static final int eBEENetStatus_PORTOPEN_ERR = 15;
    public static final int eBEENetStatus_PORTCLOSED = 16;
    public static final int eBEENetStatus_CONNECTED_RESUME_P2P = 17;
    public static final int eBEENetStatus_CONNECTED_RESUME_RLY = 18;

    public static final int eBEENetProtocol_RAW = 0;
    public static final int eBEENetProtocol_HTTP = 1;
    public static final int eBEENetProtocol_RTSP = 2;

    public static final int eBEENetCH_1 = 1;
    public static final int eBEENetCH_2 = 2;
    public static final int eBEENetCH_3 = 3;

    public static native String ebeeNetVer();
    /**
     * Takes the listener that the native side calls with status changes.
     */
    public static native void ebeeNetInit(ebeeNetGwListener listener);
    public static native void ebeeNetDeinit();
    public static native void ebeeNetConnect(final String did, final String conid, final String psk);
    public static native void ebeeNetConnectLoc(final String did, final String alias, final String psk);
    public static native void ebeeNetDisconnect(final int conn_id);
    public static native void ebeeNetPortOpen(int conn_id, int service_type, int local_port, int remote_port);
    public static native void ebeeNetPortClose(int conn_id, int service_id);
    public static native void ebeeNetPause();
    public static native void ebeeNetResume();

    public static interface ebeeNetGwListener {
        /**
         * Receives one of the eBEENetStatus codes; the remaining arguments identify the peer,
         * connection, service and local port the status concerns.
         */
        public int oneBEENetStatusChanged(int status, String did, int conn_id, int service_type, int service_id, int local_port);
    };

    static {
        // Runs once at class initialisation; if loading fails the error is only logged, so the
        // class still loads and later native calls throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("ebeeNetGW");
            // This native call must follow loadLibrary; an UnsatisfiedLinkError from it is caught
            // the same way.
            Log.i(TAG, "ebeeNetGW Ver:" + ebeeNetVer());
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Load ebeeNetGW library error: " + e.getMessage());
        }
    }
 }
