/*
 * Reports whether Google Play services can be used on this device, and logs the reason when they
 * cannot.
 */
package tw.com.ralmefen.bncblegateway.model;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import tw.com.ralmefen.bncblegateway.eBEEApplication;

public class CheckGooglePlayService {
    public static boolean checkGooglePlayServicesAvailable() {
        // The application context comes from the app's static accessor, so this method needs no
        // caller context but needs the application to have started.
        final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(eBEEApplication.getAppContext().getApplicationContext());
        if (status == ConnectionResult.SUCCESS) {
            return true;
        } else {
            // getErrorString gives a readable name for the status code in the log.
            ShowMessenge.DbgLog("CheckGooglePlayService","Google Play Services not available: "+ GooglePlayServicesUtil.getErrorString(status));
        }
            return false;
    }


}
