// Stand-in for Play services' GooglePlayServicesUtil: the availability status comes from the system property
// gms.status (default 0, SUCCESS; 1 is SERVICE_MISSING, which sends the app down its no-Play-services paths).
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return Integer.parseInt(System.getProperty("gms.status", "0"));
    }

    public static String getErrorString(int status) {
        switch (status) {
            case ConnectionResult.SUCCESS:
                return "SUCCESS";
            case 1:
                return "SERVICE_MISSING";
            case 2:
                return "SERVICE_VERSION_UPDATE_REQUIRED";
            case 3:
                return "SERVICE_DISABLED";
            default:
                return "UNKNOWN_ERROR_CODE(" + status + ")";
        }
    }
}
