/*
 * Shows a detail page for one mesh light and decides whether its firmware may be updated. onCreate
 * reads the light's mesh id, UID and MAC from the intent and builds a shared BltcBTLCommand from a
 * mesh name and password cut out of the UID. onResume then loads the node from the gateway socket
 * and fills a six-row list. It either fills the rows from gateway data or scans over BLE for the
 * light's MAC, filling the rows from the scan callback and comparing versions. The update button
 * opens BltcLightOTAActivity only after a scan has found the light, and every exit path goes
 * through finishActivity, which tears down the BLE command before finishing.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.telink.bluetooth.LeBluetooth;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Bluetooth.BltcBTLCommand;
import tw.com.ralmefen.bncblegateway.Bluetooth.OtaDevice;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.BltcUtil;
import tw.com.ralmefen.bncblegateway.model.BltcMenuList;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Uses the gateway fields from Bltc_eBEEActivity (eBEE_gateway, eBEE_position) and its node-change
 * hook, and handles taps on the update button and the back image.
 */
public class BltcLightAboutActivity extends Bltc_eBEEActivity implements View.OnClickListener {

//========================================== 變數與物件宣告 ==========================================

    private RelativeLayout updateBtn;
    /**
     * The list and its adapter show lightDetails, whose row order must match the index constants
     * below.
     */
    private ListView lightDetail;
    private BltcMenuAdapter adapter;
    private ArrayList<BltcMenuList> lightDetails;

    /**
     * The too-far dialog has its own instance so it can show alongside a general message dialog;
     * dialogMessage is replaced by a new instance in showFWNotRead.
     */
    private BltcDialogMessage dialogMessage, noBluetoothMessag, dialogTooFar;
    private BltcDialogConfirm openBluetoothConfirm;
    private BltcBusyDialog busyDialog;

    /**
     * Count of busy dialogs shown. busyShow only raises it from zero, so it stays at 0 or 1 and
     * one dismiss closes the dialog.
     */
    private int busyCnt;
    /**
     * scan gates the scan-result callback and is set by the LE_SCAN event. deviceExist becomes
     * true once a scan batch contains MAC and enables the update button. noDevice starts true and
     * is cleared by LE_SCAN, telling a completed scan that saw nothing apart from one that ran.
     * waitNodeGet marks an outstanding node-get request for motion devices.
     */
    private boolean deviceExist, scan, activityResult, noDevice, bluetoothRegister, waitNodeGet;

    private NodeItem nodeItem;

    /**
     * The first six hold localized row titles loaded in initView. Bleuid is the UID from the
     * intent, and MAC is the converted address that scan results are matched against.
     */
    private String Version, Kind, SType, ChipType, OTACode, MacAddress, Bleuid, MAC;

    /**
     * Row positions in lightDetails: 0 version, 1 kind, 2 sub-type, 3 chip type, 4 OTA code, 5
     * MAC. resume adds rows in this same order, so changing either side breaks the callback's
     * updates.
     */
    private final int version = 0x00;
    private final int kind = 0x01;
    private final int stype = 0x02;
    private final int chiptype = 0x03;
    private final int otacode = 0x04;
    private final int mac = 0x05;

    /**
     * Request code passed to startActivityForResult when opening the OTA screen.
     */
    public static final int LIGHTOTA = 0xff;

    /**
     * Static, so it is shared by every instance of this activity. finishActivity sets it to null
     * after destroying it, and onDestroy only destroys it when it is still set.
     */
    public static BltcBTLCommand bltcBTLCommand;

    private ImageView imgBack;
    private int meshId;
    private Handler mHandler;

//==================================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_light_about);

        // Missing extras give position 0 and mesh id 0; missing strings give null, which skips the
        // MAC conversion below.
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        Bleuid = getIntent().getStringExtra("BLEUID");
        MAC = getIntent().getStringExtra("Mac address");

        busyCnt = 0;
        deviceExist = false;
        scan = false;
        activityResult = false;
        noDevice = true;
        bluetoothRegister = false;

