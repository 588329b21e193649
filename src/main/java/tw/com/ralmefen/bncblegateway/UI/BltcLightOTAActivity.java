/*
 * Runs a firmware update of one mesh light node over Bluetooth and shows its progress. onResume
 * looks up the node by the mesh ID from the intent, then either asks the user to turn Bluetooth on
 * or starts the update; a later Bluetooth-on broadcast can also start it. startLightOTA installs a
 * status callback on the command object held statically by BltcLightAboutActivity and hands it the
 * node. The callback moves the progress bar, decides success by comparing versions and opens a
 * finish or failure screen. The flags otaStart and otaLaunched control closing the screen and
 * restarting the update; otaing is static, so every instance shares it.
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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telink.bluetooth.LeBluetooth;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Bluetooth.BltcBTLCommand;
import tw.com.ralmefen.bncblegateway.Bluetooth.OtaDevice;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Screen for one node's update; the back arrow stays hidden until the update reports success, and
 * closing is refused while otaStart is true.
 */
public class BltcLightOTAActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    /**
     * meshId comes from the intent and selects the node; busyCnt counts the busy dialog and stays
     * at 0 or 1.
     */
    private int meshId, busyCnt;
    /**
     * May arrive with or without colons; each use checks for ':' and converts colon-free values
     * with OtaDevice.transferMAC first.
     */
    private String macaddress;
    private Handler handler;
    /**
     * Static, so the running-update state is shared by all instances of this screen; onDestroy and
     * the finish or logout statuses reset it.
     */
    private static boolean otaing;
    /**
     * otaSucceed is true only after a progress report of exactly 100; otaCompleted is set by
     * STATUS_OTA_COMPLETED; otaLaunched stays true once the update starts, so neither onResume nor
     * a Bluetooth-on broadcast starts it twice.
     */
    private boolean otaCompleted, bluetoothRegister, otaSucceed, otaStart, otaLaunched;
    private ProgressBar progressBar;
    private TextView subTitleTxv, progressTxv;
    private ImageView imgBack;
    private NodeItem nodeItem;
    private BltcBusyDialog busyDialog;
    private BltcDialogConfirm openBluetoothConfirm;
    private BltcDialogMessage dialogMessage, dialogOTAFailed, dialogTooFar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_light_ota);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The node is looked up again on each resume, so it needs a live gateway socket; without
        // one, nothing starts here.
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "nodeItem: " + nodeItem.toString());
            // otaing alone is not enough, since it is cleared when the update ends; otaLaunched
            // keeps a finished update from starting again when the screen resumes.
            if (!otaing && !otaLaunched) isBluetoothEnable();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Posted through the handler created on the main thread, so the window flag changes on the
        // UI thread.
        handler.post(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    @Override
    protected void onDestroy() {
        otaing = false;
        // The receiver is registered only by isBluetoothEnable, so unregistering is skipped when
        // it never ran; errors are logged rather than thrown.
        if (bluetoothRegister) {
            try {
                if (mReceiver != null)
                    unregisterReceiver(mReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void ebee_notifyTriggerListen(String mDID, int meshId) {
        super.ebee_notifyTriggerListen(mDID, meshId);
        // Reacts only to reports from this screen's gateway about this node, and only once the
        // node is powered on and the update has completed. It then scans for the light's MAC so
        // the phone can reach it again.
        if (eBEE_gateway.mDID.equals(mDID)) {
            if (meshId == this.meshId && eBEE_gateway.socketConnect.getNodeItem(meshId).isPowerOn) {
                if (!macaddress.contains(":")) {
                    if (otaCompleted) BltcLightAboutActivity.bltcBTLCommand.startScanMac(0, OtaDevice.transferMAC(macaddress), otaCompleted);
                } else {
                    if (otaCompleted) BltcLightAboutActivity.bltcBTLCommand.startScanMac(0, macaddress, otaCompleted);
                }
            }
        }
    }

    private void initView() {
        busyCnt = 0;
        otaCompleted = false;
        otaStart = false;
        otaing = false;
        handler = new Handler();
        // eBEE_position is inherited state; it and meshId default to 0 when the extra is missing.
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        macaddress = getIntent().getStringExtra("Mac address");
        progressBar = findViewById(R.id.light_update_progress);
        subTitleTxv = findViewById(R.id.light_update_txv);
        progressTxv = findViewById(R.id.light_ota_txv);
        imgBack = findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);
        // The back arrow is hidden during the update; showFinish shows it again.
        runOnUiThread(() -> imgBack.setVisibility(View.INVISIBLE));
        dialogMessage = new BltcDialogMessage(this);
        dialogOTAFailed = new BltcDialogMessage(this);
        dialogTooFar = new BltcDialogMessage(this);
        busyDialog = new BltcBusyDialog(this);
        openBluetoothConfirm = new BltcDialogConfirm(this);
    }

    // 判斷手機藍芽有無開啟
    private void isBluetoothEnable() {
        // Registers before checking the adapter, so turning Bluetooth on from the confirm dialog
        // is seen by mReceiver and starts the update.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.setPriority(999);
        registerReceiver(mReceiver, intentFilter);
        bluetoothRegister = true;
        if (!LeBluetooth.getInstance().isEnabled()) showBluetoothOpen();
        else startLightOTA();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing state extra reads as 0, which matches none of the cases and is
                    // ignored.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        case BluetoothAdapter.STATE_OFF:
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "藍芽關閉");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "正在關閉藍芽");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "藍芽開啟");
                            // Bluetooth turning on, for example after the confirm dialog, starts
                            // the update if this screen has not started it yet. The node item is
                            // fetched first if onResume did not get it.
                            if (otaLaunched) break;
                            if (nodeItem != null) startLightOTA();
                            else {
                                if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
                                    nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
                                    startLightOTA();
                                }
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "正在打開藍芽");
                            break;
                    }
                    break;
            }
        }
    };

    // 開始燈具韌體更新
    private void startLightOTA() {
        // The update API takes a list; here it always holds exactly this screen's node.
        ArrayList<NodeItem> nodeItemList = new ArrayList<>();
        nodeItemList.add(nodeItem);

        BltcLightAboutActivity.bltcBTLCommand.setBTLCommandCallback(new BltcBTLCommand.BTLCommandCallback() {
            // MESH OTA 狀態回傳訊息
            @Override
            public void getInfo(String status, String info, String otaCode) {
                switch (status) {
                    case "STATUS_OTA_PROGRESS":
                        runOnUiThread(() -> {
                            progressBar.setProgress(Integer.parseInt(info));
                            progressTxv.setText(getString(R.string.light_edit_ota_progress) + " " + info + "%");
                        });
                        // Any value below 100 clears the flag again: a report of 99 gives false
                        // and 100 gives true, so only a final full progress counts as success.
                        if (Integer.parseInt(info) == 100) otaSucceed = true;
                        else otaSucceed = false;
                        break;
                    case "STATUS_OTA_COMPLETED":
                        otaCompleted = true;
                        break;
                    case "OTA FINISH":
                        // The device reports its version in info and its update type in otaCode.
                        // 0x04 and 0x03 are checked against their own file versions, 0x20 skips
                        // the check, and any other code falls back to the 0x04 file version. If
                        // the node still reports an older version than the file, the update is
                        // treated as failed.
                        otaing = false;
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "version: " + info + ", otacode: " + otaCode);
                        if (otaSucceed) {
                            if (otaCode.equals("0x04")) {
                                if (updateEnable(info, BltcLightAboutActivity.bltcBTLCommand.getFileVersion_04())) showOTAFailed();
                                else showFinish();
                            } else if (otaCode.equals("0x03")) {
                                if (updateEnable(info, BltcLightAboutActivity.bltcBTLCommand.getFileVersion_03())) showOTAFailed();
                                else showFinish();
                            } else if (otaCode.equals("0x20")) {
                                // 0x20 不做版本比對
                                showFinish();
                            } else {
                                if (updateEnable(info, BltcLightAboutActivity.bltcBTLCommand.getFileVersion_04())) showOTAFailed();
                                else showFinish();
                            }
                        } else showOTAFailed();
                        break;
                    case "STATUS_LOGOUT":
                        // A logout before progress reached 100 is a failure; after 100, the OTA
                        // FINISH report decides.
                        otaing = false;
                        if (!otaSucceed) showOTAFailed();
                        break;
                    case "LE_SCAN_COMPLETED":
                        busyDismiss();
                        break;
                    case "LE_SCAN_TIMEOUT":
                        // A scan that times out means the light was not found, so the user is told
                        // it is too far away.
                        busyDismiss();
                        showTooFar();
                        break;
                }
            }

            @Override
            public void otaFinish(NodeItem nodeItem) {
                // After a good update the light is reached again. A colon-free MAC is converted
                // and connected to directly, and a colon MAC is scanned for. Both happen only once
                // STATUS_OTA_COMPLETED has arrived.
                if (otaSucceed) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "ota succeed connect");
                    if (!macaddress.contains(":")) {
                        if (otaCompleted) BltcLightAboutActivity.bltcBTLCommand.connectDevice(OtaDevice.transferMAC(macaddress));
                    } else {
                        if (otaCompleted) BltcLightAboutActivity.bltcBTLCommand.startScanMac(0, macaddress, otaCompleted);
                    }
                }
            }

            // 取得所有燈具回傳訊息
            @Override
            public void NewLightsCallback(ArrayList<NodeItem> nodeItems) {

            }
        });
        // The callback is installed before setOtaLights hands over the node, so status reported
        // from then on reaches it; otaStart then blocks activityFinish until a result dialog
        // clears it.
        otaStart = true;
        otaing = true;
        otaLaunched = true;
        handler.post(() -> getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        BltcLightAboutActivity.bltcBTLCommand.setOtaLights(nodeItemList);
    }

    // 判斷目前韌體版號與拉近來的版號比較大小
    private boolean updateEnable(String nodeVersion, String fileVersion) {
        // Dots become commas before splitting, and only field 1 is compared. Both strings need at
        // least one dot, or index 1 does not exist. For example, "1.25" gives the field "25".
        fileVersion = fileVersion.replace('.',',');
        nodeVersion = nodeVersion.replace('.',',');
        ShowMessenge.DbgLog(getClass().getSimpleName(), "otaVer: " + fileVersion.split(",")[1] + ", nodeVer: " + nodeVersion.split(",")[1]);
        // This log shows a plain string comparison, which can disagree with the result below. File
        // "1.9" against node "1.10" logs a positive value, yet the return is false because "10" is
        // longer.
        ShowMessenge.DbgLog(getClass().getSimpleName(), "compareTo: " + fileVersion.split(",")[1].compareTo(nodeVersion.split(",")[1]));
        // Returns true when the file's second version field is greater than the node's, meaning
        // the node still reports an older build. The longer field counts as the greater one;
        // fields of equal length are compared as strings: "30" against "25" gives true.
        String filePart = fileVersion.split(",")[1], nodePart = nodeVersion.split(",")[1];
        return filePart.length() != nodePart.length() ? filePart.length() > nodePart.length() : filePart.compareTo(nodePart) > 0;
    }

    // 提示藍牙未開啟
    private void showBluetoothOpen() {
        openBluetoothConfirm.setTitle(getString(R.string.bt_enable_bluetooth_title));
        openBluetoothConfirm.setMessage(getString(R.string.bt_enable_bluetooth_message));
        openBluetoothConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        // The positive button only turns Bluetooth on and leaves the dialog up; the STATE_ON
        // broadcast then starts the update. Cancelling closes the screen, which is allowed because
        // otaStart is still false.
        openBluetoothConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                // 開啟藍芽
                LeBluetooth.getInstance().enable(getApplicationContext());
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> openBluetoothConfirm.dismiss());
                activityFinish();
            }
        });
        openBluetoothConfirm.setOnCancelListener(dialogInterface -> {
            runOnUiThread(() -> openBluetoothConfirm.dismiss());
            activityFinish();
        });

        // Dialogs are shown only while the activity is not finishing, because showing one on a
        // finishing activity can fail.
        if (!this.isFinishing()) runOnUiThread(() -> openBluetoothConfirm.show());
    }

    // 提示藍芽距離太遠，無法進行燈具韌體升級
    private void showTooFar() {
        // otaStart is cleared first so the dialog's button can close the screen through
        // activityFinish.
        otaStart = false;
        handler.post(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        dialogTooFar.setTitle(getString(R.string.ebee_warning_title));
        dialogTooFar.setMessage(getString(R.string.light_update_message_too_far));
        dialogTooFar.setButtonName(getString(R.string.button_confirm));
        dialogTooFar.setOnButtonClickListener(view -> {
            runOnUiThread(() -> dialogTooFar.dismiss());
            activityFinish();
        });
        dialogTooFar.setOnCancelListener(dialogInterface -> {
            runOnUiThread(() -> dialogTooFar.dismiss());
            activityFinish();
        });

        if (!this.isFinishing()) runOnUiThread(() -> dialogTooFar.show());
    }

    // 韌體更新失敗
    private void showOTAFailed() {
        // Clearing otaStart and the keep-screen-on flag here ends the update state, so the
        // dialog's confirm or cancel can close the screen.
        otaStart = false;
        handler.post(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        dialogOTAFailed.setTitle(getString(R.string.ebee_warning_title));
        dialogOTAFailed.setMessage(getString(R.string.light_update_aler_failed));
        dialogOTAFailed.setButtonName(getString(R.string.button_confirm));
        dialogOTAFailed.setOnButtonClickListener(view -> {
            runOnUiThread(() -> dialogOTAFailed.dismiss());
            activityFinish();
        });
        dialogOTAFailed.setOnCancelListener(dialogInterface -> {
            runOnUiThread(() -> dialogOTAFailed.dismiss());
            activityFinish();
        });

        if (!this.isFinishing()) runOnUiThread(() -> dialogOTAFailed.show());
    }

    // 韌體更新完成
    private void showFinish() {
        otaStart = false;
        handler.post(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        // Tells the gateway the node's firmware changed. The subtitle names the update type from
        // nodeItem.meshOTA with the matching file version; 0x20 and unknown types use the 0x04
        // file version.
        eBEE_gateway.socketConnect.sendOTARenewInfo(meshId);
        if (nodeItem.meshOTA.byteValue() == (byte) 0x04) runOnUiThread(() ->
                subTitleTxv.setText(getString(R.string.light_mesh_ota_04_code) + " " + BltcLightAboutActivity.bltcBTLCommand.getFileVersion_04() + " " + getString(R.string.light_update_ota_finish)));
        else if (nodeItem.meshOTA.byteValue() == (byte) 0x03) runOnUiThread(() ->
                subTitleTxv.setText(getString(R.string.light_mesh_ota_03_code) + " " + BltcLightAboutActivity.bltcBTLCommand.getFileVersion_03() + " " + getString(R.string.light_update_ota_finish)));
        else if (nodeItem.meshOTA.byteValue() == (byte) 0x20) runOnUiThread(() ->
                subTitleTxv.setText(getString(R.string.light_mesh_ota_32_code) + " " + BltcLightAboutActivity.bltcBTLCommand.getFileVersion_04() + " " + getString(R.string.light_update_ota_finish)));
        else runOnUiThread(() ->
                subTitleTxv.setText(getString(R.string.light_mesh_ota_04_code) + " " + BltcLightAboutActivity.bltcBTLCommand.getFileVersion_04() + " " + getString(R.string.light_update_ota_finish)));
        // The back arrow appears only on success; the failure and too-far dialogs close the screen
        // themselves.
        runOnUiThread(() -> imgBack.setVisibility(View.VISIBLE));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                activityFinish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to activityFinish instead of super.onKeyDown, so it closes nothing while
        // otaStart is true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void activityFinish() {
        // Closing is ignored while an update runs. Otherwise the MAC address goes back under the
        // same extra key it came in with, with RESULT_OK.
        if (!otaStart) {
            Intent intent = new Intent();
            intent.putExtra("Mac address", macaddress);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    // Dialog 旋轉等待圖
    private void busyShow() {
        // busyCnt caps the dialog at one show, and busyDismiss only dismisses when busyCnt is
        // above zero, so extra dismiss calls do nothing.
        if (!this.isFinishing()) {
            if (busyCnt == 0) {
                busyCnt++;
                runOnUiThread(() -> busyDialog.show());
            }
        }
    }

    private void busyDismiss() {
        if (busyCnt > 0) {
            busyCnt--;
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }
}
