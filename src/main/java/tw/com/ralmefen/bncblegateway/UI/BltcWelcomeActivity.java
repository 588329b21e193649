/*
 * Shows the app version at launch, records this device's identity in the local database, then
 * opens the home screen. Stored phone-info rows are loaded into static fields. Each row whose
 * token differs gets the new token; on first run, one row is created with the device name, a
 * dash-free UUID and the token. The token comes from a Firebase instance-ID request, and "none" is
 * written first when the Play services check fails. After the permission check, start() schedules
 * a delayed jump to the home activity, and the static startAction flag keeps it from being
 * scheduled twice.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.CheckGooglePlayService;
import tw.com.ralmefen.bncblegateway.model.PhoneInfo;
import tw.com.ralmefen.bncblegateway.model.RequestPermissions;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcWelcomeActivity extends Activity {

    private Activity                    _Activity;
    private Context                     _Context;
    private Handler                     mHandler;
    private EBEEDB                      eBEEDB;
    private DBItem                      dbItem;
    /**
     * Public and static so other screens can read it; after a pass over several rows it holds the
     * last one parsed.
     */
    public static PhoneInfo             mPhoneInfo;
    /**
     * Loaded in onCreate; on first run the new row is appended after the insert, so the list
     * matches the database.
     */
    public static ArrayList<DBItem>     dbPhoneInfos;
    private TextView                    textView;
    private  String                     token;

    private boolean                     checkRequestPermission;
    /**
     * Static, so it outlives an instance; set when the jump is scheduled and cleared in onDestroy,
     * so both permission paths cannot start two jumps.
     */
    private static boolean              startAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_welcome);
        // The listener is bound to this activity and runs on the main thread after onCreate
        // returns, by which time eBEEDB, dbItem, mPhoneInfo and dbPhoneInfos below are set.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        token = instanceIdResult.getToken();
                        int timeMs = TimeZone.getDefault().getRawOffset();
                        long timeHours = TimeUnit.HOURS.convert(timeMs, TimeUnit.MILLISECONDS);

                        if (dbPhoneInfos.size() > 0) {

                            for (int i = 0; i < dbPhoneInfos.size(); i++) {
                                dbItem = dbPhoneInfos.get(i);
                                mPhoneInfo = dbItem.getPhoneInfoJsonParse(dbItem);

                                // A row is written only when its stored token differs, so an
                                // unchanged token causes no database update.
                                if (!token.equals(mPhoneInfo.mToken)) {
                                    mPhoneInfo.mToken = token;

                                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "token: " + token);

                                    dbItem = dbItem.putPhoneInfoToJSON(mPhoneInfo);
                                    eBEEDB.update(dbItem);
                                }
                            }
                        } else {    // first run, no data yet

                            // First run: the empty PhoneInfo made in onCreate is filled and stored
                            // as the only row.
                            mPhoneInfo.mName = Build.DEVICE;
                            // get a new uuid
                            String uuid = UUID.randomUUID().toString();
                            // Removing the four dashes turns the 36-character UUID into 32 hex
                            // characters.
                            uuid = uuid.replace("-", "");
                            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "uniqueID: "+uuid);

                            mPhoneInfo.mUUID = uuid;
                            mPhoneInfo.mToken = token;

                            dbItem = dbItem.putPhoneInfoToJSON(mPhoneInfo);
                            eBEEDB.insert(dbItem);
                            // Keeps the list in step, so a later pass, such as the Firebase
                            // callback, sees one row and takes the update branch.
                            dbPhoneInfos.add(dbItem);
                        }
                    }
                });

        startAction = false;
        eBEEDB = new EBEEDB(this);
        dbItem = new DBItem();
        mPhoneInfo = new PhoneInfo();
        dbPhoneInfos = eBEEDB.getPhoneInfo();

        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "dpPhoneInfo: "+dbPhoneInfos.toString());
        boolean isCheckService = CheckGooglePlayService.checkGooglePlayServicesAvailable();
        // Without Play services the same update-or-create pass runs at once with the placeholder
        // "none"; if the Firebase request still succeeds, its callback replaces that token.
        if (isCheckService != true) {

            int timeMs = TimeZone.getDefault().getRawOffset();
            long timeHours = TimeUnit.HOURS.convert(timeMs, TimeUnit.MILLISECONDS);
            String token = "none";

            if (dbPhoneInfos.size() > 0) {

                for (int i = 0; i < dbPhoneInfos.size(); i++) {
                    dbItem = dbPhoneInfos.get(i);
                    mPhoneInfo = dbItem.getPhoneInfoJsonParse(dbItem);

                    if (!token.equals(mPhoneInfo.mToken)) {
                        mPhoneInfo.mToken = token;

                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "token: " + token);

                        dbItem = dbItem.putPhoneInfoToJSON(mPhoneInfo);
                        eBEEDB.update(dbItem);
                    }
                }
            } else {    // first run, no data yet

                mPhoneInfo.mName = Build.DEVICE;
                // get a new uuid
                String uuid = UUID.randomUUID().toString();
                uuid = uuid.replace("-", "");
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "uniqueID: "+uuid);

                mPhoneInfo.mUUID = uuid;
                mPhoneInfo.mToken = token;

                dbItem = dbItem.putPhoneInfoToJSON(mPhoneInfo);
                eBEEDB.insert(dbItem);
                dbPhoneInfos.add(dbItem);
            }
        }

        // ---------------------------------------------
        textView = (TextView)findViewById(R.id.version);

        PackageManager manager = this.getPackageManager();
        String version = "";
        // If the package is not found, version stays empty and the label is blank.
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        textView.setText(version);
        // ---------------------------------------------

        _Activity = this;
        _Context = this;

        mHandler = new Handler();
        // The callback schedules the jump when it reports false; otherwise the jump waits for
        // onRequestPermissionsResult.
        checkRequestPermission = new RequestPermissions(_Activity, _Context, new RequestPermissions.RequestPermissionsListener() {
            @Override
            public void callback(boolean isCheck) {
                if (isCheck == false) {
                    if (startAction == false)
                        start();
                }
            }
        }).isCheck();
    }

    @Override
    protected  void onPause(){
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any permission result, granted or denied, leads to the home screen unless a jump is
        // already scheduled.
        if (startAction == false) {
            start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending jump so a screen closed early does not open the home screen later, and
        // resets the flag for the next instance.
        mHandler.removeCallbacksAndMessages(null);
        startAction = false;
        super.onDestroy();
    }

    private void start() {
        startAction = true;
        // The welcome screen stays up for 1100 ms before the home screen opens.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                StartMainActivity();
            }
        }, 1100);
    }

    private void StartMainActivity() {
        Intent intent = new Intent(this, BltcHomeActivity.class);
        startActivity(intent);
        // Finishing here means Back from the home screen does not return to this screen.
        finish();
    }
}