        mHandler = new Handler();

        lightDetails = new ArrayList<>();

        // The converted MAC is what NewLightsCallback compares each scanned node's mac against
        // with equals, so the two must be in the same form.
        if (MAC != null) {
            MAC = OtaDevice.transferMAC(MAC);
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "onCreate MAC: " + MAC);
        }

        // initView must run before blueInit and before onResume, because later steps use the
        // dialogs and row titles it creates.
        initView();
        // Registers the Bluetooth receiver here, so the first onResume finds bluetoothRegister
        // already true and skips a second registration.
        blueInit();
    }

//==================================================================================================

    @Override
    protected void onResume() {
        super.onResume();

        // The flag pairs each registration with exactly one unregister in onStop, so returning
        // from the background registers the receiver again.
        if(!bluetoothRegister){
            IntentFilter makeFilter = new IntentFilter();
            makeFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            makeFilter.setPriority(999);
            registerReceiver(mReceiver, makeFilter);
            bluetoothRegister = true;
        }

        // The node data comes from the gateway socket, so nothing is loaded or scanned until that
        // connection exists.
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            resume();
        }
    }

//==================================================================================================

    @Override
    protected void onStop() {
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "onStop");
        super.onStop();

        // Any failure to unregister is printed and ignored, and the flag is still cleared so the
        // next onResume registers again.
        if(bluetoothRegister){
            try {
                unregisterReceiver(mReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            bluetoothRegister = false;
        }
    }

//==================================================================================================

    @Override
    protected void onDestroy() {
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "onDestroy");

        // Only destroys the command if finishActivity has not already destroyed it and set it to
        // null.
        if(bltcBTLCommand != null) bltcBTLCommand.doDestroy();

        super.onDestroy();
    }

//========================================== 初始化 View ===========================================

    private void initView(){
        //region UI
        lightDetail = (ListView) findViewById(R.id.list_light_detail);
        updateBtn = (RelativeLayout) findViewById(R.id.button_update);
        updateBtn.setOnClickListener(this);
        // Mesh id 0xff hides the update button, so that node can be viewed but not updated from
        // here. This runs on the UI thread already, so the hide takes effect at once.
        if(meshId == 0xff) runOnUiThread(() -> updateBtn.setVisibility(View.INVISIBLE));
        imgBack = (ImageView) findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);
        dialogMessage = new BltcDialogMessage(this);
        dialogTooFar = new BltcDialogMessage(this);
        noBluetoothMessag = new BltcDialogMessage(this);
        busyDialog = new BltcBusyDialog(this);
        openBluetoothConfirm = new BltcDialogConfirm(this);
        //endregion

        Version = getString(R.string.light_edit_fw_version);
        Kind = getString(R.string.light_edit_type);
        SType = getString(R.string.light_edit_s_type);
        ChipType = getString(R.string.light_edit_chip_type);
        OTACode = getString(R.string.light_edit_ota_code);
        MacAddress = getString(R.string.light_edit_mac_address);
    }

