package tw.com.ralmefen.bncblegateway.Firebase;

import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.ArrayList;
import java.util.UUID;

import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.UI.BltcWelcomeActivity;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Keeps the stored phone info records in step with the current Firebase instance ID token.
 */
public class BltcFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private DBItem dbItem;
    private EBEEDB eBEEDB;

    public BltcFirebaseInstanceIDService(){

    }

    @Override
    public void onCreate() {
        super.onCreate();
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        ShowMessenge.DbgLog(getClass().getSimpleName(),"Refreshed token: " + refreshedToken);
    }

    /**
     * Called if InstanceID token is updated. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     * Stores the token in the phone info records of the local database.
     */
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        ShowMessenge.DbgLog(getClass().getSimpleName(),"Refreshed token: " + refreshedToken);

        // The item is created here so the insert branch below has one to fill when no record is
        // stored yet.
        dbItem = new DBItem();
        eBEEDB = new EBEEDB(this);
        ArrayList<DBItem> dbItems = eBEEDB.getPhoneInfo();

        // Every stored record is checked, and only records whose token differs are rewritten, so
        // an unchanged token causes no database write.
        if(dbItems.size() > 0) {
            for(int index = 0; index<dbItems.size(); index++){
                dbItem  = dbItems.get(index);
                BltcWelcomeActivity.mPhoneInfo = dbItem.getPhoneInfoJsonParse(dbItem);
                if(!refreshedToken.equals(BltcWelcomeActivity.mPhoneInfo.mToken)) {
                    BltcWelcomeActivity.mPhoneInfo.mToken = refreshedToken;
                    dbItem = dbItem.putPhoneInfoToJSON(BltcWelcomeActivity.mPhoneInfo);
                    boolean ret = eBEEDB.update(dbItem);
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "update: " + ret);
                }
            }
        }
        else{
            // With no stored record, a new one is built from the device name and a fresh
            // 32-character hex id, which is a UUID with its four dashes removed.
            BltcWelcomeActivity.mPhoneInfo.mName = Build.DEVICE;

            String uniqueID = UUID.randomUUID().toString().replace("-", "");
            ShowMessenge.DbgLog(getClass().getSimpleName(), "uniqueID: " + uniqueID);
            BltcWelcomeActivity.mPhoneInfo.mUUID = uniqueID;
            BltcWelcomeActivity.mPhoneInfo.mToken = refreshedToken;
            dbItem = dbItem.putPhoneInfoToJSON(BltcWelcomeActivity.mPhoneInfo);
            eBEEDB.insert(dbItem);
        }
        BltcWelcomeActivity.dbPhoneInfos = eBEEDB.getPhoneInfo();
        ShowMessenge.DbgLog(getClass().getSimpleName(),"phoneInfo: " + BltcWelcomeActivity.mPhoneInfo.toString());
        // Runs after the database write in either branch.
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Currently does nothing; the token is not sent to any server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }
}
