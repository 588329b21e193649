/*
 * Shows the list of lights that can receive a firmware (OTA) update and runs the update on the
 * rows the user picks. onStart rebuilds the shared static
 * BltcNewLightSelectActivity.bltcBTLCommand if it is missing and installs its callback. When
 * eBEE_gateway is set, onStart also builds an observable list whose row 0 is a "select all" row,
 * followed by the lights in BltcNewLightSelectActivity.oldLights, and binds it to a
 * BltcUpdateLightAdapter. onResume checks Bluetooth and starts a scan; the callback merges scan
 * results by MAC and reacts to progress, scan-end and finish events. onStop destroys the command
 * object and clears the static field, so the next onStart creates a new one.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.ObservableArrayList;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.telink.bluetooth.LeBluetooth;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Bluetooth.BltcBTLCommand;
import tw.com.ralmefen.bncblegateway.Bluetooth.TelinkLightService;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.DynamicChangeCallback;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcLightUpdateListActivity extends Bltc_eBEEActivity implements View.OnClickListener {
    /**
     * Used only to post changes to the keep-screen-on window flag.
     */
    private Handler handler;
    /**
     * Used only to post scan starts onto the main looper.
     */
    private Handler mHandler;
    private ImageView imgRefresh;
    private Button confirmBtn;
    private ObservableArrayList<NodeItem> lightObservableArrayList;
    private BltcUpdateLightAdapter updateLightAdapter;
    private BltcDialogConfirm openBluetoothConfirm;
    private BltcDialogMessage noBluetoothMessag;
    private BltcDialogMessage startMessage;
    private BltcDialogMessage finishMessage;
    private BltcBusyDialog busyDialog;

    /**
     * Set to true by startOTA and never cleared in this class; while it is true the back key does
     * not leave the screen.
     */
    private boolean otaStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_light_update_list);
        otaStart = false;
        handler = new Handler();
        // eBEE_position is inherited from Bltc_eBEEActivity; it falls back to 0 when the
        // "POSITION" extra is absent.
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        ((ImageView)findViewById(R.id.image_back)).setOnClickListener(this);

        imgRefresh = (ImageView) findViewById(R.id.image_refresh);
        imgRefresh.setOnClickListener(this);

        confirmBtn = (Button) findViewById(R.id.button_confirm);
        confirmBtn.setOnClickListener(this);

        // The command object is shared through a static field, so another screen may already have
        // created it.
        if (BltcNewLightSelectActivity.bltcBTLCommand == null) {
            BltcNewLightSelectActivity.bltcBTLCommand = new BltcBTLCommand(this, this.getAssets());
        }

        mHandler = new Handler();

        openBluetoothConfirm = new BltcDialogConfirm(this);
        noBluetoothMessag    = new BltcDialogMessage(this);
        busyDialog           = new BltcBusyDialog(this);
        finishMessage        = new BltcDialogMessage(this);
        startMessage         = new BltcDialogMessage(this);

        // Watches adapter state changes so that a scan starts as soon as Bluetooth comes on after
        // the enable prompt. It is registered here and unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.setPriority(999);
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Keeps the screen on while this screen is visible, so a running update is not interrupted
        // by sleep; onStop clears the flag.
        handler.post(() -> getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

        // Rebuilds the shared command object when onStop has cleared it.
        if (BltcNewLightSelectActivity.bltcBTLCommand == null) {
            BltcNewLightSelectActivity.bltcBTLCommand = new BltcBTLCommand(this, this.getAssets());
        }

        // The callback, the list and the adapter are only created when a gateway is present;
        // otherwise the list and the adapter stay null.
        if (eBEE_gateway != null) {
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "listenerCnt: " + BltcNewLightSelectActivity.bltcBTLCommand.getListenerCnt());
            // Adds the OTA event listener only when none is registered, so repeated onStart calls
            // do not stack listeners on the same command object.
            if (BltcNewLightSelectActivity.bltcBTLCommand.getListenerCnt() <= 0) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "listener addListener: " + BltcNewLightSelectActivity.bltcBTLCommand.getListenerCnt());
                BltcNewLightSelectActivity.bltcBTLCommand.addOTAEventListener();
            }

            // Replaces any earlier callback each time onStart runs, so events reach this
            // activity's current list.
            BltcNewLightSelectActivity.bltcBTLCommand.setBTLCommandCallback(new BltcBTLCommand.BTLCommandCallback() {
                @Override
                public void NewLightsCallback(ArrayList<NodeItem> items) {
                    // The callback is installed before the list is assigned further down, so an
                    // early event is ignored instead of touching a null list.
                    if (lightObservableArrayList != null) {
                        // An empty scan result resets the screen: the list is cleared and rebuilt
                        // from a new select-all row plus every old light, with selection, progress
                        // and update flags all reset.
                        if (items.size() == 0) {
                            lightObservableArrayList.clear();
                            // Always true right after clear(); it mirrors the guard used in the
                            // non-empty branch.
                            if (lightObservableArrayList.size() == 0) {
                                NodeItem all = new NodeItem();
                                all.nodeName = getString(R.string.new_light_select_all);
                                all.selected = false;
                                all.progress = 0;
                                all.scanExist = false;
                                all.showProgress = false;
                                all.otaFinish = false;
                                all.updateEnable = false;
                                // The select-all row toggles itself, then copies its new state to
                                // every row whose updateEnable is true. The select-all row has
                                // updateEnable false, so it is skipped. Calling set() with the
                                // same object fires the list-change callback so the adapter
                                // redraws.
                                all.onClickListener = view -> {
                                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "click " + view.getTag());
                                    all.selected = !all.selected;
                                    boolean selected = all.selected;
                                    for (int i = 0; i < lightObservableArrayList.size(); i ++) {
                                        if (lightObservableArrayList.get(i).updateEnable) {
                                            NodeItem nodeItem = lightObservableArrayList.get(i);
                                            nodeItem.selected = selected;
                                            lightObservableArrayList.set(i, nodeItem);
                                        }
                                    }
                                };
                                lightObservableArrayList.add(all);
                            }

                            if (BltcNewLightSelectActivity.oldLights.size() != 0) {
                                for (int i = 0; i < BltcNewLightSelectActivity.oldLights.size(); i++) {
                                    NodeItem node = BltcNewLightSelectActivity.oldLights.get(i);
                                    node.selected = false;
                                    node.progress = 0;
                                    node.scanExist = false;
                                    node.showProgress = false;
                                    node.otaFinish = false;
                                    node.updateEnable = false;
                                    // Clicking an ordinary row only flips its own flag and does
                                    // not call set(), so it fires no list-change notification.
                                    node.onClickListener = view -> {
                                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "click " + view.getTag());
                                        node.selected = !node.selected;
                                    };
                                    lightObservableArrayList.add(node);
                                }
                            }
                        } else {
                            // Makes sure a select-all row is at index 0 before any scanned lights
                            // are merged in.
                            if (lightObservableArrayList.size() == 0) {
                                NodeItem all = new NodeItem();
                                all.nodeName = getString(R.string.new_light_select_all);
                                all.selected = false;
                                all.progress = 0;
                                all.scanExist = false;
                                all.showProgress = false;
                                all.otaFinish = false;
                                all.updateEnable = false;
                                all.onClickListener = view -> {
                                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "click " + view.getTag());
                                    all.selected = !all.selected;
                                    boolean selected = all.selected;
                                    for (int i = 0; i < lightObservableArrayList.size(); i ++) {
                                        if (lightObservableArrayList.get(i).updateEnable) {
                                            NodeItem nodeItem = lightObservableArrayList.get(i);
                                            nodeItem.selected = selected;
                                            lightObservableArrayList.set(i, nodeItem);
                                        }
                                    }
                                };
                                lightObservableArrayList.add(all);
                            }
                            // Each scanned light replaces the first existing row (index 1 and up)
                            // whose MAC matches once colons are removed from both sides. Scanned
                            // lights with no matching row are not added. For a scanned mac
                            // "AA:BB:CC", the stored node gets MAC "AA:BB:CC" and mac "AABBCC".
                            for (int i = 0; i < items.size(); i++) { //檢查到的燈號
                                boolean selected = items.get(i).selected;
                                for (int j = 0; j < lightObservableArrayList.size(); j++) {    //既有 List
                                    if (j != 0) {   //略過 [全選] 文字列表
                                        if (lightObservableArrayList.get(j).mac.replace(":", "").equals(items.get(i).mac.replace(":", ""))) {
                                            NodeItem node = items.get(i);
                                            node.MAC = node.mac;
                                            node.mac = node.mac.replace(":", "");
                                            // set() fires the list-change callback, so the adapter
                                            // shows the scanned state, such as scanExist and
                                            // updateEnable, for that row.
                                            lightObservableArrayList.set(j, node);//替換掉既有資料
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void getInfo(String status, String para, String target) {
                    // Maps the status text to a code. An unknown status keeps -1 and matches no
                    // case below, so it is ignored.
                    int eventCode = -1;
                    switch (status) {
                        case "LE_SCAN_TIMEOUT":
                            eventCode = 3;
                            break;

                        case "LE_SCAN_COMPLETED":
                            eventCode = 2;
                            break;

                        case "OTA FINISH":
                            eventCode = 1;
                            break;

                        case "STATUS_OTA_PROGRESS":
                            eventCode = 0;
                            break;
                    }

                    switch (eventCode) {
                        case 0: //OTA 進度
                            // Starts at 1 to skip the select-all row. The target's colons are
                            // removed but the row's mac is compared as stored, so only rows with a
                            // colon-free mac match, such as rows already replaced by
                            // NewLightsCallback. A para that is not a number makes parseInt throw
                            // NumberFormatException.
                            for (int i = 1; i < lightObservableArrayList.size(); i++) {
                                if (lightObservableArrayList.get(i).mac.equals(target.replace(":", ""))) {
                                    NodeItem nodeItem = lightObservableArrayList.get(i);
                                    nodeItem.showProgress = true;
                                    nodeItem.progress = Integer.parseInt(para);
                                    lightObservableArrayList.set(i, nodeItem);
                                }
                            }
                            break;

                        case 1: //OTA FINISH
                            showFinish();
                            break;

                        // A completed scan and a timed-out scan both end the wait shown by
                        // busyShow.
                        case 2: //SCAN COMPLETED
                        case 3: //SCAN TIMEOUT
                            busyDismiss();
                            break;
                    }
                }

                @Override
                public void otaFinish(NodeItem nodeItem) {

                }
            });

            // A new list is built on each onStart. Its rows after index 0 are the same objects
            // held in oldLights, which are changed in place below.
            lightObservableArrayList = new ObservableArrayList<>();

            // Row 0 is always the select-all row; startOTA and the progress loop rely on that
            // index.
            NodeItem allNodeItem = new NodeItem();
            allNodeItem.nodeName = getString(R.string.new_light_select_all);
            allNodeItem.selected = false;
            allNodeItem.progress = 0;
            allNodeItem.scanExist = false;
            allNodeItem.showProgress = false;
            allNodeItem.otaFinish = false;
            allNodeItem.updateEnable = false;
            allNodeItem.onClickListener = view -> {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "click " + view.getTag());
                allNodeItem.selected = !allNodeItem.selected;
                boolean selected = allNodeItem.selected;
                for (int i = 0; i < lightObservableArrayList.size(); i ++) {
                    if (lightObservableArrayList.get(i).updateEnable) {
                        NodeItem nodeItem = lightObservableArrayList.get(i);
                        nodeItem.selected = selected;
                        lightObservableArrayList.set(i, nodeItem);
                    }
                }
            };
            lightObservableArrayList.add(allNodeItem);

            // Each old light is reset so that it starts unselected, with no progress and not
            // updatable, until a scan result replaces it.
            if (BltcNewLightSelectActivity.oldLights.size() != 0) {
                for (int i = 0; i < BltcNewLightSelectActivity.oldLights.size(); i++) {
                    NodeItem nodeItem = BltcNewLightSelectActivity.oldLights.get(i);
                    nodeItem.selected = false;
                    nodeItem.progress = 0;
                    nodeItem.scanExist = false;
                    nodeItem.showProgress = false;
                    nodeItem.otaFinish = false;
                    nodeItem.updateEnable = false;
                    nodeItem.onClickListener = view -> {
                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "click " + view.getTag());
                        nodeItem.selected = !nodeItem.selected;
                    };
                    lightObservableArrayList.add(nodeItem);
                }
            }

            updateLightAdapter = new BltcUpdateLightAdapter(lightObservableArrayList, this);
            ListView listView = (ListView) findViewById(R.id.update_light_list);
            listView.setAdapter(updateLightAdapter);
            // Forwards list changes to the adapter and list view; this is why the code calls
            // set(i, item) after changing a row.
            lightObservableArrayList.addOnListChangedCallback(new DynamicChangeCallback<NodeItem>(updateLightAdapter, listView));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //check if the lescan function is supported
        if (!LeBluetooth.getInstance().isSupport(getApplicationContext())) {
            showNoBluetooth();
            return;
        }

        // When Bluetooth is off, no scan starts here; it starts from mReceiver once the adapter
        // reports STATE_ON.
        if (!LeBluetooth.getInstance().isEnabled()) {
            showBluetoothOpen();
        } else {
            // The busy dialog stays up until getInfo reports that the scan completed or timed out.
            mHandler.post(() -> BltcNewLightSelectActivity.bltcBTLCommand.startScan(0));
            busyShow();
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null)
                return;
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The default 0 matches none of the BluetoothAdapter state constants, so an intent
                // without the extra does nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF: //藍牙關閉
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "蓝牙关闭");
                        break;

                    case BluetoothAdapter.STATE_TURNING_ON: //正在打開藍牙
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "正在打开蓝牙");
                        break;

                    case BluetoothAdapter.STATE_ON: //藍牙開啟
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "蓝牙开启");
                        // The command object is null between onStop and the next onStart, so a
                        // state change during that time starts no scan.
                        if (BltcNewLightSelectActivity.bltcBTLCommand != null) {
                            mHandler.post(() -> BltcNewLightSelectActivity.bltcBTLCommand.startScan(0));
                            busyShow();
                        }
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF: //正在關閉藍牙
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "正在关闭蓝牙");
                        break;
                }
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        handler.post(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

        // Teardown order is: drop the listener, disconnect, destroy, then clear the static field.
        // A later onStart then builds a fresh command object.
        if (BltcNewLightSelectActivity.bltcBTLCommand != null) {
            BltcNewLightSelectActivity.bltcBTLCommand.removeEventListener();
            TelinkLightService.Instance().disconnect();
            BltcNewLightSelectActivity.bltcBTLCommand.doDestroy();
            BltcNewLightSelectActivity.bltcBTLCommand = null;
        }
    }

    @Override
    protected void onDestroy() {
        // mReceiver is set when the object is built, so this check always passes. The catch
        // absorbs the IllegalArgumentException that unregisterReceiver throws when the receiver is
        // not registered.
        if (mReceiver != null) {
            try {
                unregisterReceiver(mReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * Confirming asks LeBluetooth to enable the adapter; the scan then starts from the resulting
     * STATE_ON broadcast. Cancelling only closes the dialog.
     */
    private void showBluetoothOpen() {
        openBluetoothConfirm.setTitle(getString(R.string.bt_enable_bluetooth_title));
        openBluetoothConfirm.setMessage(getString(R.string.bt_enable_bluetooth_message));
        openBluetoothConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        openBluetoothConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                LeBluetooth.getInstance().enable(getApplicationContext());
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> openBluetoothConfirm.dismiss());
            }
        });

        // Showing a dialog on an activity that is finishing can fail because its window is going
        // away, so the dialog is skipped in that case.
        if (!isFinishing())
            runOnUiThread(() -> openBluetoothConfirm.show());
    }

    private void showNoBluetooth() {
        noBluetoothMessag.setTitle(getString(R.string.ebee_warning_title));
        noBluetoothMessag.setMessage(getString(R.string.bt_alert_not_support_bluetooth));
        noBluetoothMessag.setButtonName(getString(R.string.button_i_know));
        // Pressing the button and cancelling the dialog both leave for MainActivity, since nothing
        // can be done here without BLE.
        noBluetoothMessag.setOnButtonClickListener(view -> {
            runOnUiThread(() -> noBluetoothMessag.dismiss());
            goActivity(MainActivity.class);
        });
        noBluetoothMessag.setOnCancelListener(dialog -> {
            runOnUiThread(() -> noBluetoothMessag.dismiss());
            goActivity(MainActivity.class);
        });

        if (!isFinishing())
            runOnUiThread(() -> noBluetoothMessag.show());
    }

    private void showStartUpdate() {
        startMessage.setTitle(getString(R.string.ebee_warning_title));
        startMessage.setMessage(getString(R.string.light_update_message_updating));
        startMessage.setButtonName(getString(R.string.button_i_know));
        // The update only begins after the user acknowledges this message.
        startMessage.setOnButtonClickListener(view -> {
            runOnUiThread(() -> startMessage.dismiss());
            startOTA();
        });

        if (!isFinishing())
            runOnUiThread(() -> startMessage.show());
    }

    private void showFinish() {
        finishMessage.setTitle(getString(R.string.light_update_ota_finish));
        finishMessage.setMessage(getString(R.string.light_update_message_update_succeed));
        finishMessage.setButtonName(getString(R.string.button_i_know));
        // Whether the dialog is acknowledged or cancelled, the user is returned to MainActivity
        // once the update finishes.
        finishMessage.setOnButtonClickListener(view -> {
            runOnUiThread(() -> finishMessage.dismiss());
            goActivity(MainActivity.class);
        });
        finishMessage.setOnCancelListener(dialog -> {
            runOnUiThread(() -> finishMessage.dismiss());
            goActivity(MainActivity.class);
        });

        if (!isFinishing())
            runOnUiThread(() -> finishMessage.show());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                goActivity(MainActivity.class);
                break;

            case R.id.image_refresh:
                refreshScan();
                break;

            case R.id.button_confirm:
                // Nothing happens unless the adapter reports at least one selected row.
                if (updateLightAdapter.getSelectedCount() > 0)
                    showStartUpdate();
                break;
        }
    }

    /**
     * Locks the confirm and refresh controls so a second update or a rescan cannot start, then
     * hands the chosen lights to the command object.
     */
    private void startOTA() {
        otaStart = true;
        runOnUiThread(() -> {
            confirmBtn.setText(R.string.light_update_button_updating_message);
            confirmBtn.setBackgroundColor(getResources().getColor(R.color.bltc_text_item));
            confirmBtn.setEnabled(false);
            imgRefresh.setEnabled(false);
        });

        ArrayList<NodeItem> updateLights = new ArrayList<>();
        // When select-all is on, it takes only rows that are both updatable and found by the scan.
        // Otherwise it takes every selected row. For example, rows [All (selected), A (updatable,
        // found), B (updatable, not found)] give [A].
        if (lightObservableArrayList.get(0).selected) { //ALL
            for (int i = 1; i < lightObservableArrayList.size(); i++) {
                if (lightObservableArrayList.get(i).updateEnable) {
                    if (lightObservableArrayList.get(i).scanExist)
                        updateLights.add(lightObservableArrayList.get(i));
                }
            }
        } else {
            for (int i = 1; i < lightObservableArrayList.size(); i++) {
                if (lightObservableArrayList.get(i).selected)
                    updateLights.add(lightObservableArrayList.get(i));
            }
        }

        ShowMessenge.DbgLog(this.getClass().getSimpleName(), updateLights.toString());
        // Progress and completion then come back through getInfo, keyed by MAC.
        BltcNewLightSelectActivity.bltcBTLCommand.setOtaLights(updateLights);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // During an update this returns without calling super, so the default back handling, which
        // would close the screen, never starts. Otherwise back goes to MainActivity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (otaStart)
                return false;
            goActivity(MainActivity.class);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void refreshScan() {
        // Every row, including select-all, loses a leading "*" from its name (for example "*Lamp1"
        // becomes "Lamp1") and is deselected before the rescan. The set() call redraws each row.
        for (int i = 0; i < lightObservableArrayList.size(); i ++) {
            NodeItem nodeItem = lightObservableArrayList.get(i);
            if (nodeItem.nodeName.startsWith("*"))
                nodeItem.nodeName = nodeItem.nodeName.substring(1);
            nodeItem.selected = false;

            updateLightAdapter.setUpdateLights(lightObservableArrayList);
            lightObservableArrayList.set(i, nodeItem);
        }

        // Unlike onResume, this calls startScan directly instead of posting it through mHandler.
        BltcNewLightSelectActivity.bltcBTLCommand.startScan(0);
        busyShow();
    }

    private void busyShow() {
        if (!isFinishing())
            runOnUiThread( () -> busyDialog.show());
    }

    private void busyDismiss() {
        // Unlike busyShow, this does not check isFinishing.
        runOnUiThread(() -> busyDialog.dismiss());
    }
}