//=========================================== 初始化資料 ============================================

    private void resume(){
        //region resume
        nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
        ShowMessenge.DbgLog(this.getClass().getSimpleName(),"nodeItem: " + nodeItem);

        if(nodeItem != null){
            // An offline node has no firmware data to show, so a dialog explains this and closing
            // it ends the activity.
            if(!nodeItem.isOnline){
                showFWNotRead();
                return;
            }

            // For gateway type 2 with mesh id 255, every row comes straight from the gateway's
            // node data and no BLE scan is started.
            if(eBEE_gateway.mType == 2 && meshId == 255) {
                // resume runs on every onResume, so rows are only created when the list is empty.
                // Later returns, such as back from the OTA screen, keep the existing rows.
                if(lightDetails.size() == 0) {
                    BltcMenuList item = new BltcMenuList();
                    item.mTitle = Version;
                    item.mContent = nodeItem.firmwareRevision;
                    item.Type = BltcMenuList.LIGHT_DETAIL;
                    lightDetails.add(item);

                    BltcMenuList item1 = new BltcMenuList();
                    item1.mTitle = Kind;
                    item1.mContent = nodeItem.getType(nodeItem.typeId);
                    item1.Type = BltcMenuList.LIGHT_DETAIL;
                    lightDetails.add(item1);

                    BltcMenuList item2 = new BltcMenuList();
                    item2.mTitle = SType;
                    item2.mContent = nodeItem.getSType(nodeItem.SType);
                    item2.Type = BltcMenuList.LIGHT_DETAIL;
                    lightDetails.add(item2);

                    BltcMenuList item3 = new BltcMenuList();
                    item3.mTitle = ChipType;
                    item3.mContent = nodeItem.ChipsType;
                    item3.Type = BltcMenuList.LIGHT_DETAIL;
                    lightDetails.add(item3);

                    BltcMenuList item4 = new BltcMenuList();
                    item4.mTitle = OTACode;
                    item4.mContent = nodeItem.OTACode;
                    item4.Type = BltcMenuList.LIGHT_DETAIL;
                    lightDetails.add(item4);

                    BltcMenuList item5 = new BltcMenuList();
                    item5.mTitle = MacAddress;
                    // If the conversion returns an empty string the node's original MAC is kept;
                    // otherwise the converted form replaces it and is what startOTA later sends.
                    String tmpMac = OtaDevice.transferMAC(nodeItem.MAC);
                    if(!tmpMac.equals("")) nodeItem.MAC = tmpMac;
                    item5.mContent = nodeItem.MAC;
                    item5.Type = BltcMenuList.LIGHT_DETAIL;
                    lightDetails.add(item5);
                }
            } else {
                // Placeholder rows with empty content keep the six positions in place so the scan
                // callback can fill them by index.
                if (lightDetails.size() == 0) {
                    BltcMenuList item = new BltcMenuList();
                    item.mTitle = Version;
                    item.mContent = "";
                    item.Type = BltcMenuList.LIGHT_DETAIL;
                    lightDetails.add(item);

                    BltcMenuList item1 = new BltcMenuList();
                    item1.mTitle = Kind;
                    item1.mContent = "";
                    item1.Type = BltcMenuList.LIGHT_DETAIL;
                    lightDetails.add(item1);

                    BltcMenuList item2 = new BltcMenuList();
                    item2.mTitle = SType;
                    item2.mContent = "";
                    item2.Type = BltcMenuList.LIGHT_DETAIL;
                    lightDetails.add(item2);

                    BltcMenuList item3 = new BltcMenuList();
                    item3.mTitle = ChipType;
                    item3.mContent = "";
                    item3.Type = BltcMenuList.LIGHT_DETAIL;
                    lightDetails.add(item3);

                    BltcMenuList item4 = new BltcMenuList();
                    item4.mTitle = OTACode;
                    item4.mContent = "";
                    item4.Type = BltcMenuList.LIGHT_DETAIL;
                    lightDetails.add(item4);

                    BltcMenuList item5 = new BltcMenuList();
                    item5.mTitle = MacAddress;
                    item5.mContent = "";
                    item5.Type = BltcMenuList.LIGHT_DETAIL;
                    lightDetails.add(item5);
                }


                // Motion devices first need fresh data from the gateway. A node-get request is
                // sent and the BLE steps wait for ebee_notifyNodeChange, with the busy dialog
                // shown in the meantime.
                if (nodeItem.typeId == BltcNodesIconListAdapter.TYPE_MOTION) {
                    waitNodeGet = true;
                    eBEE_gateway.socketConnect.sendNodeGet(meshId);
                    busyShow();
                } else {
                    // Other device types go straight to the Bluetooth check. The callback is
                    // installed right after; isBluetoothEnable only posts startConnect, so the
                    // callback is in place before the scan starts.
                    isBluetoothEnable();
                    addBTLCommandListener();
                }
            }

            // A new adapter is built on each resume around the same lightDetails list.
            adapter = new BltcMenuAdapter(this, lightDetails);
            lightDetail.setAdapter(adapter);

            imgBack = (ImageView) findViewById(R.id.image_back);
            imgBack.setOnClickListener(this);
        }
        //endregion resume
    }

