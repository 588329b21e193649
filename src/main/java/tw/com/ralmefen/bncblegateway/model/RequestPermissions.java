/*
 * Checks, at construction, which permissions in a fixed set (network, Wi-Fi, external storage,
 * audio, camera, location and wake lock) are not yet granted, and asks the activity for all
 * missing ones in one request with request code 1. It then tells the listener whether a request
 * was made. The answer is cached in check and read through isCheck. The listener fires inside the
 * constructor, so it has to be passed in rather than set afterwards. The user's grant or denial
 * comes back through the activity's permission-result callback, not through this class.
 */
package tw.com.ralmefen.bncblegateway.model;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class RequestPermissions {
    private RequestPermissionsListener requestPermissionsListener;
    private Activity mActivity;
    private Context mContext;
    /**
     * Rebuilt on every check, so it only ever holds the permissions missing at the moment of the
     * last check.
     */
    private ArrayList<String> permissions;
    /**
     * True when a permission request was sent during construction, false when everything was
     * already granted.
     */
    private boolean check;

    public RequestPermissions(Activity activity, Context context, RequestPermissionsListener Listener) {
        this.mActivity = activity;
        this.mContext = context;
        this.requestPermissionsListener = Listener;
        // Runs the whole check and request before the constructor returns, so the listener is
        // called before the caller has the object.
        this.check = checkRequestPermission();
    }

    /**
     * 動態詢問權限
     *
     * @return 是否有需要詢問的權限
     */
    private boolean checkRequestPermission() {
        boolean request_state = false;

        // A new list each call, so names collected by an earlier check never carry over into this
        // request.
        permissions = new ArrayList<String>();

        //request Network permission
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.INTERNET);
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CHANGE_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CHANGE_NETWORK_STATE);
        }

        //request File permission
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        //request AV permission
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }

        //request location permission
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        //request power permission
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WAKE_LOCK);
        }


        // Zero means every listed permission is already granted, and no dialog is shown.
        int permissions_quantity = permissions.size();

        if (permissions_quantity > 0) {
            // requestPermissions takes a String array, so the list is copied into an array of
            // exactly the right size.
            String[] request_permisions = new String[permissions_quantity];
            permissions.toArray(request_permisions);

            // This call is asynchronous and returns at once, so true below means a request was
            // shown, not that anything was granted.
            ActivityCompat.requestPermissions(mActivity, request_permisions, 1);

            // The listener is optional; with null, only the return value and isCheck report the
            // outcome.
            if (requestPermissionsListener!=null)
            requestPermissionsListener.callback(true);

            return true;
        }
        // request_state is never changed from false, so this branch always reports that no request
        // was made.
        if (requestPermissionsListener!=null)
            requestPermissionsListener.callback(request_state);

        return false;
    }

    public boolean isCheck() {
        return check;
    }


    public interface RequestPermissionsListener {
        void callback(boolean isRequest);
    }
}
