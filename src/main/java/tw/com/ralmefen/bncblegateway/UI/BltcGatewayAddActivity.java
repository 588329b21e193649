/*
 * Adds a gateway either from a scanned QR code or from devices found on the local network by UPnP
 * discovery, then registers it in the static lists and maps of BltcHomeActivity and in the local
 * database. On resume, when Wi-Fi and GPS are both on, a delayed discovery round fills a device
 * list. Choosing a row, or returning from the scanner, fills the name and password fields. The
 * activityResult flag is set by a scan result and cleared by a row choice, and it decides which
 * path the confirm button takes. Both paths end in finishConnect, which saves the item after a
 * delay and returns its DID to the caller.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.WiFiGpsUtil;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.ebeenetserver.UPnPDevice;
import tw.com.ralmefen.bncblegateway.ebeenetserver.UPnPDiscovery;
import tw.com.ralmefen.bncblegateway.httpDigest.OnWebAPIDigestCallBack;
import tw.com.ralmefen.bncblegateway.httpDigest.WebAPIDigest;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;
import tw.com.ralmefen.bncblegateway.qrcode.QRCodeItem;

public class BltcGatewayAddActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Display rows, each a friendly name and host address, built from uPnPDevices after the UDN
     * filter; a clicked row position indexes directly into this list.
     */
    private ArrayList<UPnP> uPnPs;
    /**
     * Devices from the latest discovery round, with repeated serial numbers and already registered
     * friendly names left out; emptied at the start of every round.
     */
    private ArrayList<UPnPDevice> uPnPDevices;
    private Handler mHandler;
    /**
     * Both handlers run uPnPsearch on the main thread: the first round and manual searches post to
     * this one, retries post to mHandler, so onDestroy removes the runnable from both.
     */
    private Handler handler = new Handler();
    private Context mContext;
    private BltcBusyDialog busy;
    private BltcDialogMessage dialogMessage;
    private static final int Request_Code_Scan = 1;
    /**
     * True once the scanner has returned, whether OK or cancelled; it stops onResume from
     * restarting discovery and sends confirm down the QR path.
     */
    private boolean activityResult;
    private ImageView imgAutoSearch;
    private TextView searchingTxv;
    private EditText uid;
    private EditText password;
    private EBEEDB eBEEDB;
    private DBItem dbItem;
    private WifiManager wifiManager;
    /**
     * Remaining automatic re-discoveries for rounds that find nothing; set to 3 in onCreate and
     * not reset by manual searches, so all searches together get at most three retries.
     */
    private int retry;
    private GatewayItem gatewayItem;
    private QRCodeItem qrCodeItem;
    /**
     * Set when the scanner was cancelled, so confirm shows the no-data warning until a later scan
     * succeeds.
     */
    private boolean resultCancel;
    private String deviceName;
    /**
     * Host address of the chosen LAN device; null until a row is clicked, and "-1" for a gateway
     * added from QR data.
     */
    private String deviceAddress;
    private String deviceFriendlyName;
    private GatewayDeviceAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_gateway_add);

        mContext = this;
        resultCancel = false;
        activityResult = false;
        retry = 3;

        CheckBox image_qrcode = (CheckBox) findViewById(R.id.image_qrcode);
        image_qrcode.setOnClickListener(this);
        uid = (EditText) findViewById(R.id.uid_edit);
        password = (EditText) findViewById(R.id.pwd_edit);

        ImageView image_back = (ImageView) findViewById(R.id.image_back);
        image_back.setOnClickListener(this);
        ImageView image_contirm = (ImageView) findViewById(R.id.image_confirm);
        image_contirm.setOnClickListener(this);
        imgAutoSearch = (ImageView) findViewById(R.id.image_auto_search);
        // The pressed icon marks a search in progress; every outcome of wifiEnable or a discovery
        // round switches it to gray.
        imgAutoSearch.setImageResource(R.drawable.icon_lansearch_press);
        imgAutoSearch.setOnClickListener(this);
        searchingTxv = (TextView) findViewById(R.id.search_txv);

        uPnPs = new ArrayList<>();
        uPnPDevices = new ArrayList<>();
        eBEEDB = new EBEEDB(this);
        dbItem = new DBItem();
        gatewayItem = new GatewayItem();
        qrCodeItem = new QRCodeItem();
        busy = new BltcBusyDialog(this);
        dialogMessage = new BltcDialogMessage(this);
        mHandler = new Handler();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the scanner also triggers onResume, and skipping discovery here keeps the
        // scanned fields and the QR path intact.
        if (!activityResult) wifiEnable();
    }

    /**
     * Discovery starts only when Wi-Fi and GPS are both on; otherwise the status text tells the
     * user which one to enable and the icon turns gray.
     */
    private void wifiEnable(){
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()){
            if (WiFiGpsUtil.isOpenGps(this)){
                startUPnPSearch();
            }else {
                runOnUiThread(() -> {
                    imgAutoSearch.setImageResource(R.drawable.icon_lansearch_gray);
                    searchingTxv.setText(getString(R.string.ebee_alert_open_gps));
                });
            }
        }else {
            runOnUiThread(() -> {
                searchingTxv.setText(getString(R.string.gateway_add_instruction_step_2));
                imgAutoSearch.setImageResource(R.drawable.icon_lansearch_gray);
            });
        }

    }

    private void startUPnPSearch(){
        // The first round is delayed by 1000 ms, while a manual search waits 500 ms and a retry
        // waits 1100 ms.
        handler.postDelayed(uPnPsearch, 1000);
    }

    Runnable uPnPsearch = new Runnable() {
        @Override
        public void run() {
            // The adapter is emptied at the same time so the list never shows rows from a previous
            // round while the new one runs.
            uPnPDevices.clear();
            uPnPs.clear();
            if (adapter != null) adapter.setStringData();

            UPnPDiscovery.discoveryDevices(BltcGatewayAddActivity.this, new UPnPDiscovery.OnDiscoveryListener() {

                @Override
                public void OnStart() {

                }

                @Override
                public void OnFinish(HashSet<UPnPDevice> ds) {
                    Iterator it = ds.iterator();
                    while (it.hasNext()) {
                        UPnPDevice device = (UPnPDevice) it.next();

                        // A device is skipped when its serial number matches one already kept this
                        // round; an exception from the comparison, such as a null serial, counts
                        // as no match.
                        boolean is_same_device = false;
                        for (int i = uPnPDevices.size() - 1; i >= 0; --i) {
                            try {
                                if (uPnPDevices.get(i).getSerialNumber().equals(device.getSerialNumber())) {
                                    is_same_device = true;
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        if (!is_same_device) {
                            boolean is_inited = false;
                            // Devices whose friendly name equals that of a gateway already in
                            // BltcHomeActivity.mGatewayItems are skipped, so registered gateways
                            // are not offered again.
                            if (BltcHomeActivity.mGatewayItems != null) {
                                for (int i = 0; i < BltcHomeActivity.mGatewayItems.size(); ++i) {
                                    try {
                                        if (device.getFriendlyName().equals(BltcHomeActivity.mGatewayItems.get(i).mFriendlyName)) {
                                            is_inited = true;
                                            break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            if (!is_inited) {
                                uPnPDevices.add(device);
                            }
                        }
                    }

                    // Only devices whose UDN contains the fixed suffix become display rows; any
                    // others stay in uPnPDevices but are not listed.
                    for (int i = 0 ; i<uPnPDevices.size(); i++){
                        UPnP uPnP = new UPnP();
                        try {
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "uPnPDevices: " + uPnPDevices.get(i).toString());
                            if(uPnPDevices.get(i).getUDN().contains("-68EC62")){
                                uPnP.Name = uPnPDevices.get(i).getFriendlyName();
                                uPnP.Address = uPnPDevices.get(i).getHostAddress();
                                uPnPs.add(uPnP);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    // Retrying depends on uPnPDevices, not on uPnPs, so a round that finds only
                    // unlisted devices still ends the search. For example, with retry at 3 and
                    // nothing found, the counter falls to 2 and the runnable is posted again after
                    // 1100 ms.
                    if (uPnPDevices.size() == 0 && retry>0){
                        --retry;
                        mHandler.postDelayed(uPnPsearch, 1100);
                    }else {
                        if(uPnPs.size()<1){
                            runOnUiThread(() -> {
                                searchingTxv.setText(getString(R.string.gateway_add_alert_search_not_found_device));
                                imgAutoSearch.setImageResource(R.drawable.icon_lansearch_gray);
                            });

                        }else {
                            runOnUiThread(() -> {
                                searchingTxv.setText("");
                                imgAutoSearch.setImageResource(R.drawable.icon_lansearch_gray);
                            });
                        }
                        // The list is rebuilt on the main thread; when no row was found, this
                        // installs an empty adapter.
                        mHandler.post(() -> setAdapter());
                    }
                }

                @Override
                public void OnError(Exception e) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "error: "+e.getMessage());
                }

                @Override
                public void OnFoundNewDevice(UPnPDevice device) {

                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The runnable may still be queued on either handler, and removing it keeps discovery from
        // running after the screen is gone.
        mHandler.removeCallbacks(uPnPsearch);
        handler.removeCallbacks(uPnPsearch);
        if (busy != null) {
            runOnUiThread(() -> busy.dismiss());
        }
    }

    /**
     * A new adapter is created each time from parallel name and address lists built in uPnPs
     * order, so list positions match uPnPs indexes.
     */
    private void setAdapter(){
        ArrayList<String> sName = new ArrayList<>();
        ArrayList<String> sAddress = new ArrayList<>();
        for (UPnP uPnP : uPnPs){
            sName.add(uPnP.Name);
            sAddress.add(uPnP.Address);
        }
        adapter = new GatewayDeviceAdapter(mContext, sName, sAddress);
        ListView listView = (ListView) findViewById(R.id.list_device);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result for request code GPS_CODE closes this screen, but the result handling below
        // still runs for it.
        if (requestCode == WiFiGpsUtil.GPS_CODE) this.finish();

        // A successful scan is expected to return the "QRCODE" string list with at least six
        // entries, indexed 0 to 5 below.
        if (resultCode == RESULT_OK) {
            activityResult = true;
            Bundle bundle = data.getExtras();
            ArrayList<String> scanResult = bundle.getStringArrayList("QRCODE");
            qrCodeItem.mDevice = scanResult.get(0);
            qrCodeItem.mPassword = scanResult.get(1);
            qrCodeItem.mMAC = scanResult.get(2).toLowerCase();
            qrCodeItem.mHWVER = scanResult.get(3);
            qrCodeItem.mType = scanResult.get(4);
            qrCodeItem.mUID = scanResult.get(5);
            // The friendly name joins device, "_", hardware version, type and characters 9 to 11
            // of the lowercased MAC. For example, device "Dev", HWVER "1", type "2" and MAC
            // "0123456789ab" give "Dev_12" plus "9ab", which is "Dev_129ab"; a MAC shorter than 12
            // characters throws here.
            qrCodeItem.mFirendlyName = qrCodeItem.mDevice + "_" + qrCodeItem.mHWVER + qrCodeItem.mType + qrCodeItem.mMAC.substring(9, 12);

            // The name shown in the field is shortened: for "XCMLamp_05", splitting on "Lamp"
            // gives "XCM" and "_05", so the field shows "XCM_05". A name containing "Gateway"
            // shows "GW" in its place, and other names appear unchanged.
            if(qrCodeItem.mFirendlyName.contains("CMLamp")){
                String[] names = qrCodeItem.mFirendlyName.split("Lamp");
                ShowMessenge.DbgLog(getClass().getSimpleName(), names[0] + names[1]);
                String name = names[0] + names[1];
                runOnUiThread(() ->  uid.setText(name));
            }else if(qrCodeItem.mFirendlyName.contains("Gateway")){
                String name = qrCodeItem.mFirendlyName.replace("Gateway", "GW");
                runOnUiThread(() -> uid.setText(name));
            }else{
                runOnUiThread(() -> uid.setText(qrCodeItem.mFirendlyName));
            }
            runOnUiThread(() -> password.setText(qrCodeItem.mPassword));
            resultCancel = false;
        } else if (resultCode == RESULT_CANCELED) {
            activityResult = true;
            resultCancel = true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.image_qrcode:
                startQRCordScanActivity();
                break;
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_confirm:
                startUPnPConnect();
                break;
            case R.id.image_auto_search:
                // wifiManager is assigned in wifiEnable, which runs from onResume, so it is set
                // before any click reaches this branch.
                if (wifiManager.isWifiEnabled()){
                    if (WiFiGpsUtil.isOpenGps(this)){
                        runOnUiThread(() -> {
                            if (adapter != null) adapter.setStringData();
                            searchingTxv.setText(getString(R.string.gateway_add_searching));
                            imgAutoSearch.setImageResource(R.drawable.icon_lansearch_press);
                        });
                        handler.postDelayed(uPnPsearch, 500);
                    }else {
                        runOnUiThread(() -> {
                            imgAutoSearch.setImageResource(R.drawable.icon_lansearch_gray);
                            searchingTxv.setText(getString(R.string.ebee_alert_open_gps));
                        });
                        // When GPS or Wi-Fi is off, the WiFiGpsUtil prompt is shown instead of
                        // starting a search.
                        WiFiGpsUtil.showGpsOpenMessage(this, this,false);
                    }
                }else {
                    runOnUiThread(() -> {
                        searchingTxv.setText(getString(R.string.gateway_add_instruction_step_2));
                        imgAutoSearch.setImageResource(R.drawable.icon_lansearch_gray);
                    });
                    WiFiGpsUtil.showWiFiOpenMessage(this, this,false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "gateway add position="+position);
        // Clearing the flag makes the next confirm query this LAN device instead of reusing
        // scanned QR data.
        activityResult = false;
        deviceName = uPnPs.get(position).Name;
        // The untouched discovered name is kept as the stored friendly name, while the uid field
        // receives the shortened form built below.
        deviceFriendlyName = deviceName;
        deviceAddress = uPnPs.get(position).Address;

        if(deviceName.contains("CMLamp")){
            String[] names = deviceName.split("Lamp");
            ShowMessenge.DbgLog(getClass().getSimpleName(), names[0] + names[1]);
            String name = names[0] + names[1];
            runOnUiThread(() -> uid.setText(name));
        }else if(deviceName.contains("Gateway")){
            String name = deviceName.replace("Gateway", "GW");
            runOnUiThread(() -> uid.setText(name));
        }else{
            runOnUiThread(() -> uid.setText(deviceName));
        }

    }

    /**
     * Adapter for the discovery list that adds a way to empty itself while a new round runs.
     */
    private class GatewayDeviceAdapter extends BltcIconListAdapter{

        GatewayDeviceAdapter(@NonNull Context context ,ArrayList<String> names, ArrayList<String> addresses) {
            super(context);
            // The constructor also replaces the activity's mContext with the context it is given.
            setStringData(names,addresses);
            setItemType(ItemType.UPnP_LIST);
            BltcGatewayAddActivity.this.mContext = context;
        }

        /**
         * Replaces the data with two empty lists and refreshes the view, so the ListView shows no
         * rows.
         */
        void setStringData(){
            setStringData(new ArrayList<>(),new ArrayList<>());
            notifyDataSetChanged();
        }
    }

    /**
     * One display row of the discovery list, holding a friendly name and a host address.
     */
    static class UPnP{
        String Name;
        String Address;
    }

    private void startQRCordScanActivity(){
        // The scanner is started only on devices with a camera; its result returns through
        // onActivityResult with Request_Code_Scan.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            ShowMessenge.DbgLog(getClass().getSimpleName(), "This device has camera!");
            Intent gotoQRCodeScanActivity = new Intent(BltcGatewayAddActivity.this, BltcQRCodeScanActivity.class);
            startActivityForResult(gotoQRCodeScanActivity, Request_Code_Scan);
        }else{
            ShowMessenge.DbgLog(getClass().getSimpleName(), "This device has no camera!");
            runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(this, "Your device does not support this feature."));
        }
    }

    private void startUPnPConnect(){
        // activityResult chooses the path: a pending scan result adds the gateway from QR data
        // without contacting it, otherwise the selected LAN device is queried. It is cleared only
        // when the QR path goes on to finishConnect, so a retry after a warning stays on it.
        if(activityResult){
            if (!resultCancel){
                if (!password.getText().toString().equals("") && !uid.getText().toString().equals("")){
                    runOnUiThread(() -> busy.show());

                    // QR data replaces the LAN fields: the friendly name comes from the scan, and
                    // the address and version fields that only a live device reports are filled
                    // with "-1".
                    deviceFriendlyName = qrCodeItem.mFirendlyName;

                    deviceAddress = "-1";
                    gatewayItem.mMac = qrCodeItem.mMAC;
                    gatewayItem.mDID = qrCodeItem.mUID;
                    // The scanned type must be a decimal integer; any other text makes parseInt
                    // throw NumberFormatException.
                    gatewayItem.mType = Integer.parseInt(qrCodeItem.mType);
                    gatewayItem.mVersion = "-1";
                    gatewayItem.mHWVER = qrCodeItem.mHWVER;
                    gatewayItem.mBLEGWVER = "-1";
                    gatewayItem.mBLEFWVER = "-1";

                    activityResult = false;
                    finishConnect();

                }else {
                    showDialogMesange(getString(R.string.gateway_add_alert_no_data));
                }

            }else {
                showDialogMesange(getString(R.string.gateway_add_alert_no_data));
            }
        }else {
            // deviceAddress is non-null only after a row was clicked, so this check also requires
            // a selected device.
            if (!password.getText().toString().equals("") && !uid.getText().toString().equals("") && deviceAddress != null){
                if (!isFinishing()) {
                    runOnUiThread(() -> busy.show());
                }

                final String devicePassword = password.getText().toString();
                // The device is queried over plain HTTP at its discovered host address for its
                // info document.
                final String fileURL = "http://"+deviceAddress+"/admin/info.json";
                // The discovered friendly name is the digest user name, and the typed password is
                // the digest password; the retry count comes from an integer resource.
                WebAPIDigest digest = new WebAPIDigest(deviceName, devicePassword);
                digest.requestGetCommand(fileURL, mContext.getResources().getInteger(R.integer.retry_connect));
                digest.setOnWebAPIDigestCallBack(new OnWebAPIDigestCallBack() {
                    @Override
                    public void GetCallBack(String json) {
                        parseGetJson(json);
                    }

                    @Override
                    public void PostCallBack(String result) {}

                    @Override
                    public void PostCallBack(String url, String result) {}

                    @Override
                    public void GetRecPhoto(String type, Bitmap bitmap) {}

                    @Override
                    public void GetSnapshot(Bitmap bitmap) {}

                    @Override
                    public void Fail(String url) {
                        runOnUiThread(() -> busy.dismiss());
                        runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(mContext, getString(R.string.ebee_alert_web_api_command_failed)));
                    }
                });
            }else {
                showDialogMesange(getString(R.string.gateway_add_alert_no_data));
            }
        }
    }

    /**
     * Copies the device identity from the info JSON into gatewayItem and continues to
     * finishConnect. Any missing key or malformed body ends in the password-error dialog, because
     * the catch treats every JSONException that way.
     */
    private void parseGetJson(String jsonStr){
        try{
            JSONObject object = new JSONObject(jsonStr);
            gatewayItem.mMac = object.getString("MAC");
            gatewayItem.mDID = object.getString("DID");
            gatewayItem.mType = object.getInt("BLEHWTYPE");
            gatewayItem.mVersion = object.getString("FWVER");
            gatewayItem.mHWVER = object.getString("HWVER");
            gatewayItem.mBLEGWVER = object.getString("BLEGWVER");
            gatewayItem.mBLEFWVER = object.getString("BLEFWVER");
            // BLEUID is optional, and its presence is tested on the raw text before it is read, so
            // responses without it still parse.
            if (jsonStr.contains("BLEUID")) {
                gatewayItem.mBLEUID = object.getString("BLEUID");
            }

            finishConnect();
        }catch (JSONException e){
            runOnUiThread(() -> busy.dismiss());
            showDialogMesange(getString(R.string.gateway_add_alert_password_error));
            e.printStackTrace();
        }
    }

    /**
     * The single shared dialog is reconfigured on every call, so the latest message replaces any
     * earlier one; it is not shown while the activity is finishing.
     */
    private void showDialogMesange(String messenge){
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(messenge);
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(view -> runOnUiThread(() -> {
            dialogMessage.dismiss();
        }));
        if (!isFinishing()) {
            runOnUiThread(() -> dialogMessage.show());
        }
    }

    private void finishConnect(){

        // Registration runs 3000 ms later on the main thread, with the busy dialog visible until
        // then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(() -> busy.dismiss());

                // Name and password are read when the delayed task runs, so edits made during the
                // wait are the values that get stored.
                gatewayItem.mName = uid.getText().toString();
                gatewayItem.mPassword = password.getText().toString();
                gatewayItem.mFriendlyName = deviceFriendlyName;
                gatewayItem.mHostAddress = deviceAddress;

                // The DID is the identity key, and a gateway whose DID is already in mGatewayMap
                // produces a warning instead of being added.
                if (BltcHomeActivity.mGatewayMap.get(gatewayItem.mDID) != null){ //check if the device exists

                    showDialogMesange(getString(R.string.gateway_add_alert_device_is_exist));
                }else{
                    // The position is the list size before the add, so the new gateway becomes the
                    // last index; for example, three existing gateways give position 3.
                    gatewayItem.mPosition = BltcHomeActivity.mGatewayItems.size();
                    BltcHomeActivity.mGatewayItems.add(gatewayItem);
                    BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);

                    // If this DID was deleted earlier, it is removed from the pending-delete
                    // structures, rejoined through the P2P connection, and its old database record
                    // is deleted before the new insert.
                    GatewayItem deleteItem = BltcHomeActivity.mGatewayDeleteMap.remove(gatewayItem.mDID);
                    if (deleteItem != null){
                        BltcHomeActivity.mGatewayDeleteItems.remove(deleteItem);

                        eBEEApplication.connectP2P.set_rejoin_delete_gateway(gatewayItem);

                        eBEEDB.delete(dbItem.putGatewayItemToJSON(gatewayItem));
                    }

                    // dbItem is replaced by the JSON form of the new gateway and inserted as a new
                    // record.
                    dbItem = dbItem.putGatewayItemToJSON(gatewayItem);
                    eBEEDB.insert(dbItem);

                    ShowMessenge.DbgLog(getClass().getSimpleName(), "insert");
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "gatewayItem: "+gatewayItem.toString());
                    // The caller receives the new gateway's DID under the "DID" extra together
                    // with RESULT_OK.
                    Intent intent = new Intent();
                    intent.putExtra("DID", gatewayItem.mDID);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }, 3000);
    }

}