//===================================================================================================

    @Override
    protected void ebee_notifyNodeChange(String did, ArrayList nodes) {
        super.ebee_notifyNodeChange(did, nodes);

        // Only reacts to a change from this screen's gateway while a node-get is pending, so
        // unrelated updates don't start a second scan.
        if(did.equals(eBEE_gateway.mDID) && waitNodeGet) {
            waitNodeGet = false;
            busyDismiss();
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            if(nodeItem == null) return;
            // Takes the MAC from the refreshed node rather than the intent, then runs the same
            // Bluetooth check and callback setup as the non-motion path in resume.
            MAC = OtaDevice.transferMAC(nodeItem.MAC);
            isBluetoothEnable();
            addBTLCommandListener();
        }
    }

//=========================================== Button 監聽 ===========================================

    @Override
    public void onClick(View v) {
        //region switch onClick
        switch (v.getId()){
            case R.id.button_update:
                // The update only opens once a BLE scan has matched this light's MAC; until then a
                // tap does nothing.
                if(deviceExist) {
                    startOTA();
                }
                break;

            case R.id.image_back:
                finishActivity();
                break;
        }
        //endregion switch onClick
    }

//===================================================================================================

    private byte[] getByteArrayMeshName(){
        // The first eight hex characters of the UID become four bytes. These are turned into a
        // String with the platform default charset, prefixed with "Smart_" and encoded back as
        // UTF-8.
        byte[] meshName = BltcUtil.hexStringToByteArray(getMeshName(Bleuid));
        String mName = "Smart_"+new String(meshName);
        byte[] realMeshName = null;

        // UTF-8 is a charset every Java platform must support, so the catch is not expected to run
        // and the result is normally non-null.
        try {
            realMeshName = mName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return realMeshName;
    }

//===================================================================================================

    public String getMeshName(String uid){
        // Returns UID characters 0 to 7, which getByteArrayMeshName reads as hex. The UID must
        // have at least 8 characters.
        ShowMessenge.DbgLog(this.getClass().getSimpleName(),"uid.substring(0,8): "+uid.substring(0,8));
        return uid.substring(0,8);
    }

//===================================================================================================

    public String getMeshPwd(String uid){
        // Returns UID characters 8 to 15, which blueInit reads as hex for the password bytes. The
        // UID must have at least 16 characters.
        ShowMessenge.DbgLog(this.getClass().getSimpleName(),"uid.substring(8, 16): "+uid.substring(8, 16));
        return uid.substring(8, 16);
    }

//===================================================================================================

    private void isBluetoothEnable(){
        // Three outcomes: no BLE support shows a dialog that returns to MainActivity, and BLE
        // switched off asks the user to enable it. Otherwise the scan is posted to the handler, so
        // it starts after the current call returns.
        if(!LeBluetooth.getInstance().isSupport(getApplicationContext())){
            showNoBluetooth();
        } else if(!LeBluetooth.getInstance().isEnabled()){
            showBluetoothOpen();
        } else {
            mHandler.post(() -> startConnect());
        }
    }

//===================================================================================================

    private void blueInit(){
        IntentFilter makeFilter = new IntentFilter();
        makeFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        makeFilter.setPriority(999);
        registerReceiver(mReceiver, makeFilter);
        bluetoothRegister = true;

        // The mesh name and password come from the same UID, so both must be read before
        // BltcBTLCommand is created.
        byte[] mName = getByteArrayMeshName();
        byte[] mPwd = BltcUtil.hexStringToByteArray(getMeshPwd(Bleuid));

        // Without a mesh name the command stays null. startConnect and the STATE_ON branch check
        // for null, so no scan starts in that case.
        if(mName != null) {
            bltcBTLCommand = new BltcBTLCommand(this, getAssets(), mName, mPwd);

            bltcBTLCommand.addOTAEventListener();
        } else ShowMessenge.DbgLog(this.getClass().getSimpleName(), "read mesh name failed");
    }

//===================================================================================================

    private void addBTLCommandListener(){
        bltcBTLCommand.setBTLCommandCallback(new BltcBTLCommand.BTLCommandCallback() {
            @Override
            public void NewLightsCallback(ArrayList<NodeItem> nodeItems){
                // Results that arrive before the LE_SCAN event, or after onActivityResult clears
                // scan, are ignored.
                if (scan) {
                    int devIndex = -1;

                    // Finds the first scanned node whose mac equals MAC. deviceExist is never
                    // reset here, so once set it stays true for later batches.
                    for (int index = 0; index < nodeItems.size(); index++) {
                        if (nodeItems.get(index).mac.equals(MAC)) {
                            devIndex = index;
                            deviceExist = true;
                            break;
                        }
                    }

                    if (deviceExist) {
                        // devIndex is -1 only when deviceExist was set by an earlier batch and
                        // this batch lacks the MAC; that case shows the too-far dialog.
                        if (devIndex != -1) {
                            nodeItem.meshOTA = nodeItems.get(devIndex).meshOTA;
                            nodeItem.version = nodeItems.get(devIndex).version;
                            nodeItem.typeId = nodeItems.get(devIndex).typeId;
                            // nodeItem.SType receives the result of getSType on the scanned value,
                            // while the sub-type row shows the scanned value unchanged.
                            nodeItem.SType = nodeItem.getSType(nodeItems.get(devIndex).SType);
                            nodeItem.chipsType = nodeItems.get(devIndex).chipsType;
                            nodeItem.mac = nodeItems.get(devIndex).mac;

                            lightDetails.get(version).mContent = nodeItems.get(devIndex).version;
                            lightDetails.get(kind).mContent = nodeItem.getType(nodeItems.get(devIndex).typeId);
                            lightDetails.get(stype).mContent = nodeItems.get(devIndex).SType;

                            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "new light callback chipsType: " + Integer.toHexString(nodeItems.get(devIndex).chipsType));
                            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "meshOTA: " + Integer.toHexString(nodeItems.get(devIndex).meshOTA));
                            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "mac: " + nodeItems.get(devIndex).mac);
                            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "SType: " + nodeItems.get(devIndex).SType);

                            // Chip type display depends on the OTA code. For code 4 and for
                            // unknown codes, a version suffix below "H" (e.g. node "V0.G") makes
                            // updateEnable true and the row shows "0x0"; otherwise the chip type
                            // is padded to two hex digits. Codes 3 and 0x20 always show the padded
                            // value.
                            if (nodeItem.meshOTA == 4) {//0x04
                                if (updateEnable(nodeItems.get(devIndex).version, "V0.H")) {
                                    lightDetails.get(chiptype).mContent = "0x0";
                                } else {
                                    // "00".substring pads the hex to two digits: chipsType 5 gives
                                    // "5" of length 1, so one "0" is prefixed and the row reads
                                    // "0x05"; 0x1A reads "0x1a", as toHexString is lowercase.
                                    lightDetails.get(chiptype).mContent = "0x" + "00".substring(0, 2 - Integer.toHexString(nodeItems.get(devIndex).chipsType).length()) + Integer.toHexString(nodeItems.get(devIndex).chipsType);
                                }
                            } else if (nodeItem.meshOTA == 3) {
                                lightDetails.get(chiptype).mContent = "0x" + "00".substring(0, 2 - Integer.toHexString(nodeItems.get(devIndex).chipsType).length()) + Integer.toHexString(nodeItems.get(devIndex).chipsType);
                            } else if (nodeItem.meshOTA == 0x20) {
                                lightDetails.get(chiptype).mContent = "0x" + "00".substring(0, 2 - Integer.toHexString(nodeItems.get(devIndex).chipsType).length()) + Integer.toHexString(nodeItems.get(devIndex).chipsType);
                            } else {
                                if (updateEnable(nodeItems.get(devIndex).version, "V0.H")) {
                                    lightDetails.get(chiptype).mContent = "0x0";
                                } else {
                                    lightDetails.get(chiptype).mContent = "0x" + "00".substring(0, 2 - Integer.toHexString(nodeItems.get(devIndex).chipsType).length()) + Integer.toHexString(nodeItems.get(devIndex).chipsType);
                                }
                            }

                            // Only OTA codes 4, 3 and 0x20 are shown, padded the same way: 4 gives
                            // "0x04" and 0x20 gives "0x20". Any other code shows "0x0".
                            if (nodeItems.get(devIndex).meshOTA == 4 ||
                                    nodeItems.get(devIndex).meshOTA == 3 ||
                                    nodeItems.get(devIndex).meshOTA == 0x20) {
                                lightDetails.get(otacode).mContent = "0x" + "00".substring(0, 2 - Integer.toHexString(nodeItems.get(devIndex).meshOTA).length()) + Integer.toHexString(nodeItems.get(devIndex).meshOTA);
                            } else {
                                lightDetails.get(otacode).mContent = "0x0";
                            }

                            lightDetails.get(mac).mContent = nodeItems.get(devIndex).mac;

                            // The callback may not run on the UI thread, so the adapter refresh is
                            // posted there.
                            runOnUiThread(() -> adapter.notifyData(lightDetails));
                        } else showTooFar();
                    } else {
                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "device not exist");
                        showTooFar();
                    }
                }
            }

