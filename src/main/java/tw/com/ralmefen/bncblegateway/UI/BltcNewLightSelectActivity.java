/*
 * Lets the user pick newly discovered lights and remotes near a gateway and add them to that
 * gateway's mesh. When the gateway socket is ready, resume() loads the known nodes and checks
 * Bluetooth, and scanNewLight() puts the gateway into pair mode. Nodes it reports through
 * ebee_notifyPairNode fill the checkbox list. When isNewVer is set, a local BLE scan also runs,
 * and its results can bring up a dialog that leads to the light update screen. Confirm sends the
 * selected MACs in batches of eight. Each SOCKET_ADD notification sends the next batch, and
 * selected remotes are handled in a later phase driven by addRemote and existRemote. The flow ends
 * through addNodesSuccess, or through a failure dialog, and then finish().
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.telink.bluetooth.LeBluetooth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Bluetooth.BltcBTLCommand;
import tw.com.ralmefen.bncblegateway.Bluetooth.TelinkLightService;
import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Gateway events arrive through the inherited ebee_* callbacks, and each override acts only when
 * the event's did matches eBEE_gateway.mDID.
 */
public class BltcNewLightSelectActivity extends Bltc_eBEEActivity {
    /**
     * Delay before the busy dialog is dismissed after a scan starts: 13 * 1000 = 13000 ms.
     */
    private static final int SCAN_NEW_LIGHT_SECOND = 13;
    private static final int SCAN_BUSY_DISMISS_SECOND = 13;
    /**
     * Delay before the local BLE scan starts in scanNewLight and reScanNewLight when isNewVer is
     * set: 5 * 1000 = 5000 ms.
     */
    private static final int SCAN_OLD_LIGHT_SECOND = 5;
    /**
     * How long getRemoteRunnable waits for the selected remotes to be reported back: 15 * 1000 =
     * 15000 ms.
     */
    private static final int ADD_REMOTE_TIMEOUT = 15;
    private NewLightListAdapter newLightListAdapter;
    /**
     * Backs the list. Adapter row 0 is "select all" and row n shows newLights[n - 1], so every
     * index in the adapter and the click listener is shifted by one.
     */
    private ArrayList<NewLight> newLights;
    /**
     * Posted 5 s after addNodesSuccess. The failure, add-failed and pair-stop dialogs cancel it so
     * the screen stays open until the user responds.
     */
    private Runnable succeedRunnable;
    private TextView debugTxv;
    private Runnable rescanClickRunnable;
    private Runnable countRunnable;
    private Runnable backRunnable;
    private Runnable addRemoteRunnable;
    private Runnable getRemoteRunnable;
    private Runnable busyDismissRunnable;

    /**
     * Holds the scan, busy, success and update-screen timers; onPause and onDestroy clear
     * everything queued on it.
     */
    private Handler mHandler = new Handler();
    /**
     * Only ever cleared here; nothing shown posts to it.
     */
    private Handler mCountingHandler = new Handler();
    /**
     * True while a scan is expected. The first SOCKET_NOTIFY seen while true exits pair mode, and
     * later ones are read as add results.
     */
    private boolean pairMode = true;
    /**
     * Holds the remote timeout, the back-navigation delay and the title-tap reset; onPause does
     * not clear it.
     */
    public Handler handler = new Handler();
    /**
     * Running total of failed nodes, added up from the id values of SOCKET_ADD events and bumped
     * by one on a remote timeout.
     */
    private int failLights;
    /**
     * Stays at 0 or 1, so repeated busyShow calls open a single dialog and one busyDismiss closes
     * it.
     */
    private int busyCnt;
    /**
     * addRemote marks the second phase, where remotes are added; existRemote marks that remotes
     * were selected in the first phase; Broadcast mirrors the gateway's broadcast state; showing
     * and oldLightShow keep the old-light dialog from opening twice.
     */
    private boolean oldLightShow, rescanClick, showInfo, Broadcast, bluetoothRegister, isNewVer, debugMode, addRemote, existRemote, scanLight, showing, backstage;
    /**
     * Static and recreated in every onCreate. finish(), the back key and the back button tear it
     * down and set it to null, so later uses check for null.
     */
    public static BltcBTLCommand bltcBTLCommand;
    /**
     * Nodes from the local BLE scan that updateEnable accepts. Each scan clears it, and
     * notifyDataSetChanged removes any entry that reappears as a new light.
     */
    public static ArrayList<NodeItem> oldLights = new ArrayList<>();
    private Context mContext;
    /**
     * During the remote phase, collects the remote-type nodes the gateway reports, without
     * duplicate MACs, for matching against addRemotes.
     */
    private ArrayList<NewLight> lights;
    /**
     * Remotes checked by the user. isExist is set once the gateway reports each one.
     */
    private ArrayList<NewRemote> addRemotes;
    /**
     * Known gateway nodes keyed by the string form of meshId; filled in resume().
     */
    private HashMap<String, NodeItem> nodeItemHashMap;

    private BltcDialogMessage noBluetoothMessag
            , failedsMessage
            , addFailedMessage
            , pairStopMessage
            , exceedMessage;
    private BltcDialogConfirm openBluetoothConfirm
            , dialogConfirm;
    private BltcBusyDialog busyDialog;
    private BltcDialogInfo dialogAddLight;

