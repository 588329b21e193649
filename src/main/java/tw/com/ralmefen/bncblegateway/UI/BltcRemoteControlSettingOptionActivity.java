/*
 * Shows which group each of a remote control's four keys is bound to, and lets the user save that
 * binding through the gateway. On resume the page asks the gateway for the group list. The group
 * callback then asks for the remote's key groups, and that callback fills nodeItem.settingIds and
 * the four labels. Saving waits four seconds, sends settingIds if the node is online and sets
 * sendRemoteGroup, so the next change or trigger callback from this gateway closes the busy dialog
 * and opens the completed page. A shared timeoutRunnable on handler guards each request and falls
 * back to the instructions page.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcRemoteControlSettingOptionActivity extends Bltc_eBEEActivity implements View.OnClickListener {
    /**
     * Mesh id from the launching intent, 0 if absent; it is used for the node lookup and for
     * requesting the key groups.
     */
    private int meshId;
    private boolean sendRemoteGroup; //是否送出設定對應的群組
    /**
     * Set once the setting page returns RESULT_OK and never cleared, so every later resume redraws
     * from cached groups instead of requesting them again.
     */
    private boolean activityResult;
    /**
     * Last group list received from the gateway; showRemoteGroup reads it, so it must be set
     * before that method runs.
     */
    private ArrayList<GroupItem> groupItems;
    private NodeItem nodeItem;
    private TextView[] remoteButtons; //遙控四個按鍵
    private Integer[] remoteButtontxvIds = {R.id.remote_button1_txv, R.id.remote_button2_txv, R.id.remote_button3_txv, R.id.remote_button4_txv};
    /**
     * Label for each key, rebuilt on every resume; its length of 4 caps how many settingIds can be
     * shown.
     */
    private String[] groupNames;
    private Handler handler;
    private LiteSwipeDetector swipeDetector;
    /**
     * Acts as a 0/1 flag: busyShow only raises it from 0 and busyDismiss only lowers it from above
     * 0, so repeated shows open the dialog once.
     */
    private int busyCnt;
    private BltcBusyDialog busyDialog;
    private BltcDialogMessage dialogMessage;
    private Runnable timeoutRunnable; //逾時
    /**
     * Request code for the setting page; onActivityResult checks only resultCode, not this code.
     */
    public static final int REMOTE_SETTING_CODE = 222;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_remote_control_setting_option);

        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        sendRemoteGroup = false;
        activityResult = false;
        busyCnt = 0;
        handler = new Handler();

        ImageView image_back = findViewById(R.id.image_back);
        image_back.setOnClickListener(this);

        TextView button_save = findViewById(R.id.button_save);
        button_save.setOnClickListener(this);

        TextView button_setting = findViewById(R.id.button_setting);
        button_setting.setOnClickListener(this);

        RelativeLayout relativeLayout = findViewById(R.id.layout_remote_setting_option);
        relativeLayout.setOnTouchListener(onTouchListener);

        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

        busyDialog = new BltcBusyDialog(this);
        dialogMessage = new BltcDialogMessage(this);

        remoteButtons = new TextView[4];
        for (int i = 0; i < remoteButtons.length; i++) {
            remoteButtons[i] = findViewById(remoteButtontxvIds[i]);
        }
        // Posted 5000 ms after creation and again with each group list or key group request.
        // Every callback from this gateway cancels it, and an error runs it at once. If neither
        // happens, the busy dialog is closed and this page is replaced by the instructions page.
        if (timeoutRunnable == null) {
            timeoutRunnable = () -> {
                busyDismiss();
                ShowMessenge.DbgLog(getClass().getSimpleName(), "remote control timeout");
                Intent intent = new Intent(this, BltcRemoteControlInstructionsActivity.class);
                intent.putExtra("POSITION", eBEE_position);
                intent.putExtra(MainActivity.MESH_ID, meshId);
                startActivity(intent);
                finish();
            };
            handler.postDelayed(timeoutRunnable, 5000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            groupNames = new String[4];

            // On a first visit, or a return without RESULT_OK, groups and key settings are fetched
            // from the gateway; after a saved setting the page redraws from what is already
            // cached.
            if (!activityResult) {
                eBEE_gateway.socketConnect.sendGList();
                busyShow();
                // Removing before posting restarts the 5000 ms window instead of queuing a second
                // timeout.
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 5000);
            } else {
                showRemoteGroup();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Without this, the pending timeout could open the instructions page after this page is
        // gone.
        handler.removeCallbacks(timeoutRunnable);
        super.onDestroy();
    }

    @Override
    protected void ebee_notifyChange(String eBEE_did, boolean isWifiEBEE) {
        super.ebee_notifyChange(eBEE_did, isWifiEBEE);
        if (eBEE_did.equals(eBEE_gateway.mDID)) {
            handler.removeCallbacks(timeoutRunnable);
            // Reloads the node so the isOnline and settingIds used by a later save match the
            // gateway's current state.
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(nodeItem.meshId);
            // Only a callback that follows a save request ends the save; the flag is cleared first
            // so a second callback does not open the completed page twice.
            if (sendRemoteGroup) {
                sendRemoteGroup = false;
                busyDismiss();
                startCompleted();
            }
            ShowMessenge.DbgLog(getClass().getSimpleName(), nodeItem.toString());
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String eBEE_did, int meshId) {
        super.ebee_notifyTriggerListen(eBEE_did, meshId);
        if (eBEE_did.equals(eBEE_gateway.mDID)) {
            handler.removeCallbacks(timeoutRunnable);
            // Same handling as ebee_notifyChange: a trigger callback after a save also completes
            // it.
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(nodeItem.meshId);
            if (sendRemoteGroup) {
                sendRemoteGroup = false;
                busyDismiss();
                startCompleted();
            }
            ShowMessenge.DbgLog(getClass().getSimpleName(), nodeItem.toString());
        }
    }

    @Override
    protected void ebee_notifyGroupChange(String eBEE_did, ArrayList groupItems) {
        super.ebee_notifyGroupChange(eBEE_did, groupItems);
        if (eBEE_did.equals(eBEE_gateway.mDID)) {
            handler.removeCallbacks(timeoutRunnable);
            this.groupItems = groupItems;
            ShowMessenge.DbgLog(getClass().getSimpleName(), "groups: " + this.groupItems);
            // Second step of the load: key groups are requested only after the group names are
            // known, so showRemoteGroup can map ids to names.
            eBEE_gateway.socketConnect.sendNodeGetRemoteKeyGroup(meshId);
            handler.postDelayed(timeoutRunnable, 5000);
        }
    }

    @Override
    protected void ebee_notifyRemoteKetGroup(String eBEE_did, Integer[] remoteKeySettings) {
        super.ebee_notifyRemoteKetGroup(eBEE_did, remoteKeySettings);
        if (eBEE_did.equals(eBEE_gateway.mDID)) {
            busyDismiss();
            handler.removeCallbacks(timeoutRunnable);

            // Copies each reported id into the node's own array, so remoteKeySettings may not be
            // longer than settingIds.
            for (int i = 0; i < remoteKeySettings.length; i++) {
                nodeItem.settingIds[i] = remoteKeySettings[i];
                ShowMessenge.DbgLog(getClass().getSimpleName(), "nodeItem.settingIds: " + nodeItem.settingIds[i]);
            }
            showRemoteGroup();
        }
    }

    @Override
    protected void ebee_notifyError(String eBEE_did) {
        super.ebee_notifyError(eBEE_did);
        if (eBEE_did.equals(eBEE_gateway.mDID)) {
            handler.removeCallbacks(timeoutRunnable);
            // Runs the timeout now instead of waiting, so an error takes the user to the
            // instructions page at once.
            handler.post(timeoutRunnable);
        }
    }

    private void startCompleted() {
        Intent intent = new Intent(BltcRemoteControlSettingOptionActivity.this, BltcPeripheralSettingCompletedActivity.class);
        // TYPE 12 is passed unchanged to the completed page; this page stays on the stack
        // underneath it.
        intent.putExtra("TYPE", 12);
        startActivity(intent);
    }

    //顯示遙控器群組設定
    private void showRemoteGroup() {
        //有找到群組才進入if
        if (groupItems.size() > 0) {
            // For each key, the last group whose groupId equals the key's id supplies the name.
            for (int i = 0; i < nodeItem.settingIds.length; i++) {
                boolean isFindRemoteGroup = false;
                for (int j = 0; j < groupItems.size(); j++) {
                    if (nodeItem.settingIds[i] == groupItems.get(j).groupId) {
                        groupNames[i] = groupItems.get(j).groupName;
                        isFindRemoteGroup = true;
                    }
                }
                if (!isFindRemoteGroup) {
                    // An id with no matching group gets the default group name plus the id minus
                    // 1000; for example, id 1003 becomes the default name followed by 3.
                    groupNames[i] = getString(R.string.group_default_group_name) + (nodeItem.settingIds[i] - 1000);
                }
            }
        } else {
            for (int i = 0; i < nodeItem.settingIds.length; i++) {
                groupNames[i] = getString(R.string.group_default_group_name) + (nodeItem.settingIds[i] - 1000);
            }
        }

        // The labels are set inside runOnUiThread, so the view updates happen on the UI thread
        // whichever caller runs this method.
        runOnUiThread(() -> {
            for (int k = 0; k < remoteButtons.length; k++) {
                remoteButtons[k].setText(groupNames[k]);
            }
        });
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return swipeDetector.detectSwipe(event);
        }
    };

    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toRight() {
            // A right swipe acts like the back button.
            startSwitchTitlePage();
        }

        @Override
        public void toLeft() {
        }
    };

    private void startSwitchTitlePage() {
        onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.button_save:
                startSave();
                break;
            case R.id.button_setting:
                startSetting();
                break;
        }
    }

    //點擊儲存
    private void startSave() {
        busyShow();

        // The send is held for 4000 ms while the busy dialog shows; if a save is already in
        // progress, the delayed task only closes the dialog.
        handler.postDelayed(() -> {
            if (!sendRemoteGroup) {
                // An offline node gets no request; instead, the user is asked to wake it.
                if (nodeItem.isOnline) {
                    sendRemoteGroup = true;
                    eBEE_gateway.socketConnect.sendNodeSetRemoteKeyGroup(nodeItem.meshId, nodeItem.settingIds);
                } else {
                    busyDismiss();
                    showOfflinePeripheral();

                }
            } else {
                busyDismiss();
            }
        }, 4000);//延遲四秒
    }

    //進入遙控器設定
    private void startSetting() {
        Intent intent = new Intent(BltcRemoteControlSettingOptionActivity.this, BltcRemoteControlSettingActivity.class);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("POSITION", eBEE_position);
        // Started for a result so onActivityResult can set activityResult, and the next resume
        // then skips the reload.
        startActivityForResult(intent, REMOTE_SETTING_CODE);
    }

    //接收設定頁回傳的結果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            activityResult = true;
        }
    }

    private void busyShow() {
        if (busyCnt == 0) {
            busyCnt++;
            // No dialog is shown while the page is finishing, but busyCnt still rises, so a later
            // busyDismiss stays balanced.
            if (!isFinishing()) {
                runOnUiThread(() -> {
                    busyDialog.show();
                });
            }
        }
    }

    private void busyDismiss() {
        if (busyCnt > 0) {
            busyCnt--;
            runOnUiThread(() -> {
                busyDialog.dismiss();
            });
        }
    }

    private void showOfflinePeripheral() {
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        // The string resource takes the node name as its format argument.
        dialogMessage.setMessage(String.format(getString(R.string.light_peripheral_check_wake_up), nodeItem.nodeName));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(view -> {
            runOnUiThread(() -> {
                dialogMessage.dismiss();
            });
        });
        if (!isFinishing()) {
            runOnUiThread(() -> {
                dialogMessage.show();
            });
        }
    }
}