//===================================================================================================

            @Override
            public void getInfo(String action, String info, String mac) {
                switch (action){
                    case "LE_SCAN":
                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "getInfo LE_SCAN");
                        scan = true;
                        noDevice = false;
                        break;

                    // noDevice is still true if LE_SCAN never arrived. Otherwise the node version
                    // is compared with the bundled file for its OTA code: code 3 uses the 03 file,
                    // and 4 or any code other than 0x20 uses the 04 file. Code 0x20 skips the
                    // check.
                    case "LE_SCAN_COMPLETED":
                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "getInfo LE_SCAN_COMPLETED");
                        busyDismiss();
                        if(noDevice) showTooFar();
                        else {
                            if (nodeItem.meshOTA == 4) {
                                // When the bundled file is not newer, showNotNeedUpdate greys out
                                // and disables the update button once the dialog closes.
                                if (!(updateEnable(nodeItem.version, bltcBTLCommand.getFileVersion_04()))) showNotNeedUpdate();
                            } else if (nodeItem.meshOTA == 3) {
                                if (!(updateEnable(nodeItem.version, bltcBTLCommand.getFileVersion_03()))) showNotNeedUpdate();
                            } else if (nodeItem.meshOTA != 0x20) {
                                if (!(updateEnable(nodeItem.version, bltcBTLCommand.getFileVersion_04()))) showNotNeedUpdate();
                            }
                        }
                        break;

                    // A timeout ends the busy state and shows the too-far dialog, which ends the
                    // activity when closed.
                    case "LE_SCAN_TIMEOUT":
                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "getInfo LE_SCAN_TIMEOUT");
                        busyDismiss();
                        showTooFar();
                        break;
                }
            }

