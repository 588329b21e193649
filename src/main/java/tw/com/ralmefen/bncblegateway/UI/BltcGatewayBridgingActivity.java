/*
 * Runs a chain of asynchronous steps on the main thread, where each step starts the next one only
 * from its own callback: a Handler poll, a UPnP finish or a digest answer. The fields tries and
 * next carry the retry countdown and the follow-on step between a step and its callback. The
 * address field carries the device's host from search, or from the intent, into every HTTP
 * request. Digest results are posted to the handler, so parsing and view updates run on the thread
 * that made it in onCreate. Any failure goes to showError, which stops pending retries and ends
 * the screen through a dialog.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.ebeenetserver.UPnPDevice;
import tw.com.ralmefen.bncblegateway.ebeenetserver.UPnPDiscovery;
import tw.com.ralmefen.bncblegateway.httpDigest.OnWebAPIDigestCallBack;
import tw.com.ralmefen.bncblegateway.httpDigest.WebAPIDigest;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Brings a new device onto the home network and adds it as a gateway.
 * KIND "WIFI": joins the device's access point (DEVICE), finds the device there, sends it the home
 * Wi-Fi (WIFI_SSID, PASSWORD) with network.cgi setInfo, rejoins the home Wi-Fi and finds the device
 * again on the LAN. KIND "UPNP": the device is already on the LAN at ADDRESS.
 * Then its /admin/info.json is read, the gateway is stored and listed, and "DID" is returned.
 */
public class BltcGatewayBridgingActivity extends Activity {

    public static class WIFI {
        String essid, bssid, flags;
    }

    /**
     * Seconds to wait for a Wi-Fi connection, and extra UPnP rounds when the device is not found.
     */
    private static final int WIFI_WAIT = 30;
    private static final int SEARCH_RETRY = 3;

    private TextView messageTxv;
    private BltcDialogMessage dialogMessage;
    private Handler handler;
    private WifiManager wifiManager;
    private WebAPIDigest digest;
    private EBEEDB eBEEDB;
    private DBItem dbItem;
    private GatewayItem gatewayItem;

