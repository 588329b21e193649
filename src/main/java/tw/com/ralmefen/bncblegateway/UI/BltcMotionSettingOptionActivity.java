/*
 * Shows and edits the motion-sensor settings of one mesh node that a gateway controls. On resume
 * it takes the node from the gateway's node cache and asks for the group list. The reply fills in
 * the node name, the current target and two checkboxes. Checkbox clicks change the cached node's
 * fields in place, and Save sends the whole node back after a delay. The motion reply opens a
 * completion screen, while errors, OTA or pair mode and a "Not found device" disconnect all show
 * the same warning dialog.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcMotionSettingOptionActivity extends Bltc_eBEEActivity implements View.OnClickListener{
    /**
     * Stays at 0 or 1: busyShow only raises it from 0, and busyDismiss only lowers it above 0, so
     * the spinner is shown at most once at a time.
     */
    private int busyCnt;
    private int          meshId;
    private BltcBusyDialog      busyDialog;
    private BltcDialogMessage   dialogMessage;
    private Handler              handler;
    private TextView currentSettingTxv, nameTxv;
    /**
     * activityResult, while true, makes onResume skip the group-list request; saveClick blocks a
     * second save until the reply, a failure dialog or the offline check clears it.
     */
    private boolean activityResult, saveClick;
    private NodeItem    nodeItem;
    private CheckBox    dayNightCheck, motionCheck;
    private ArrayList<GroupItem> groupItems;
    /**
     * Stays empty until setView resolves it, and keeps its old value for a target id it cannot
     * map.
     */
    private String      groupName;
    private LiteSwipeDetector swipeDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_motion_setting_option);
        initView();
    }

    private void initView(){
        // Both extras fall back to 0 when the launching intent lacks them.
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        saveClick = false;
        activityResult = false;
        busyCnt = 0;
        groupName = "";
        handler = new Handler();
        groupItems = new ArrayList<>();
        busyDialog = new BltcBusyDialog(this);
        dialogMessage = new BltcDialogMessage(this);

        findViewById(R.id.image_back).setOnClickListener(this);
        findViewById(R.id.image_setting).setOnClickListener(this);
        motionCheck = findViewById(R.id.motion_checkbox);
        motionCheck.setOnClickListener(this);
        dayNightCheck = findViewById(R.id.day_night_checkbox);
        dayNightCheck.setOnClickListener(this);
        nameTxv = findViewById(R.id.name_txv);
        currentSettingTxv = findViewById(R.id.current_setting);
        findViewById(R.id.button_save).setOnClickListener(this);
        findViewById(R.id.button_setting).setOnClickListener(this);

        // Touches on the root layout go to the swipe detector, whose right swipe acts like the
        // back button.
        findViewById(R.id.layout_motion_setting_option).setOnTouchListener(onTouchListener);
        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return swipeDetector.detectSwipe(event);
        }
    };

    // Swiping right goes back
    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toRight() {
            onBackPressed();
        }

        @Override
        public void toLeft() {
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Without a gateway socket nothing is fetched or requested, and nodeItem keeps whatever it
        // held before.
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            if (!activityResult) {
                // The busy spinner stays up until ebee_notifyGroupChange gets the reply, dismisses
                // it and calls setView.
                eBEE_gateway.socketConnect.sendGListNoMember();
                busyShow();
            }
        }
    }

    /**
     * Maps the node's first setting id to a label: above 1000 is a group, exactly 256 is all
     * lights, and below 256 is another node's mesh id. Ids from 257 to 1000 leave groupName
     * unchanged.
     */
    private void setView(){
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "setView: " + nodeItem.motionToString());
        if (nodeItem.settingIds[0] > 1000){
            boolean find = false;
            // The group name comes from the list from the last group-change reply, matched on
            // groupId.
            if (groupItems.size() > 0){
                for (int i = 0; i < groupItems.size(); i++){
                    if (nodeItem.settingIds[0] == groupItems.get(i).groupId){
                        groupName = groupItems.get(i).groupName;
                        find = true;
                        break;
                    }
                }
            }
            // A group id missing from the list gets the default group label plus its offset, so
            // 1003 becomes that label followed by 3.
            if (!find){
                groupName = getString(R.string.group_default_group_name) + (nodeItem.settingIds[0] - 1000);
            }
        } else if (nodeItem.settingIds[0] == 256){
            groupName = getString(R.string.light_all_default);
        } else if (nodeItem.settingIds[0] < 256){
            // This takes the name of the node with that mesh id from the gateway cache.
            groupName = eBEE_gateway.socketConnect.getNodeItem(nodeItem.settingIds[0]).nodeName;
        }
        // The lookups run on the calling thread, and only the view updates are posted to the UI
        // thread.
        runOnUiThread(()->{
            nameTxv.setText(nodeItem.nodeName);
            currentSettingTxv.setText(groupName);
            motionCheck.setChecked(nodeItem.pir_enable == 1);
            // The day/night box shows as ticked when either the timed mode or the plain
            // light-sensor mode is on.
            dayNightCheck.setChecked(nodeItem.light_sensor_time_enable == 1 || nodeItem.light_sensor_enable == 1);
        });
    }

    @Override
    protected void ebee_notifyGroupChange(String id, ArrayList groupList) {
        super.ebee_notifyGroupChange(id, groupList);
        // Events from other gateways are ignored; only this activity's device id counts.
        if (id.equals(eBEE_gateway.mDID)){
            busyDismiss();
            groupItems = groupList;
            setView();
        }
    }

    @Override
    protected void ebee_notifyNodeGetMotion(String id, NodeItem item) {
        super.ebee_notifyNodeGetMotion(id, item);
        if (id.equals(eBEE_gateway.mDID)){
            // The motion reply ends a save. It clears the guard so Save works again, then opens
            // the completion screen.
            saveClick = false;
            busyDismiss();
            startMotinoCompleted();
        }
    }

    @Override
    protected void ebee_notifyError(String id) {
        super.ebee_notifyError(id);
        if (id.equals(eBEE_gateway.mDID)){
            showFailed();
        }
    }

    @Override
    protected void ebee_disconnect(String did, String reason) {
        super.ebee_disconnect(did, reason);
        // Other disconnect reasons are ignored here.
        if (did.equals(eBEE_gateway.mDID) && reason.equals("Not found device")){
            showFailed();
        }
    }

    @Override
    protected void ebee_notifyOTAMode(String id, boolean enable) {
        super.ebee_notifyOTAMode(id, enable);
        if (id.equals(eBEE_gateway.mDID)){
            showFailed();
        }
    }

    @Override
    protected void ebee_notifyPairMode(String id, boolean enable) {
        super.ebee_notifyPairMode(id, enable);
        if (id.equals(eBEE_gateway.mDID)){
            showFailed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.image_back:
                onBackPressed();
                break;

            case R.id.button_save:
                startSave();
                break;

            case R.id.image_setting:
                startMotionEdit();
                break;

            case R.id.button_setting:
                startSetting();
                break;

            case R.id.motion_checkbox:
                // These clicks only change the in-memory node, and nothing is sent until Save.
                if (motionCheck.isChecked()){
                    nodeItem.pir_enable = 1;
                }else {
                    nodeItem.pir_enable = 0;
                }
                break;

            case R.id.day_night_checkbox:
                if (dayNightCheck.isChecked()){
                    // Ticking picks one of two modes from the stored on-time. With 0 seconds the
                    // timed flag is set, otherwise the plain sensor flag, never both. Unticking
                    // clears both.
                    if (nodeItem.light_sensor_time_on_sec == 0) {
                        nodeItem.light_sensor_time_enable = 1;
                        nodeItem.light_sensor_enable = 0;
                    } else {
                        nodeItem.light_sensor_time_enable = 0;
                        nodeItem.light_sensor_enable = 1;
                    }
                } else {
                    nodeItem.light_sensor_enable = 0;
                    nodeItem.light_sensor_time_enable = 0;
                }
                break;
        }
    }

    private void startSave(){
        // Repeat taps are ignored while a save is pending.
        if (!saveClick){
            saveClick = true;
            busyShow();
            // After 4000 ms the node's online state is checked, so an offline node only gets its
            // wake-up dialog after that delay, and the guard and spinner are reset.
            handler.postDelayed(()-> {
                if (nodeItem.isOnline) {
                    eBEE_gateway.socketConnect.sendNodeSetMotionSensor(nodeItem);
                } else {
                    saveClick = false;
                    busyDismiss();
                    showOfflinePeripheral();
                }
            }, 4000);
        }
    }

    private void startMotionEdit(){
        Intent intent = new Intent(this, BltcLightEditActivity.class);
        intent.putExtra("POSITION", eBEE_position);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("Motion setting", true);
        startActivity(intent);
    }

    private void startSetting(){
        Intent intent = new Intent(this, BltcSwitchSelectedOptionActivity.class);
        intent.putExtra("POSITION", eBEE_position);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        // The chosen target is not read from the result: onActivityResult only logs. The node is
        // reloaded from the cache in onResume.
        startActivityForResult(intent, 333);
    }

    private void startMotinoCompleted(){
        Intent intent = new Intent(this, BltcPeripheralSettingCompletedActivity.class);
        intent.putExtra("TYPE", BltcNodesIconListAdapter.TYPE_MOTION);
        startActivity(intent);
    }

    /**
     * Used by every failure path. It drops the spinner, and its button clears the save guard so
     * the user can retry.
     */
    private void showFailed(){
        busyDismiss();
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.ebee_alert_web_api_command_failed));
        dialogMessage.setOnButtonClickListener(view -> {
            saveClick = false;
            runOnUiThread(()-> dialogMessage.dismiss());
        });
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        // No dialog is shown once the activity is finishing.
        if (!isFinishing()) runOnUiThread(()-> dialogMessage.show());
    }

    private void showOfflinePeripheral(){
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        // The node name fills the format placeholder in the wake-up message.
        dialogMessage.setMessage(String.format(getString(R.string.light_peripheral_check_wake_up), nodeItem.nodeName));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(view -> runOnUiThread(()-> dialogMessage.dismiss()));
        if (!isFinishing()) runOnUiThread(()-> dialogMessage.show());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "activityResult: " + nodeItem.motionToString());
    }

    private void busyShow(){
        // The spinner opens only on the first call; later calls while busyCnt is 1 do nothing.
        if (!isFinishing()) if (busyCnt == 0){
            busyCnt ++;
            runOnUiThread(()-> busyDialog.show());
        }
    }

    private void busyDismiss(){
        // A dismiss with no spinner showing is ignored, so extra failure paths cannot drive the
        // count below zero.
        if (busyCnt > 0){
            busyCnt --;
            runOnUiThread(()-> busyDialog.dismiss());
        }
    }
}