//===================================================================================================

            @Override
            public void otaFinish(NodeItem item) {

            }
        });
    }

//===================================================================================================

    private void startConnect(){
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "startConnect");
        // Needs both a MAC to look for and a built command. The busy dialog stays up until a
        // scan-completed or timeout event dismisses it.
        if(MAC != null && bltcBTLCommand != null) {
            bltcBTLCommand.startScanMac(0, MAC, false);
            busyShow();
        }
    }

//=========================================== BroadcastReceiver =====================================

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            ShowMessenge.DbgLog(this.getClass().getSimpleName(),"正在打開藍芽");
                            break;

                        case BluetoothAdapter.STATE_ON:
                            ShowMessenge.DbgLog(this.getClass().getSimpleName(),"藍芽開啟");
                            // When Bluetooth comes on, for example after the user accepted the
                            // enable prompt, the scan starts without further input.
                            if(bltcBTLCommand != null) mHandler.post(() -> startConnect());
                            break;

                        case BluetoothAdapter.STATE_TURNING_OFF:
                            ShowMessenge.DbgLog(this.getClass().getSimpleName(),"正在關閉藍芽");
                            break;

                        case BluetoothAdapter.STATE_OFF:
                            ShowMessenge.DbgLog(this.getClass().getSimpleName(),"藍芽關閉");
                            break;
                    }
                    break;
            }
        }
    };