    /**
     * device is both the access point to join and the UPnP friendly name to match; address is set
     * by search, or from ADDRESS for KIND UPNP.
     */
    private String device, address, wifiSsid, password;
    /**
     * Shared by joinWifi and search, which never overlap because search is only started from a
     * joinWifi success callback.
     */
    private int tries;
    /**
     * The step search runs once the device is found: sendWifi on the device's network, readInfo
     * after rejoining the home Wi-Fi.
     */
    private Runnable next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_gateway_bridging);

        messageTxv = findViewById(R.id.bridging_txv);
        dialogMessage = new BltcDialogMessage(this);
        // Created in onCreate on the main thread, so everything posted to it, digest results
        // included, runs on the main thread.
        handler = new Handler();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        eBEEDB = new EBEEDB(this);
        dbItem = new DBItem();
        gatewayItem = new GatewayItem();

        Intent intent = getIntent();
        device = intent.getStringExtra("DEVICE");
        // a new device still has the factory password
        digest = new WebAPIDigest(device, getString(R.string.gateway_password));
        // Each result is posted to the handler so the steps that follow can touch views.
        digest.setOnWebAPIDigestCallBack(new OnWebAPIDigestCallBack() {
            @Override
            public void PostCallBack(String result) {
                // requestCommand is only called from sendWifi, so a POST answer is the setInfo
                // reply.
                handler.post(() -> wifiSent(result));
            }

            @Override
            public void PostCallBack(String url, String result) {}

            @Override
            public void GetCallBack(String json) {
                // The only GET is readInfo's info.json request.
                handler.post(() -> parseInfo(json));
            }

            @Override
            public void Fail(String s) {
                // A failed request in either phase ends the bridging.
                handler.post(() -> showError(getString(R.string.ebee_alert_web_api_command_failed)));
            }

            @Override
            public void GetSnapshot(Bitmap bitmap) {}

            @Override
            public void GetRecPhoto(String url, Bitmap bitmap) {}
        });

        if ("WIFI".equals(intent.getStringExtra("KIND"))) {
            wifiSsid = intent.getStringExtra("WIFI_SSID");
            password = intent.getStringExtra("PASSWORD");
            // the app ignores connectivity changes while it switches networks
            eBEEApplication.bridging = true;
            // Joins the device's open access point (null password), finds the device there, then
            // sends it the home Wi-Fi.
            joinWifi(device, null, () -> search(this::sendWifi));
        } else {
            address = intent.getStringExtra("ADDRESS");
            // No network switch is needed, so the info is read at once.
            readInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending Wi-Fi polls and search rounds so none runs after the screen is gone;
        // detaching the listener keeps late digest results from being posted.
        handler.removeCallbacksAndMessages(null);
        digest.setOnWebAPIDigestCallBack(null);
        eBEEApplication.bridging = false;
    }

    private void showMessage(String message) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), message);
        messageTxv.setText(message);
    }

    /**
     * Joins the network (open when pwd is null) and runs onJoined once the connection reports that
     * SSID, checking once a second.
     */
    private void joinWifi(String ssid, String pwd, Runnable onJoined) {
        showMessage(getString(R.string.gateway_bridging_connecting, ssid));
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes the SSID in double quotes, and getSSID reports a UTF-8 SSID
        // quoted the same way, so the check below compares like with like.
        config.SSID = "\"" + ssid + "\"";
        if (pwd == null) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + pwd + "\"";
        }
        int id = wifiManager.addNetwork(config);
        // true makes the phone try this network now, disabling the others, so it does not fall
        // back to a saved one while waiting.
        wifiManager.enableNetwork(id, true);
        wifiManager.reconnect();

        // With WIFI_WAIT 30 the check runs once a second: tries goes 30→29 … 1→0, and the error
        // shows on the 30th failed check, about 30 seconds in.
        tries = WIFI_WAIT;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (config.SSID.equals(wifiManager.getConnectionInfo().getSSID())) {
                    onJoined.run();
                } else if (--tries > 0) {
                    handler.postDelayed(this, 1000);
                } else {
                    showError(getString(R.string.gateway_bridging_alert_wifi, ssid));
                }
            }
        }, 1000);
    }

    /**
     * Finds the device by its friendly name with UPnP, as the add screens filter (UDN holding
     * "-68EC62"), keeps its host address and runs onFound.
     */
    private void search(Runnable onFound) {
        showMessage(getString(R.string.gateway_add_searching));
        next = onFound;
        // With SEARCH_RETRY 3 there are up to four discovery rounds: tries-- tests 3, 2, 1 and
        // retries each time, then 0 fails and the error shows.
        tries = SEARCH_RETRY;
        handler.post(uPnPsearch);
    }

    Runnable uPnPsearch = new Runnable() {
        @Override
        public void run() {
            UPnPDiscovery.discoveryDevices(BltcGatewayBridgingActivity.this, new UPnPDiscovery.OnDiscoveryListener() {
                @Override
                public void OnStart() {}

                @Override
                public void OnFoundNewDevice(UPnPDevice d) {}

                @Override
                public void OnFinish(HashSet<UPnPDevice> devices) {
                    // The screen may have closed while discovery ran; then nothing more is done.
                    if (isFinishing())
                        return;
                    for (UPnPDevice d : devices) {
                        // Both the name and the UDN part must match; the first such device in the
                        // set is taken.
                        if (device.equals(d.getFriendlyName()) && d.getUDN().contains("-68EC62")) {
                            // Set before next runs, because sendWifi and readInfo build their URLs
                            // from it.
                            address = d.getHostAddress();
                            next.run();
                            return;
                        }
                    }
                    if (tries-- > 0) {
                        handler.postDelayed(uPnPsearch, 1100);
                    } else {
                        showError(getString(R.string.gateway_add_alert_search_not_found_device));
                    }
                }

                @Override
                public void OnError(Exception e) {
                    // Only logged; it neither uses up a round nor ends the bridging.
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "error: " + e.getMessage());
                }
            });
        }
    };

    private void sendWifi() {
        showMessage(getString(R.string.gateway_bridging_sending));
        String url = "http://" + address + "/cgi-bin/network.cgi";
        // JSONObject.quote wraps and escapes the SSID and password, so quotes or backslashes in
        // them keep the body valid JSON.
        String postData = "{\"command\":\"setInfo\"," +
                "\"data\":{\"staInfo\":" +
                "{\"enable\":1," +
                "\"essid\":" + JSONObject.quote(wifiSsid) + "," +
                "\"auth\":4,\"cipher\":0," +
                "\"password\":" + JSONObject.quote(password) + "}}}";
        digest.requestCommand(url, postData, getResources().getInteger(R.integer.retry_connect));
    }

    private void wifiSent(String result) {
        try {
            // A parsed reply without status "succeed" is a failed command; a body that is not JSON
            // or has no status key lands in the catch and is shown as a wrong password.
            if (!new JSONObject(result).getString("status").equals("succeed")) {
                showError(getString(R.string.ebee_alert_web_api_command_failed));
                return;
            }
        } catch (JSONException e) {
            showError(getString(R.string.gateway_add_alert_password_error));
            return;
        }
        // Joins the home Wi-Fi with its password; once joined, bridging is cleared and the device
        // is searched for again on the LAN, this time followed by readInfo.
        joinWifi(wifiSsid, password, () -> {
            eBEEApplication.bridging = false;
            search(this::readInfo);
        });
    }

    private void readInfo() {
        showMessage(getString(R.string.gateway_bridging_reading));
        digest.requestGetCommand("http://" + address + "/admin/info.json", getResources().getInteger(R.integer.retry_connect));
    }

    /**
     * Same keys as BltcGatewayAddActivity reads; a body that is not the info counts as a wrong
     * password.
     */
    private void parseInfo(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // getString and getInt throw on a missing key, so a body lacking any of the seven
            // required keys gives the password error and nothing is stored; only BLEUID may be
            // absent.
            gatewayItem.mMac = object.getString("MAC");
            gatewayItem.mDID = object.getString("DID");
            gatewayItem.mType = object.getInt("BLEHWTYPE");
            gatewayItem.mVersion = object.getString("FWVER");
            gatewayItem.mHWVER = object.getString("HWVER");
            gatewayItem.mBLEGWVER = object.getString("BLEGWVER");
            gatewayItem.mBLEFWVER = object.getString("BLEFWVER");
            if (object.has("BLEUID")) {
                gatewayItem.mBLEUID = object.getString("BLEUID");
            }
        } catch (JSONException e) {
            showError(getString(R.string.gateway_add_alert_password_error));
            return;
        }
        addGateway();
    }

    /**
     * Stores and lists the gateway as BltcGatewayAddActivity does when it adds one, then returns
     * its DID.
     */
    private void addGateway() {
        // the name shown is made from the friendly name as the add screen makes it
        if (device.contains("CMLamp")) {
            // For example "CMLamp01" splits into "CM" and "01", giving "CM01"; other names shorten
            // Gateway, so "MyGateway" becomes "MyGW".
            String[] names = device.split("Lamp");
            gatewayItem.mName = names[0] + names[1];
        } else {
            gatewayItem.mName = device.replace("Gateway", "GW");
        }
        // The factory password, the same one the digest requests use.
        gatewayItem.mPassword = getString(R.string.gateway_password);
        gatewayItem.mFriendlyName = device;
        gatewayItem.mHostAddress = address;

        // A DID already in the list ends with the exists error before anything is added or stored.
        if (BltcHomeActivity.mGatewayMap.get(gatewayItem.mDID) != null) {
            showError(getString(R.string.gateway_add_alert_device_is_exist));
            return;
        }
        // Taken before the add, so it is the new item's index in mGatewayItems.
        gatewayItem.mPosition = BltcHomeActivity.mGatewayItems.size();
        BltcHomeActivity.mGatewayItems.add(gatewayItem);
        BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);

        // A gateway deleted earlier and now added again leaves the delete list, is reported to
        // connectP2P as rejoined, and its old stored record is removed before the new insert.
        GatewayItem deleteItem = BltcHomeActivity.mGatewayDeleteMap.remove(gatewayItem.mDID);
        if (deleteItem != null) {
            BltcHomeActivity.mGatewayDeleteItems.remove(deleteItem);
            eBEEApplication.connectP2P.set_rejoin_delete_gateway(gatewayItem);
            eBEEDB.delete(dbItem.putGatewayItemToJSON(gatewayItem));
        }
        // dbItem is replaced by the record built from the new item, which is then inserted.
        dbItem = dbItem.putGatewayItemToJSON(gatewayItem);
        eBEEDB.insert(dbItem);

        Intent intent = new Intent();
        // The caller reads the DID from this result; BltcGatewayNewDeviceInstructionActivity
        // passes it on unchanged.
        intent.putExtra("DID", gatewayItem.mDID);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Shows the message; its button closes this screen without a result.
     */
    private void showError(String message) {
        eBEEApplication.bridging = false;
        // Stops any pending Wi-Fi poll or search round so no step goes on behind the dialog.
        handler.removeCallbacksAndMessages(null);
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(message);
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        // finish without setResult returns RESULT_CANCELED to the caller.
        dialogMessage.setOnButtonClickListener(view -> runOnUiThread(() -> {
            dialogMessage.dismiss();
            finish();
        }));
        // On a screen that is already closing the dialog is not shown, since it has nowhere to
        // appear.
        if (!isFinishing()) {
            runOnUiThread(() -> dialogMessage.show());
        }
    }
}
