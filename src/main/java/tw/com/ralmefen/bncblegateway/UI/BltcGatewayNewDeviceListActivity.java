/*
 * Lists devices that can be set up, found in two passes: a Wi-Fi scan keeps access points whose
 * BSSID contains one of two prefixes, then a UPnP discovery adds gateways that are not already on
 * the home screen's list. onResume creates the scan receiver, and when Wi-Fi and GPS are both on,
 * scanDevice registers it and starts a scan. Each scan result rebuilds the lists and schedules
 * discovery one second later; discovery retries when it finds nothing, and then setAdapter shows
 * the list. Tapping an entry opens the bridging screen for a UPnP gateway or the Wi-Fi setup
 * screen for an access point, and a successful result is passed back to this screen's caller.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.WiFiGpsUtil;
import tw.com.ralmefen.bncblegateway.ebeenetserver.UPnPDevice;
import tw.com.ralmefen.bncblegateway.ebeenetserver.UPnPDiscovery;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcGatewayNewDeviceListActivity extends Activity implements View.OnClickListener {
    final private int WIFI_SEARCH = 0;
    final private int UPNP_SEARCH = 1;

    private BltcDialogConfirm dialogConfirm;
    private BltcDialogMessage dialogMessage;
    private BltcBusyDialog busyDialog;
    /**
     * Counts outstanding busyShow calls; busyShow increments it only from 0, so it stays at 0 or
     * 1.
     */
    private int busyCnt;

    private ImageView imgBack;
    private ImageView imgRefresh;
    private ListView listView;

    private ArrayList<Integer> deviceIcons;
    private ArrayList<String> devices;

    private Context mContext;
    private BroadcastReceiver wifiscan;
    private Handler handler;
    private WifiManager wifiManager;
    private GatewayDeviceAdapter adapter;

    /**
     * upnpSearch is true from a discovery's OnStart until its OnFinish, and while it is true
     * wifiScanReceive does not schedule another discovery.
     */
    private boolean upnpSearch, activityResult;

    /**
     * Number of extra discovery rounds allowed when nothing is found. It is set to 3 only in
     * onCreate, so every scan this instance makes draws on the same rounds.
     */
    private int retry;
    private String ssid;
    private String password;

    /**
     * UPnP devices kept for the current scan; this list is cleared together with uPnPs on every
     * scan result and grows across the retry rounds of that scan.
     */
    private ArrayList<UPnPDevice> uPnPDevices;
    /**
     * Entries shown in the list: Wi-Fi access points first (kind 0), then UPnP gateways (kind 1).
     */
    private ArrayList<Device> uPnPs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_gateway_new_device_list);

        listView = findViewById(R.id.list_device);

        mContext = this;
        retry = 3;
        busyCnt = 0;
        upnpSearch = false;
        activityResult = false;

        uPnPs = new ArrayList<>();
        uPnPDevices = new ArrayList<>();

        imgBack = findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);
        imgRefresh = findViewById(R.id.image_refresh);
        imgRefresh.setOnClickListener(this);
        // busy dialog
        busyDialog = new BltcBusyDialog(this);
        // confirm dialog
        dialogConfirm = new BltcDialogConfirm(this);
        handler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new receiver is created on each resume because onStop unregisters the previous one and
        // drops it; the new one is registered only later, in scanDevice.
        wifiscan = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                wifiScanReceive();
            }
        };

        wifiEnable();
    }

    private void setAdapter() {

        // The adapter copies uPnPs into its own lists, so a later scan that clears uPnPs does not
        // change the rows shown until setAdapter runs again.
        handler.post(() -> busyDialog.dismiss());
        adapter = new GatewayDeviceAdapter(mContext, uPnPs);
        // The adapter is its own item click listener, so taps reach
        // GatewayDeviceAdapter.onItemClick.
        adapter.setOnItemClickListeners(adapter);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_refresh:
                // A refresh only starts another scan; the registered receiver then runs
                // wifiScanReceive, which rebuilds the list from scratch.
                wifiManager.startScan();
                if(!isFinishing())
                    handler.post(() -> busyDialog.show());
                break;
            default:
                break;
        }
    }

    private void wifiEnable() {
        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A scan needs both Wi-Fi and GPS on; when either is off, WiFiGpsUtil shows a prompt
        // instead and no receiver is registered.
        if(wifiManager.isWifiEnabled()) {
            if(WiFiGpsUtil.isOpenGps(this))
                scanDevice();
            else
                WiFiGpsUtil.showGpsOpenMessage(this, this, true);
        } else {
            WiFiGpsUtil.showWiFiOpenMessage(this, this, true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(wifiscan != null) {
            try {
                // unregisterReceiver throws when the receiver was never registered, as happens
                // when Wi-Fi or GPS was off, so the exception is caught and printed.
                unregisterReceiver(wifiscan);
            } catch (Exception e) {
                e.printStackTrace();
            }
            wifiscan = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void scanDevice() {
        busyShow();
        // The receiver is registered before startScan so that the results broadcast for this scan
        // is not missed.
        registerReceiver(wifiscan, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    private void wifiScanReceive() {
        // Both lists are emptied on each results broadcast, so the list shows only this scan and
        // the discovery that follows it.
        uPnPDevices.clear();
        uPnPs.clear();
        List<ScanResult> scanResults = wifiManager.getScanResults();
        for(int i = 0; i < scanResults.size(); i++) {
            String strSSID = scanResults.get(i).SSID;
            String strBSSID = scanResults.get(i).BSSID;
            ShowMessenge.DbgLog(getClass().getSimpleName(), "scan results: "+scanResults.get(i).SSID+" "+scanResults.get(i).BSSID);
            // Only access points whose BSSID contains one of these two prefixes are kept; kind 0
            // marks them as Wi-Fi entries, and they have no address.
            if (strBSSID.contains("6a:ec:62:") || strBSSID.contains("68:ec:62:")) {
                Device device = new Device();
                device.kind = 0;
                // An SSID that matches neither text leaves Icon at its default of 0.
                if(strSSID.contains("CMLamp III")) {
                    device.Icon = R.drawable.icon_bulb_mono;
                } else if(strSSID.contains("Gateway")) {
                    device.Icon = R.drawable.icon_gateway;
                }
                device.Name = strSSID;
                device.Address = "";
                uPnPs.add(device);
            }
        }
        // Discovery starts 1000 ms after the scan results arrive, unless one is already running.
        if(!upnpSearch)
            handler.postDelayed(uPnPsearch, 1000);
    }

    Runnable uPnPsearch = new Runnable() {
        @Override
        public void run() {

            UPnPDiscovery.discoveryDevices(BltcGatewayNewDeviceListActivity.this, new UPnPDiscovery.OnDiscoveryListener() {
                @Override
                public void OnStart() {

                    upnpSearch = true;
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "UPnP start");

                }

                @Override
                public void OnError(Exception e) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "error: "+e.getMessage());
                }

                @Override
                public void OnFinish(HashSet<UPnPDevice> devices) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "UPnP finish");
                    boolean found;
                    upnpSearch = false;
                    for(UPnPDevice device: devices) {
                        found = false;
                        // A device is skipped when its serial number matches one already kept in
                        // an earlier round of this scan; if getSerialNumber throws, that
                        // comparison counts as no match.
                        for(int i = uPnPDevices.size() - 1; i >= 0; i--) {
                            try {
                                if (uPnPDevices.get(i).getSerialNumber().equals(device.getSerialNumber())) {
                                    found = true;
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // skip gateways that are already in the home list
                        if(!found && (BltcHomeActivity.mGatewayItems != null)) {
                            boolean find = false;
                            for(int i = 0; i < BltcHomeActivity.mGatewayItems.size(); i++) {
                                try {
                                    // Devices are matched to the home list by friendly name
                                    // against mFriendlyName; a comparison that throws counts as no
                                    // match.
                                    if (device.getFriendlyName().equals(BltcHomeActivity.mGatewayItems.get(i).mFriendlyName)) {
                                        find = true;
                                        break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if(!find) {
                                uPnPDevices.add(device);
                            }
                        }
                    }
                    Device device;
                    boolean repited;
                    for(int i = 0; i < uPnPDevices.size(); i++) {
                        repited = false;
                        device = new Device();
                        try {
                            ShowMessenge.DbgLog(getClass().getSimpleName(),"uPnPDevices: "+uPnPDevices.get(i).toString());
                            // Only UDNs containing "-68EC62" with a friendly name containing
                            // "Gateway" become list entries. A name equal to an entry already
                            // listed is skipped, so a gateway seen both as an access point and
                            // over UPnP, for example both named "Gateway 1", appears once, as its
                            // kind 0 Wi-Fi entry.
                            if (uPnPDevices.get(i).getUDN().contains("-68EC62") && uPnPDevices.get(i).getFriendlyName().contains("Gateway")) {
                                for(int j = 0; j < uPnPs.size(); j++) {
                                    if(uPnPDevices.get(i).getFriendlyName().equals(uPnPs.get(j).Name)) {
                                        repited = true;
                                    }
                                }
                                if(!repited) {
                                    device.Name = uPnPDevices.get(i).getFriendlyName();
                                    device.Address = uPnPDevices.get(i).getHostAddress();
                                    device.Icon = R.drawable.icon_gateway;
                                    device.kind = 1;
                                    uPnPs.add(device);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Retries depend only on kept UPnP devices, not on Wi-Fi entries. With retry
                    // at 3, a scan that finds none gets three more rounds 1100 ms apart, four in
                    // total, before the list is shown. Once retry reaches 0, later scans show
                    // their results after a single round.
                    if(uPnPDevices.size() == 0 && retry > 0) {
                        retry--;
                        handler.postDelayed(uPnPsearch, 1100);
                    } else {
                        handler.post(() -> setAdapter());
                    }

                }

                @Override
                public void OnFoundNewDevice(UPnPDevice device) {

                }
            });
        }
    };

    private class GatewayDeviceAdapter extends BltcIconListAdapter implements BltcIconListAdapter.OnItemClickListener {

        private ArrayList<Device> upnps;

        /**
         * Splits the Device list into parallel icon and name lists for the base adapter and keeps
         * its own copy, so position i in the displayed rows and in upnps refers to the same
         * device.
         */
        public GatewayDeviceAdapter(@NonNull Context context, ArrayList<Device> names) {
            super(context);
            ArrayList<Integer> deviceIcons = new ArrayList<>();
            ArrayList<String> devices = new ArrayList<>();
            for(int i = 0; i < names.size(); i++) {
                deviceIcons.add(names.get(i).Icon);
                devices.add(names.get(i).Name);
            }
            setData(deviceIcons, devices);
            upnps = new ArrayList<>(names);
            setItemType(ItemType.NEW_DEVICES);
            // Also overwrites the activity's mContext with the context passed in; when built from
            // setAdapter, that context is the activity itself.
            BltcGatewayNewDeviceListActivity.this.mContext = context;
        }

        @Override
        public void onItemClick(int position) {
            // upnps is a copy taken with the adapter's icons and names, so a later scan that clears
            // uPnPs does not change what a tap resolves to.
            if(upnps.size() > position) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "mName="+upnps.get(position).Name+", kind: "+upnps.get(position).kind);
                // Kind 1 entries came from UPnP and carry a host address for bridging; kind 0
                // entries are Wi-Fi access points, identified only by their SSID.
                if(upnps.get(position).kind == 1)
                    startGatewayBridging(upnps.get(position).Name, upnps.get(position).Address);
                else {
                    startNewDeviceWifi(upnps.get(position).Name);
                }
            }
        }

        private void startGatewayBridging(String device, String address) {
            Intent intent = new Intent(BltcGatewayNewDeviceListActivity.this.mContext, BltcGatewayBridgingActivity.class);
            // The bridging screen receives "UPNP" as KIND, plus the friendly name and host
            // address. Both child screens use request code 0, and their results reach this
            // activity's onActivityResult.
            intent.putExtra("KIND", "UPNP");
            intent.putExtra("DEVICE", device);
            intent.putExtra("ADDRESS", address);
            BltcGatewayNewDeviceListActivity.this.startActivityForResult(intent, 0);
        }

        private void startNewDeviceWifi(String ssid) {
            Intent intent = new Intent(BltcGatewayNewDeviceListActivity.this.mContext, BltcGatewayNewDeviceWifiActivity.class);
            intent.putExtra("DEVICE", ssid);
            BltcGatewayNewDeviceListActivity.this.startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request code used when asking the user to turn on GPS
        if (requestCode == WiFiGpsUtil.GPS_CODE){
            ShowMessenge.DbgLog(getClass().getSimpleName(),"activity gps ok");
            activityResult = true;
            finish();
        } else if (resultCode == RESULT_OK){
            if(data != null && data.getStringExtra("DID") != null) {
                setResult(RESULT_OK, data);
            } else {
                setResult(RESULT_OK);
            }
            finish();
        }
    }

    private void busyShow() {
        if(!isFinishing()) {
            // The dialog is shown only when the counter is 0, so repeated calls never stack
            // dialogs; the show is posted with runOnUiThread, so busyShow works from any thread.
            if(busyCnt == 0) {
                busyCnt++;
                runOnUiThread(()->{busyDialog.show();});
            }
        }
    }

    private void busyDismiss() {
        // Dismisses only when busyShow counted a show, which keeps the counter from going
        // negative.
        if(busyCnt > 0) {
            busyCnt--;
            runOnUiThread(()->{busyDialog.dismiss();});
        }
    }

    /**
     * One list row: Icon and Name feed the adapter, Address is the UPnP host address (empty for
     * Wi-Fi entries), and kind is 0 for a Wi-Fi access point or 1 for a UPnP gateway.
     */
    public class Device extends BltcGatewayAddActivity.UPnP {
        public int Icon;
        public String Name;
        public String Address;
        public String UID;
        public int kind;
    }
}