//===================================================================================================

    // Compares the part after the first '.' of both versions; true when the file version is newer
    private boolean updateEnable(String nodeVersion, String fileVersion){
        // Commas replace dots because split takes a regex, where a bare "." would match every
        // character. Each version must contain a dot, or index 1 is out of range.
        String otaVer = fileVersion.replace('.', ',');
        String nodeVer = nodeVersion.replace('.', ',');

        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "otaVer: " + otaVer.split(",")[1] + ", nodeVer: " + nodeVer.split(",")[1]);
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "compareTo: " + otaVer.split(",")[1].compareTo(nodeVer.split(",")[1]));

        // The longer part counts as the later one; parts of equal length are compared as text.
        // Node "V0.G" against file "V0.H" gives "H".compareTo("G") = 1, so an update is offered.
        // Equal suffixes give 0, so no update.
        String otaPart = otaVer.split(",")[1], nodePart = nodeVer.split(",")[1];
        return otaPart.length() != nodePart.length() ? otaPart.length() > nodePart.length() : otaPart.compareTo(nodePart) > 0;
    }

//===================================================================================================

    private void showFWNotRead(){
        // A fresh dialog is created here each time, replacing the instance created in initView.
        dialogMessage = new BltcDialogMessage(this);
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.light_edit_alert_fw_get));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(view -> {
            runOnUiThread(() -> dialogMessage.dismiss());
            finishActivity();
        });
        dialogMessage.setOnCancelListener(dialog -> {
            runOnUiThread(() -> dialogMessage.dismiss());
            finishActivity();
        });
        // The isFinishing check keeps a dialog from being shown on an activity that is already
        // closing.
        if(!isFinishing()) runOnUiThread(() -> dialogMessage.show());
    }

//===================================================================================================

    private void showNotNeedUpdate(){
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.light_edit_message_no_need_update));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        // Closing this dialog does not end the activity; the details stay visible but the update
        // button is disabled and greyed.
        dialogMessage.setOnButtonClickListener(view -> runOnUiThread(() -> {dialogMessage.dismiss(); updateBtn.setEnabled(false);updateBtn.setBackgroundResource(R.drawable.icon_button_gray);}));
        dialogMessage.setOnCancelListener(dialog -> runOnUiThread(() -> {dialogMessage.dismiss(); updateBtn.setEnabled(false);updateBtn.setBackgroundResource(R.drawable.icon_button_gray);}));
        if(!isFinishing()) runOnUiThread(() -> dialogMessage.show());
    }

//===================================================================================================

    private void showBluetoothOpen(){
        openBluetoothConfirm.setTitle(getString(R.string.bt_enable_bluetooth_title));
        openBluetoothConfirm.setMessage(getString(R.string.bt_enable_bluetooth_message));
        openBluetoothConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        openBluetoothConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                // Only requests Bluetooth to turn on; the scan starts from the receiver's STATE_ON
                // branch, not from here.
                LeBluetooth.getInstance().enable(getApplicationContext());
            }

            @Override
            public void onNegativeButtonClick(View view) {
                // Declining Bluetooth closes the screen, because the page needs a BLE scan to read
                // the light.
                runOnUiThread(() -> openBluetoothConfirm.dismiss());
                finishActivity();
            }
        });

        openBluetoothConfirm.setOnCancelListener(dialog -> {
            runOnUiThread(() -> openBluetoothConfirm.dismiss());
            finishActivity();
        });
        if(!isFinishing()) runOnUiThread(() -> openBluetoothConfirm.show());
    }