    /**
     * macS holds comma-joined MAC batches of up to eight entries, and macSize is the batch count.
     * macCnt indexes the batch in progress, and titleCnt counts title taps.
     */
    private String[] macS;
    private int macSize;
    private int titleCnt;
    private int macCnt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_new_light_select);
        // The gateway position comes from the "POSITION" extra and defaults to 0.
        eBEE_position = getIntent().getIntExtra("POSITION", 0);

        // Resets every flag and counter on each creation, because the same fields drive both add
        // phases and the scan dialogs.
        oldLightShow = false;
        rescanClick = false;
        showInfo = false;
        Broadcast = false;
        bluetoothRegister = false;
        isNewVer = false;
        debugMode = false;
        addRemote = false;
        existRemote = false;
        scanLight = true;
        showing = false;
        failLights = 0;
        titleCnt = 0;
        macCnt = 0;
        busyCnt = 0;

        lights = new ArrayList<>();
        addRemotes = new ArrayList<>();
        newLights = new ArrayList<>();
        nodeItemHashMap = new HashMap<>();
        // Replaces the static BLE command object with one bound to this activity.
        bltcBTLCommand = new BltcBTLCommand(this, getAssets());
        newLightListAdapter = new NewLightListAdapter(this);
        succeedRunnable = () -> {
            if (dialogAddLight != null) runOnUiThread(() -> dialogAddLight.dismiss());
            finish();
        };
        // Re-enables the refresh icon. reScanNewLight posts it 20 s after its BLE scan starts, and
        // ebee_notifyBroadcast(false) also clears the flag directly.
        rescanClickRunnable = () -> rescanClick = false;

        debugTxv = findViewById(R.id.text_debug);
        ListView newLightListView = findViewById(R.id.list_new_device);
        newLightListView.setAdapter(newLightListAdapter);
        // Back, refresh, title and confirm all go through onClickListener, which switches on the
        // view id.
        findViewById(R.id.button_back_select_new_light).setOnClickListener(onClickListener);
        findViewById(R.id.image_refresh).setOnClickListener(onClickListener);
        findViewById(R.id.text_select_new_light_label).setOnClickListener(onClickListener);
        findViewById(R.id.button_confirm).setOnClickListener(onClickListener);
        mContext = this;
        failedsMessage = new BltcDialogMessage(mContext);
        addFailedMessage = new BltcDialogMessage(mContext);
        pairStopMessage = new BltcDialogMessage(mContext);
        busyDialog = new BltcBusyDialog(mContext);
        dialogConfirm = new BltcDialogConfirm(mContext);
        openBluetoothConfirm = new BltcDialogConfirm(mContext);
        noBluetoothMessag = new BltcDialogMessage(mContext);
        exceedMessage = new BltcDialogMessage(mContext);
        // Sets both buttons of the shared confirm dialog to plain dismiss before any other use
        // installs its own listener.
        setDialogConfirm();
        busyDismissRunnable = () -> busyDismiss();
        // Fires when the selected remotes are not confirmed within ADD_REMOTE_TIMEOUT. It leaves
        // the remote phase and counts one more failure before ending the flow. For example,
        // failLights 2 becomes 3, and addNodesSuccess("3") shows the failure dialog.
        getRemoteRunnable = () -> {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "getRemoteRunnable");
            addRemote = false;
            existRemote = false;
            failLights += 1;
            addNodesSuccess(String.valueOf(failLights));
        };
    }

    /**
     * Restores the shared confirm dialog to a plain warning with dismiss-only buttons.
     * ebee_disconnect calls it again because showOldLightExist replaces the listener on the same
     * dialog.
     */
    public void setDialogConfirm() {
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }

            @Override
            public void onNegativeButtonClick(View v) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If the app was sent to the background, the screen closes at once instead of scanning.
        backstage = eBEEApplication.isBackstage;

        if (backstage) finish();
        else {
            // The OTA event listener and the BLE callback are set up here, before resume() can
            // start any scan whose results they must receive.
            bltcBTLCommand.setOnlyVersion(true);
            bltcBTLCommand.addOTAEventListener();
            bluetoothScan();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resume() needs an open socket. Without one, ebee_open_port calls resume() once the
        // gateway's port opens.
        if (!backstage && eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            resume();
        }
    }

    @Override
    protected void ebee_open_port(P2P_Port port) {
        super.ebee_open_port(port);
        if (port.did.equals(eBEE_gateway.mDID)) resume();
    }

    private void resume() {
        // Reads the firmware check result. isNewVer then chooses enterPairMode(1) plus a local BLE
        // scan, or enterPairMode(0) alone.
        BltcFWUpdateCheck bltcFWUpdateCheck = new BltcFWUpdateCheck(this, this, eBEE_position, eBEE_gateway, 1, null, null);
        isNewVer = bltcFWUpdateCheck.getNewVer();
        ShowMessenge.DbgLog(getClass().getSimpleName(), "getNewVersion: " + isNewVer);
        // Indexes the current gateway nodes by meshId. A later resume() overwrites entries with
        // the same key.
        for (int x = 0; x < eBEE_gateway.socketConnect.NODES.size(); x++) {
            NodeItem node = eBEE_gateway.socketConnect.NODES.get(x);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "nodeItem: " + node.toString());
            nodeItemHashMap.put(String.valueOf(node.meshId), node);
        }
        // Empties the list and its checkboxes before the new scan starts.
        newLights.clear();
        newLightListAdapter.clearCheckBox();
        newLightListAdapter.notifyListDataChanged();
        isBluetoothEnable();
    }

    /**
     * If BLE is unsupported, it shows a message and returns without registering the receiver.
     * Otherwise it registers the receiver and then scans now, or asks the user to turn Bluetooth
     * on; the receiver starts the scan when the adapter reports STATE_ON.
     */
    private void isBluetoothEnable() {
        if (!LeBluetooth.getInstance().isSupport(getApplicationContext())) {
            showNoBluetooth();
            return;
        }

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // A high priority for the state-change filter; registration happens on every resume().
        filter.setPriority(999);
        this.registerReceiver(mReceiver, filter);
        bluetoothRegister = true;

        ShowMessenge.DbgLog(getClass().getSimpleName(), "bluetooth " + LeBluetooth.getInstance().isEnabled());
        if (!LeBluetooth.getInstance().isEnabled()) {
            showBluetoothOpen();
        } else {
            scanNewLight();
        }
    }

    /**
     * Only STATE_ON acts. It starts the new-light scan when scanLight is set, and otherwise shows
     * the old-light dialog. The other states are only logged.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                    case BluetoothAdapter.STATE_OFF:
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "藍芽關閉");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "正在關閉藍芽");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "藍芽開啟");
                        if (scanLight) scanNewLight();
                        else showOldLightExist();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "正在打開藍芽");
                        break;
                }
            }
        }
    };

    /**
     * The gateway reports nodes while in pair mode. In the remote phase, the report is used to
     * confirm the selected remotes. Otherwise it becomes list candidates through
     * notifyDataSetChanged.
     */
    @Override
    protected void ebee_notifyPairNode(final String did, ArrayList<NodeItem> nodes) {
        super.ebee_notifyPairNode(did, nodes);
        if (did.equals(eBEE_gateway.mDID)) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), nodes.toString());
            if (addRemote) {
                // Collects remote-type nodes whose MAC is not yet in lights. When a name contains
                // '*', the first character is dropped.
                for (int i = 0; i < nodes.size(); i++) {
                    boolean exit = false;
                    for (int j = 0; j < lights.size(); j++) {
                        if (lights.get(j).mac.equals(nodes.get(i).mac)) exit = true;
                    }
                    if (!exit && nodes.get(i).typeId == BltcNodesIconListAdapter.TYPE_REMOTE) {
                        NewLight newLight = new NewLight();
                        newLight.meshId = nodes.get(i).meshId;
                        if (nodes.get(i).nodeName.contains("*")) newLight.nodeName = nodes.get(i).nodeName.substring(1);
                        else newLight.nodeName = nodes.get(i).nodeName;
                        newLight.mac = nodes.get(i).mac;
                        newLight.typeId = nodes.get(i).typeId;
                        newLight.isChecked = false;
                        lights.add(newLight);
                    }
                }

                // Marks every selected remote whose MAC has been reported. exist is true if at
                // least one matched.
                boolean exist = false;
                for (int i = 0; i < lights.size(); i++) {
                    for (int j = 0; j < addRemotes.size(); j++) {
                        if (lights.get(i).mac.equals(addRemotes.get(j).mac)) {
                            addRemotes.get(j).isExist = true;
                            exist = true;
                        }
                    }
                }

                // Each report restarts the 15 s timeout, so it measures time since the last
                // report.
                handler.removeCallbacks(getRemoteRunnable);
                handler.postDelayed(getRemoteRunnable, ADD_REMOTE_TIMEOUT * 1000);
                // On a match, the timeout is cancelled. After 3 s, changeSelectedLightToUserMesh
                // runs again; with addRemote set, it sends the remote MACs. Reposting on each
                // report means a burst of reports within 3 s triggers the call only once.
                if (exist) {
                    if (addRemoteRunnable == null) {
                        addRemoteRunnable = () -> {
                            newLightListAdapter.notifyListDataChanged();
                            changeSelectedLightToUserMesh();
                        };
                    }
                    handler.removeCallbacks(getRemoteRunnable);
                    mHandler.removeCallbacks(addRemoteRunnable);
                    mHandler.postDelayed(addRemoteRunnable, 3000);
                }
            } else notifyDataSetChanged(nodes);
        }
    }

    /**
     * While the gateway broadcasts, the busy dialog stays up. When the broadcast stops, refresh is
     * re-enabled, the busy dialog closes after 1 s, and an old-light dialog deferred by
     * bluetoothScan is shown if it is not already open.
     */
    @Override
    protected void ebee_notifyBroadcast(String did, boolean isON) {
        super.ebee_notifyBroadcast(did, isON);
        if (did.equals(eBEE_gateway.mDID)) {
            Broadcast = isON;
            if (!isON) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "Broadcast stop");
                rescanClick = false;
                mHandler.postDelayed(busyDismissRunnable, 1000);
                if (oldLightShow && !showing) showOldLightExist();
            } else {
                busyShow();
            }
        }
    }

    @Override
    protected void ebee_notifyChange(String did, int type, String id) {
        super.ebee_notifyChange(did, type, id);
        if (did.equals(eBEE_gateway.mDID)) {
            switch (type) {
                // Ignored in the remote phase. The first notify while pairMode is set exits pair
                // mode, except in debug mode. Later notifies end the flow, with id read as the
                // failed count.
                case GatewayItem.SOCKET_NOTIFY:
                    if (!addRemote) {
                        if (pairMode) {
                            if (!debugMode) {
                                pairMode = false;
                                eBEE_gateway.socketConnect.exitPairMode();
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyChange exitPairMode");
                            }
                        } else {
                            addNodesSuccess(id);
                        }
                    }
                    break;
                // One batch has been added. For example, with macSize 3: the first ADD sets macCnt
                // 1 and sends macS[1]; the second sets 2 and sends macS[2]; the third sets 3 and
                // ends the flow. An empty id adds 0 failures, and Integer.parseInt throws
                // NumberFormatException on non-numeric text.
                case GatewayItem.SOCKET_ADD:
                    macCnt += 1;
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "macCnt: " + macCnt);
                    if (macCnt < macSize) {
                        if (macS.length > 0) {
                            if (!macS[macCnt].equals("")) {
                                // The lambda reads macCnt when it runs 500 ms later, not when it
                                // is posted.
                                handler.postDelayed(() -> {
                                    eBEE_gateway.socketConnect.addUnpairNodes(macS[macCnt]);
                                }, 500);
                            }
                            showPercent();
                        }
                        failLights += (id.equals("") ? 0 : Integer.parseInt(id));
                    } else {
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "existRemotee: " + existRemote);
                        // Selected remotes are still pending, so the light phase hands over to the
                        // remote phase. Exiting pair mode here leads ebee_notifyPairMode(false) to
                        // re-enter pair mode 0 with addRemote set.
                        if (existRemote) {
                            failLights += (id.equals("") ? 0 : Integer.parseInt(id));
                            showNewLightInfo();
                            addRemote = true;
                            eBEE_gateway.socketConnect.exitPairMode();
                        } else {
                            failLights += (id.equals("") ? 0 : Integer.parseInt(id));
                            addNodesSuccess(String.valueOf(failLights));
                        }
                    }
                    break;
                case GatewayItem.WEBAPI_FAIL:
                    runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(mContext, getString(R.string.ebee_alert_web_api_command_failed)));
                    break;
            }
        }
    }

    /**
     * super is not called here. In the remote phase, pair mode is re-entered whenever it turns
     * off, and the 15 s timeout starts once it is on. Outside that phase, pair mode turning off
     * restarts the scan in debug mode and shows the pair-stop message otherwise.
     */
    @Override
    protected void ebee_notifyPairMode(String did, boolean isPairMode) {
        if (eBEE_gateway.mDID.equals(did)) {
            if (debugMode) {
                if (addRemote) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "inPairMode: " + isPairMode);
                    if (!isPairMode) eBEE_gateway.socketConnect.enterPairMode(0);
                } else {
                    if (!isPairMode) {
                        // In debug mode, a pair-mode-off event (such as the one caused by the
                        // title toggle) clears the list and scans again.
                        mHandler.postDelayed(busyDismissRunnable, 500);
                        newLights.clear();
                        newLightListAdapter.notifyListDataChanged();
                        scanNewLight();
                    }
                }
            } else {
                if (addRemote) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "inPairMode: " + isPairMode);
                    if (!isPairMode) eBEE_gateway.socketConnect.enterPairMode(0);
                    else {
                        handler.postDelayed(getRemoteRunnable, ADD_REMOTE_TIMEOUT * 1000);
                    }
                } else {
                    if (!isPairMode) {
                        showPairModeStop();
                    }
                }
            }
        }
    }

    @Override
    protected void ebee_disconnect(String did, String reason) {
        super.ebee_disconnect(did, reason);
        if (did.equals(eBEE_gateway.mDID)) {
            // These three reasons show their raw text in the shared confirm dialog after
            // setDialogConfirm resets its buttons. Any other reason except "Add Light Failed" is
            // ignored.
            if ((reason.equals("Full")) || (reason.equals("Offline")) || (reason.equals("Not found device"))) {
                setDialogConfirm();
                dialogConfirm.setMessage(reason);
                if (!isFinishing()) runOnUiThread(() -> dialogConfirm.show());
            } else if (reason.equals("Add Light Failed")) {
                showAddFailed();
            }
        }
    }

    /**
     * Closes the busy dialog and unregisters the Bluetooth receiver. The try block handles the
     * IllegalArgumentException Android throws when the receiver is not registered, since
     * bluetoothRegister is also set in showOldLightExist without registering.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (busyDialog != null) busyDismiss();
        if (bluetoothRegister) {
            try {
                unregisterReceiver(mReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves pair mode and cancels every mHandler timer, including a pending succeedRunnable or
     * update-screen launch. Timers on handler keep running.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) eBEE_gateway.socketConnect.exitPairMode();
        mHandler.removeCallbacksAndMessages(null);
        mCountingHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        mCountingHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        bluetoothRegister = false;
        super.onDestroy();
    }

    /**
     * Linear search by display name, stopping at the first match. Returns false on an empty list.
     */
    private boolean isNewLightsExistName(String name) {
        boolean result = false;
        for (NewLight newLight : newLights) {
            if (newLight.nodeName.equals(name)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Linear search by MAC, stopping at the first match.
     */
    private boolean isNewLightsExistMac(String mac) {
        boolean result = false;
        for (NewLight newLight : newLights) {
            if (newLight.mac.equals(mac)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean isNewLightsAllChecked() {
        // Starts false for an empty list, so "select all" is never shown checked when there is
        // nothing to select.
        boolean allChecked = newLights.size() != 0;
        for (int i = 0; i < newLights.size(); i++) {
            if (!newLights.get(i).isChecked) {
                allChecked = false;
                break;
            }
        }

        return allChecked;
    }

    private int getSelectCount() {
        int count = 0;
        for (int i = 0; i < newLights.size(); i++) {
            if (newLights.get(i).isChecked) count += 1;
        }

        return count;
    }

    /**
     * Returns true for an empty addRemotes, because no entry can clear the flag.
     */
    private boolean isexistRemotee() {
        boolean isexistRemotee = true;
        for (int i = 0; i < addRemotes.size(); i++) {
            if (!addRemotes.get(i).isExist) isexistRemotee = false;
        }
        return isexistRemotee;
    }

    /**
     * Starts a fresh pair-mode scan. With isNewVer, the BLE scan starts after 5 s and removes the
     * 13 s busyDismissRunnable. The busy dialog then stays up until ebee_notifyBroadcast(false) or
     * another dismiss. Without isNewVer, it closes at 13 s.
     */
    private void scanNewLight() {
        newLights.clear();
        lights.clear();
        oldLights.clear();
        newLightListAdapter.clearCheckBox();
        newLightListAdapter.notifyListDataChanged();
        busyShow();

        Runnable runnable = () -> {
            if (bltcBTLCommand != null) bltcBTLCommand.startScan(0);
            mHandler.removeCallbacks(busyDismissRunnable);
            busyShow();
        };
        // Set before entering pair mode, so the first SOCKET_NOTIFY after this is treated as the
        // end of pairing.
        pairMode = true;
        if (isNewVer) {
            mHandler.postDelayed(runnable, SCAN_OLD_LIGHT_SECOND * 1000);
            eBEE_gateway.socketConnect.enterPairMode(1);
        } else {
            eBEE_gateway.socketConnect.enterPairMode(0);
        }
        mHandler.postDelayed(busyDismissRunnable, SCAN_NEW_LIGHT_SECOND * 1000);
    }

    /**
     * Like scanNewLight, but asks the gateway to rescan instead of entering pair mode. It clears
     * showing and oldLightShow so the old-light dialog can appear again. rescanClick is reset 20 s
     * after the BLE scan starts; without isNewVer, only a broadcast stop resets it.
     */
    private void reScanNewLight() {
        newLights.clear();
        lights.clear();
        oldLights.clear();
        newLightListAdapter.clearCheckBox();
        newLightListAdapter.notifyListDataChanged();
        mHandler.removeCallbacks(busyDismissRunnable);
        busyShow();
        showing = false;
        oldLightShow = false;

        Runnable runnable = () -> {
            mHandler.removeCallbacks(busyDismissRunnable);
            bltcBTLCommand.startScan(0);
            busyShow();
            mHandler.postDelayed(rescanClickRunnable, 20 * 1000);
        };
        ShowMessenge.DbgLog(getClass().getSimpleName(), "isNewVer: " + isNewVer);
        if (isNewVer) mHandler.postDelayed(runnable, SCAN_OLD_LIGHT_SECOND * 1000);
        eBEE_gateway.socketConnect.sendPairRescan();
        mHandler.postDelayed(busyDismissRunnable, SCAN_NEW_LIGHT_SECOND * 1000);
    }

    /**
     * Only nodes whose name starts with '*' become candidates. Debug mode adds that prefix to
     * every node in the caller's list, so all of them are listed. Duplicate MACs are skipped, and
     * a listed MAC is removed from oldLights so it is not also offered for update.
     */
    private void notifyDataSetChanged(ArrayList<NodeItem> nodes) {
        if (nodes != null) {
            for (int i = 0; i < nodes.size(); i++) {
                if (debugMode) nodes.get(i).nodeName = "*" + nodes.get(i).nodeName;
                if (nodes.get(i).nodeName.startsWith("*")) {
                    boolean exist = false;
                    for (int j = 0; j < newLights.size(); j++) {
                        if (newLights.get(j).mac.equals(nodes.get(i).mac)) exist = true;
                    }
                    if (!exist) {
                        for (int j = oldLights.size() - 1; j >= 0; j--) {
                            if (oldLights.get(j).mac.equals(nodes.get(i).mac)) {
                                oldLights.remove(j);
                                break;
                            }
                        }
                        NewLight newLight = new NewLight();
                        newLight.meshId = nodes.get(i).meshId;
                        if (nodes.get(i).nodeName.startsWith("*")) newLight.nodeName = nodes.get(i).nodeName.substring(1);
                        else newLight.nodeName = nodes.get(i).nodeName;
                        // The stored name always drops the first character of the node name, which
                        // in this branch is the '*'.
                        newLight.nodeName = nodes.get(i).nodeName.substring(1);
                        newLight.mac = nodes.get(i).mac;
                        newLight.typeId = nodes.get(i).typeId;
                        newLight.isChecked = false;
                        newLights.add(newLight);
                    }
                }
            }

            // The adapter is refreshed only when at least one candidate exists.
            if (newLights.size() > 0) newLightListAdapter.notifyListDataChanged();

        }
    }

    /**
     * The progress dialog is created once per activity, since showInfo is never reset. showPercent
     * and the failure dialogs use the same dialogAddLight instance.
     */
    private void showNewLightInfo() {
        if (!showInfo) {
            dialogAddLight = new BltcDialogInfo(this);
            dialogAddLight.setTitle(getString(R.string.new_light_title));
            dialogAddLight.setMessage(getString(R.string.new_light_message));
            if (!isFinishing()) {
                showInfo = true;
                runOnUiThread(() -> dialogAddLight.show());
            }
        }
    }

    /**
     * The title and message report the total after the add (existing NODES plus selected) and the
     * selected count. Confirm only calls this when the total exceeds 128.
     */
    private void showExceed() {
        exceedMessage.setTitle(getString(R.string.group_alert_add_group_light_full_title));
        exceedMessage.setMessage(String.format(getString(R.string.light_message_total_count), (eBEE_gateway.socketConnect.NODES.size() + getSelectCount())) + "\n"
                + getString(R.string.light_message_selected_count) + getSelectCount());
        exceedMessage.setButtonName(getString(R.string.button_i_know));
        exceedMessage.setOnButtonClickListener(v -> runOnUiThread(() -> exceedMessage.dismiss()));
        if (!isFinishing()) runOnUiThread(() -> exceedMessage.show());
    }

    /**
     * Shows the progress dialog, then after 500 ms builds the MAC list on the UI thread. In the
     * light phase (addRemote false), checked non-remote lights are sent, and checked remotes are
     * only recorded in addRemotes with existRemote set. In the remote phase, only checked remotes
     * are sent and lights are skipped.
     */
    private void changeSelectedLightToUserMesh() {
        showNewLightInfo();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<NewLight> newArray = new ArrayList<>();
                        StringBuilder changeMac = new StringBuilder();
                        int count = 0;
                        for (int i = 0; i < newLights.size(); i++) {
                            if (newLights.get(i).isChecked) {
                                if (newLights.get(i).typeId == BltcNodesIconListAdapter.TYPE_REMOTE) {
                                    existRemote = true;
                                    ShowMessenge.DbgLog(getClass().getSimpleName(), "add remote 1");
                                    NewRemote newRemote = new NewRemote();
                                    newRemote.meshId = newLights.get(i).meshId;
                                    newRemote.nodeName = newLights.get(i).nodeName;
                                    newRemote.mac = newLights.get(i).mac;
                                    newRemote.typeId = newLights.get(i).typeId;
                                    newRemote.isChecked = newLights.get(i).isChecked;
                                    newRemote.isExist = false;
                                    addRemotes.add(newRemote);
                                    if (addRemote) {
                                        ShowMessenge.DbgLog(getClass().getSimpleName(), "add remote 2");
                                        existRemote = false;
                                        newArray.add(newLights.get(i));
                                    }
                                } else {
                                    if (!addRemote) {
                                        count += 1;
                                        newArray.add(newLights.get(i));
                                        ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "newLights: " + newLights.get(i).nodeName + ", count: " + count);
                                    }
                                }
                            }
                        }

                        ShowMessenge.DbgLog(getClass().getSimpleName(), "size: " + newArray.size());
                        // MACs are sent in batches of 8
                        if (newArray.size() % 8 != 0) macSize = newArray.size() / 8 + 1;
                        else macSize = newArray.size() / 8;
                        // Batches are counted from 0 again; each SOCKET_ADD event advances the
                        // count.
                        macCnt = 0;
                        ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "macSize: " + macSize);
                        // Zero or one batch: every MAC is sent in one string of quoted,
                        // comma-separated values, such as 'mac1','mac2'. macS is sized to macSize,
                        // but its entries are not filled in this branch.
                        if (macSize < 2) {
                            macS = new String[macSize];
                            for (int i = 0; i < newArray.size(); i++) {
                                if (changeMac.length() > 0) changeMac.append(",");
                                changeMac.append("'");
                                changeMac.append(newArray.get(i).mac);
                                changeMac.append("'");
                            }
                            if (!changeMac.toString().equals("")) {
                                eBEE_gateway.socketConnect.addUnpairNodes(changeMac.toString());
                            }
                            // When only remotes were checked, nothing is sent. The flow goes
                            // straight to the remote phase, because no SOCKET_ADD will arrive to
                            // trigger it.
                            if (macSize == 0 && existRemote) {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "add remote");
                                showNewLightInfo();
                                addRemote = true;
                                existRemote = false;
                                eBEE_gateway.socketConnect.exitPairMode();
                            }
                        } else {
                            macS = new String[macSize];
                            // Filled with "" so the += below starts from an empty string and the
                            // first MAC in a batch gets no leading comma.
                            Arrays.fill(macS, "");
                            for (int i = 0; i < newArray.size(); i++) {
                                // i / 8 picks the batch: MACs 0 to 7 go to batch 0 and 8 to 15 to
                                // batch 1.
                                int j = i / 8;
                                ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "j: " + j);
                                if (macS[j].length() > 0) macS[j] += ",";
                                macS[j] += "'" + newArray.get(i).mac + "'";
                            }
                            for (int i = 0; i < macS.length; i++) {
                                ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "macS: " + i + " " + macS[i]);
                            }

                            ShowMessenge.DbgLog(getClass().getSimpleName(), "macCnt: " + macCnt);
                            // Only batch 0 is sent here; each later batch is sent from the
                            // SOCKET_ADD handler.
                            if (!macS[macCnt].equals("")) {
                                eBEE_gateway.socketConnect.addUnpairNodes(macS[macCnt]);
                                showPercent();
                            }
                        }
                    }
                });
            }
        }, 500);
    }

    private void showPercent() {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "macS length: " + macS.length + ", macCnt: " + macCnt);
        // Share of batches finished, truncated to an int. For example, macCnt 1 of 3 gives 33 and
        // macCnt 2 of 3 gives 66.
        int percent = (int) ((float) macCnt / macS.length * 100);
        ShowMessenge.DbgLog(getClass().getSimpleName(), "percent: " + percent);
        runOnUiThread(() -> dialogAddLight.setMessage(getString(R.string.new_light_message) + " " + percent + "%"));
    }

    /**
     * Ends the add flow. The screen closes 5 s later unless some failures are reported; in that
     * case showFailedMessage cancels the close and waits for the user.
     */
    private void addNodesSuccess(String failed) {
        addRemote = false;
        int failedLights = failed.equals("") ? 0 : Integer.parseInt(failed);
        mHandler.postDelayed(succeedRunnable, 5 * 1000);

        ShowMessenge.DbgLog(getClass().getSimpleName(), "failedLights: " + failedLights);
        if (failedLights > 0) showFailedMessage(failedLights);
    }

    /**
     * Shows the failed count in place of the progress dialog. Its button dismisses the dialog and
     * finishes the screen.
     */
    private void showFailedMessage(int failed) {
        mHandler.removeCallbacks(succeedRunnable);
        failedsMessage.setTitle(getString(R.string.ebee_warning_title));
        failedsMessage.setMessage(String.format(getString(R.string.bt_many_lights), failed));
        failedsMessage.setButtonName(getString(R.string.button_i_know));
        failedsMessage.setOnButtonClickListener(v -> {
            runOnUiThread(() -> failedsMessage.dismiss());
            finish();
        });
        if (!isFinishing()) runOnUiThread(() -> {
            dialogAddLight.dismiss();
            failedsMessage.show();
        });
    }

    /**
     * Offers to update lights found by the BLE scan. Confirm checks BLE support and state, then
     * goes to startLightUpdateList. This replaces the shared dialog's listener, which
     * setDialogConfirm later restores.
     */
    private void showOldLightExist() {
        showing = true;
        busyDismiss();
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setMessage(getString(R.string.new_light_message_exist_old_light));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                if (!LeBluetooth.getInstance().isSupport(getApplicationContext())) {
                    showNoBluetooth();
                } else {
                    bluetoothRegister = true;
                    if (!LeBluetooth.getInstance().isEnabled()) {
                        showBluetoothOpen();
                    } else {
                        startLightUpdateList();
                    }
                }
            }

            @Override
            public void onNegativeButtonClick(View v) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        if (!isFinishing()) runOnUiThread(() -> dialogConfirm.show());
    }

    /**
     * The confirm button asks the platform to enable Bluetooth. The receiver registered in
     * isBluetoothEnable then reacts to STATE_ON.
     */
    private void showBluetoothOpen() {
        openBluetoothConfirm.setTitle(getString(R.string.bt_enable_bluetooth_title));
        openBluetoothConfirm.setMessage(getString(R.string.bt_enable_bluetooth_message));
        openBluetoothConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        openBluetoothConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                LeBluetooth.getInstance().enable(getApplicationContext());
            }

            @Override
            public void onNegativeButtonClick(View v) {
                runOnUiThread(() -> openBluetoothConfirm.dismiss());
            }
        });
        if (!isFinishing()) runOnUiThread(() -> openBluetoothConfirm.show());
    }

    /**
     * Installs the BLE callback. NewLightsCallback replaces a local snapshot of scanned nodes, and
     * LE_SCAN_COMPLETED sorts that snapshot. Nodes with meshOTA 0x04 or 0x03 are compared against
     * the matching file version. Other remote-type nodes are listed as new lights, and other nodes
     * are compared against the 0x04 file version.
     */
    private void bluetoothScan() {
        ArrayList<NodeItem> nodes = new ArrayList<>();
        bltcBTLCommand.setBTLCommandCallback(new BltcBTLCommand.BTLCommandCallback() {
            @Override
            public void getInfo(String type, String version, String fw_version) {
                switch (type) {
                    case "STATUS_OTA_PROGRESS":
                        break;
                    case "OTA FINISH":
                        break;
                    case "LE_SCAN_COMPLETED":
                        for (int i = 0; i < nodes.size(); i++) {
                            if (nodes.get(i).meshOTA == 0x04) {
                                if (bltcBTLCommand.updateEnable(nodes.get(i).version, bltcBTLCommand.getFileVersion_04())) {
                                    oldLights.add(nodes.get(i));
                                }
                            } else if (nodes.get(i).meshOTA == 0x03) {
                                if (bltcBTLCommand.updateEnable(nodes.get(i).version, bltcBTLCommand.getFileVersion_03())) {
                                    oldLights.add(nodes.get(i));
                                }
                            } else {
                                if(nodes.get(i).typeId == BltcNodesIconListAdapter.TYPE_REMOTE){
                                    NewLight newLight = new NewLight();
                                    newLight.meshId = nodes.get(i).meshId;
                                    newLight.nodeName = nodes.get(i).nodeName;
                                    // Colons are removed from the BLE MAC before it is stored for
                                    // the list.
                                    newLight.mac = nodes.get(i).mac.replace(":", "");
                                    newLight.typeId = nodes.get(i).typeId;
                                    newLight.isChecked = false;
                                    newLights.add(newLight);
                                    if (newLights.size() > 0) newLightListAdapter.notifyListDataChanged();
                                }
                                else {
                                    if (bltcBTLCommand.updateEnable(nodes.get(i).version, bltcBTLCommand.getFileVersion_04())) {
                                        oldLights.add(nodes.get(i));
                                    }
                                }
                            }
                        }
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "oldLights size: " + oldLights.size());
                        if (oldLights.size() != 0) {
                            oldLightShow = true;
                            for (int i = 0; i < oldLights.size(); i++) {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), oldLights.get(i).nodeName);
                            }
                            // The old-light dialog waits while the gateway broadcasts, and
                            // ebee_notifyBroadcast(false) shows it later. showing stops a second
                            // copy.
                            if (!Broadcast && !showing) showOldLightExist();
                        }
                        break;
                    case "LE_SCAN_TIMEOUT":
                        break;
                }
            }

            @Override
            public void NewLightsCallback(ArrayList<NodeItem> nodeArray) {
                nodes.clear();
                nodes.addAll(nodeArray);
            }

            @Override
            public void otaFinish(NodeItem node) {
            }
        });
    }

    /**
     * Opens the busy dialog only when none is counted as open, so two calls in a row, as in
     * scanNewLight, show it once.
     */
    private void busyShow() {
        if (busyCnt == 0) {
            busyCnt += 1;
            if (!isFinishing()) runOnUiThread(() -> busyDialog.show());
        }
    }

    /**
     * Does nothing when no busy dialog is counted as open.
     */
    private void busyDismiss() {
        if (busyCnt > 0) {
            busyCnt -= 1;
            ShowMessenge.DbgLog(getClass().getSimpleName(), "busy dismiss");
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }

    /**
     * Cancels the scheduled close and replaces the progress dialog with an add-failed notice whose
     * button finishes the screen.
     */
    private void showAddFailed() {
        mHandler.removeCallbacks(succeedRunnable);
        addFailedMessage.setTitle(getString(R.string.ebee_warning_title));
        addFailedMessage.setMessage(getString(R.string.new_light_alert_add_failed));
        addFailedMessage.setButtonName(getString(R.string.button_i_know));
        addFailedMessage.setOnButtonClickListener(v -> {
            runOnUiThread(() -> addFailedMessage.dismiss());
            finish();
        });
        if (!isFinishing()) runOnUiThread(() -> {
            dialogAddLight.dismiss();
            addFailedMessage.show();
        });
    }

    /**
     * Shown when the gateway leaves pair mode outside the remote phase. It cancels the scheduled
     * close, and its button finishes the screen.
     */
    private void showPairModeStop() {
        mHandler.removeCallbacks(succeedRunnable);
        pairStopMessage.setTitle(getString(R.string.ebee_warning_title));
        pairStopMessage.setMessage(getString(R.string.ebee_alert_pair_mode_close));
        pairStopMessage.setButtonName(getString(R.string.button_i_know));
        pairStopMessage.setOnButtonClickListener(v -> {
            runOnUiThread(() -> pairStopMessage.dismiss());
            finish();
        });
        if (!isFinishing()) runOnUiThread(() -> pairStopMessage.show());
        busyDismiss();
    }

    /**
     * No button listener is set on this message here.
     */
    private void showNoBluetooth() {
        noBluetoothMessag.setTitle(getString(R.string.ebee_warning_title));
        noBluetoothMessag.setMessage(getString(R.string.bt_alert_not_support_bluetooth));
        noBluetoothMessag.setButtonName(getString(R.string.button_i_know));
        if (!isFinishing()) runOnUiThread(() -> noBluetoothMessag.show());
    }

    /**
     * Both steps run on mHandler, so an onPause before they fire cancels them. Pair mode is exited
     * at 5 s, and the update screen opens at 8 s with the same POSITION.
     */
    private void startLightUpdateList() {
        busyShow();
        mHandler.postDelayed(() -> eBEE_gateway.socketConnect.exitPairMode(), 5000);
        mHandler.postDelayed(() -> {
            busyDismiss();
            ShowMessenge.DbgLog(getClass().getSimpleName(), "next page");
            Intent intent = new Intent(this, BltcLightUpdateListActivity.class);
            intent.putExtra("POSITION", eBEE_position);
            startActivity(intent);
        }, 8000);

    }

    /**
     * Consumes the back key. It leaves pair mode, releases the BLE objects and calls onBackPressed
     * after 3 s. backRunnable is posted only when first created, so repeated presses do not stack
     * delays.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            eBEE_gateway.socketConnect.exitPairMode();
            busyShow();
            if (backRunnable == null) {
                backRunnable = () -> {
                    onBackPressed();
                };
                handler.postDelayed(backRunnable, 3000);
            }
            if (bltcBTLCommand != null) {
                bltcBTLCommand.removeEventListener();
                TelinkLightService.Instance().disconnect();
                bltcBTLCommand.doDestroy();
                bltcBTLCommand = null;
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releases the BLE objects on every path that finishes the screen, unless the back handling
     * has already set the command object to null.
     */
    @Override
    public void finish() {
        if (bltcBTLCommand != null) {
            bltcBTLCommand.removeEventListener();
            TelinkLightService.Instance().disconnect();
            bltcBTLCommand.doDestroy();
            bltcBTLCommand = null;
        }
        super.finish();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_back_select_new_light:
                    // Same teardown as the back key: leave pair mode, release BLE and return after
                    // 3 s.
                    eBEE_gateway.socketConnect.exitPairMode();
                    if (bltcBTLCommand != null) {
                        bltcBTLCommand.removeEventListener();
                        TelinkLightService.Instance().disconnect();
                        bltcBTLCommand.doDestroy();
                        bltcBTLCommand = null;
                    }
                    busyShow();
                    if (backRunnable == null) {
                        backRunnable = () -> {
                            onBackPressed();
                        };
                        handler.postDelayed(backRunnable, 3000);
                    }
                    break;
                case R.id.image_refresh:
                    // Ignores taps while a rescan is in progress.
                    if (!rescanClick) {
                        rescanClick = true;
                        reScanNewLight();
                    }
                    break;
                case R.id.text_select_new_light_label:
                    // Hidden debug toggle: tapping the title repeatedly
                    titleCnt += 1;
                    if (titleCnt == 10) {
                        titleCnt = 0;
                        debugMode = !debugMode;
                        eBEE_gateway.socketConnect.exitPairMode();
                        busyShow();
                        isNewVer = !isNewVer;
                    } else if (titleCnt % 3 == 0) {
                        runOnUiThread(() -> {
                            String debug = "";
                            if (newLights != null) debug += ("new: " + newLights.size() + " ");
                            if (oldLights != null) debug += ("old: " + oldLights.size());
                            debugTxv.setText(debug);
                            debugTxv.setVisibility(View.VISIBLE);
                        });
                    }

                    if (countRunnable == null) countRunnable = () -> titleCnt = 0;
                    handler.removeCallbacks(countRunnable);
                    handler.postDelayed(countRunnable, 2000);

                    break;
                case R.id.button_confirm:
                    if (getSelectCount() != 0) {
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "getSelectCount: " + getSelectCount() + ", NODES: " + eBEE_gateway.socketConnect.NODES.size());
                        // The gateway's existing nodes plus the selected ones may total at most
                        // 128; anything above that shows showExceed instead of adding.
                        if ((getSelectCount() + eBEE_gateway.socketConnect.NODES.size()) <= 128) {
                            changeSelectedLightToUserMesh();
                        } else showExceed();
                    }
                    break;
            }
        }
    };

    /**
     * checkBoxes holds one CheckBox per row, with row 0 for "select all". lightCheckBoxes records
     * the tags already added ("all" or a MAC), so setData only appends MACs it has not seen.
     */
    private class NewLightListAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<CheckBox> checkBoxes;
        private ArrayList<LightCheckBox> lightCheckBoxes;

        private NewLightListAdapter(Context context) {
            mContext = context;
            checkBoxes = new ArrayList<>();
            lightCheckBoxes = new ArrayList<>();
            setData();
        }

        /**
         * Appends rows only for MACs not yet recorded. A cleared adapter therefore rebuilds every
         * row on the next call, while an uncleared one keeps old rows even if newLights shrank.
         */
        private void setData() {
            if (newLights.size() > 0) {
                if (checkBoxes.size() == 0) {
                    CheckBox checkBox = new CheckBox(mContext);
                    checkBox.setText(R.string.new_light_select_all);
                    checkBox.setTag("all");
                    checkBoxes.add(checkBox);

                    LightCheckBox lightCheckBox = new LightCheckBox(checkBox.getText().toString(), "all");
                    lightCheckBoxes.add(lightCheckBox);
                }

                for (int i = 0; i < newLights.size(); i++) {
                    boolean exist = false;
                    for (int j = 0; j < lightCheckBoxes.size(); j++) {
                        if (newLights.get(i).mac.equals(lightCheckBoxes.get(j).tag)) exist = true;
                    }
                    if (!exist) {
                        CheckBox checkBox = new CheckBox(mContext);
                        checkBox.setText(newLights.get(i).nodeName);
                        checkBox.setTag(newLights.get(i).mac);
                        checkBoxes.add(checkBox);

                        LightCheckBox lightCheckBox = new LightCheckBox(newLights.get(i).nodeName, newLights.get(i).mac);
                        lightCheckBoxes.add(lightCheckBox);
                    }
                }
            }
        }

        @Override
        public Object getItem(int position) {
            return checkBoxes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return checkBoxes.size();
        }

        /**
         * Rebinds a reused row to the current data and stores the bound CheckBox at its position.
         * The click listener then reads the live check state from checkBoxes.
         */
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if (v == null) v = getLayoutInflater().inflate(R.layout.item_bltc_new_light, null);

            final CheckBox checkBox = v.findViewById(R.id.check_box_new_light);
            checkBox.setOnClickListener(new NewLightOnClickListener(position));
            if (position == 0) checkBox.setText(R.string.new_light_select_all);
            else if (position - 1 < newLights.size()) checkBox.setText(newLights.get(position - 1).nodeName);
            if (position == 0) checkBox.setChecked(isNewLightsAllChecked());
            else if (position - 1 < newLights.size()) checkBox.setChecked(newLights.get(position - 1).isChecked);
            checkBoxes.set(position, checkBox);

            return v;
        }

        /**
         * Fresh lists make the next setData rebuild every row from newLights.
         */
        private void clearCheckBox() {
            checkBoxes = new ArrayList<>();
            lightCheckBoxes = new ArrayList<>();
        }

        /**
         * setData can run off the UI thread, but the adapter notification is always posted to it.
         */
        private void notifyListDataChanged() {
            setData();
            runOnUiThread(() -> newLightListAdapter.notifyDataSetChanged());
        }

        private class LightCheckBox {
            String text;
            String tag;

            private LightCheckBox(String text, String tag) {
                this.text = text;
                this.tag = tag;
            }
        }
    }

    /**
     * Row 0 copies its check state to every light. Any other row updates its own light and
     * recomputes "select all". With isNewVer, checking a light also sends setNodeShow with that
     * light's meshId and MAC to the gateway.
     */
    private class NewLightOnClickListener implements View.OnClickListener {
        private int mPosition;

        private NewLightOnClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            ArrayList<CheckBox> newLightCheckBoxes = newLightListAdapter.checkBoxes;
            if (mPosition == 0) {
                boolean isAllChecked = newLightCheckBoxes.get(0).isChecked();
                for (int i = 1; i < newLightCheckBoxes.size(); i++) {
                    newLightCheckBoxes.get(i).setChecked(isAllChecked);
                    newLights.get(i - 1).isChecked = isAllChecked;
                }
                newLightListAdapter.notifyListDataChanged();
            } else {
                newLights.get(mPosition - 1).isChecked = newLightCheckBoxes.get(mPosition).isChecked();
                if (newLights.get(mPosition - 1).isChecked && isNewVer) eBEE_gateway.socketConnect.setNodeShow(newLights.get(mPosition - 1).meshId, newLights.get(mPosition - 1).mac);
                boolean isAllChecked = isNewLightsAllChecked();
                newLightCheckBoxes.get(0).setChecked(isAllChecked);
                newLightListAdapter.notifyListDataChanged();
            }
        }
    }

    /**
     * A NodeItem with a selection flag. NewRemote adds isExist, set once the gateway reports the
     * remote during the remote phase.
     */
    private class NewLight extends NodeItem {
        boolean isChecked;
    }

    private class NewRemote extends NewLight {
        boolean isExist;
    }
}