//===================================================================================================

    private void showNoBluetooth(){
        noBluetoothMessag.setTitle(getString(R.string.ebee_warning_title));
        noBluetoothMessag.setMessage(getString(R.string.bt_alert_not_support_bluetooth));
        noBluetoothMessag.setButtonName(getString(R.string.button_i_know));
        noBluetoothMessag.setOnButtonClickListener(view -> {
            runOnUiThread(() -> noBluetoothMessag.dismiss());
            // Unlike the other dialogs, this one goes to MainActivity instead of only finishing
            // this screen.
            goActivity(MainActivity.class);
        });
        noBluetoothMessag.setOnCancelListener(dialog -> {
            runOnUiThread(() -> noBluetoothMessag.dismiss());
            goActivity(MainActivity.class);
        });
        if(!isFinishing()) runOnUiThread(() -> noBluetoothMessag.show());
    }

//===================================================================================================

    private void showTooFar(){
        dialogTooFar.setTitle(getString(R.string.ebee_warning_title));
        dialogTooFar.setMessage(getString(R.string.light_update_message_too_far));
        dialogTooFar.setButtonName(getString(R.string.button_i_know));
        dialogTooFar.setOnButtonClickListener(view -> {
            runOnUiThread(() -> dialogTooFar.dismiss());
            finishActivity();
        });
        dialogTooFar.setOnCancelListener(dialog -> {
            runOnUiThread(() -> dialogTooFar.dismiss());
            finishActivity();
        });
        if(!isFinishing()) runOnUiThread(() -> dialogTooFar.show());
    }

//===================================================================================================

    private void startOTA(){
        // Passes the position, mesh id and node MAC through to the OTA screen, whose result comes
        // back through onActivityResult.
        Intent intent = new Intent(this, BltcLightOTAActivity.class);
        intent.putExtra("POSITION", eBEE_position);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("Mac address", nodeItem.MAC);
        startActivityForResult(intent, LIGHTOTA);
    }

//===================================================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Clears scan so scan results are ignored until the next LE_SCAN event. MAC is then
        // replaced with the address the OTA screen returns, converted as in onCreate.
        activityResult = true;
        scan = false;
        MAC = data.getStringExtra("Mac address");
        MAC = OtaDevice.transferMAC(MAC);
        ShowMessenge.DbgLog(this.getClass().getSimpleName(),"MAC: "+MAC);
    }

//===================================================================================================

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs the same teardown as the back image before the default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) finishActivity();

        return super.onKeyDown(keyCode, event);
    }

//===================================================================================================

    private void finishActivity(){
        if(bltcBTLCommand != null){
            // Teardown is posted to the handler, so it runs after the current callback. The static
            // command is set to null so onDestroy does not destroy it a second time.
            mHandler.post(() -> {
                bltcBTLCommand.removeEventListener();
                bltcBTLCommand.doDestroy();
                bltcBTLCommand = null;
                finish();
            });
        } else finish();
    }

//===================================================================================================

    private void busyShow(){
        // Shows the dialog only when none is up and the activity is not closing, so repeated calls
        // cannot stack dialogs.
        if(!isFinishing() && busyCnt == 0){
            busyCnt++;
            runOnUiThread(() -> busyDialog.show());
        }
    }

    private void busyDismiss(){
        // Does nothing when no busy dialog was counted, so extra dismiss calls are harmless.
        if(busyCnt > 0){
            busyCnt--;
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }

//===================================================================================================

}
