/*
 * Title screen for one motion-sensor node, reached with its mesh id and gateway position. On
 * resume it runs a firmware check and loads the node from the gateway cache. A left swipe reads
 * the sensor settings from the device. The read's reply opens the settings screen for an online
 * node or the instructions screen for an offline one. Errors during a read are retried up to a
 * count from resources, and after that, or on disconnect, OTA or pair mode, a warning dialog is
 * shown.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcMotionTitlePageActivity extends Bltc_eBEEActivity implements View.OnClickListener{
    /**
     * retry is set once in onCreate, so one budget covers every read made in this activity's
     * lifetime.
     */
    private int busyCnt, meshId, retry;
    private BltcBusyDialog  busyDialog;
    private BltcDialogMessage   dialogMessage;
    private NodeItem    motionItem;
    /**
     * Static, so the flag is shared by every instance. It is cleared in `onCreate`, when a motion
     * read finishes and when the failure dialog is closed.
     */
    public static boolean getInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_motion_title_page);
        getInfo = false;
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        retry = getResources().getInteger(R.integer.retry_connect);
        motionItem = null;
        busyCnt = 0;
        busyDialog = new BltcBusyDialog(this);
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        dialogMessage = new BltcDialogMessage(this);
        findViewById(R.id.image_back).setOnClickListener(this);
        findViewById(R.id.image_edit).setOnClickListener(this);
        findViewById(R.id.layout_motion_title_page).setOnTouchListener(onTouchListener);
        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            // When getNewVer returns false, the checker's own message is shown before the node is
            // reloaded.
            BltcFWUpdateCheck checkFW = new BltcFWUpdateCheck(this, this, eBEE_position, eBEE_gateway, 1, null, null);
            if (!checkFW.getNewVer()) checkFW.showMessage();
            motionItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
        }
    }

    @Override
    protected void ebee_notifyError(String id) {
        super.ebee_notifyError(id);
        if (id.equals(eBEE_gateway.mDID)){
            // Errors are ignored unless a motion read is pending.
            if (getInfo){
                // With a budget of 2, the first two errors each resend the read, and the third
                // shows the failure dialog. busyShow does nothing on a resend because the spinner
                // is already up.
                if (retry > 0){
                    retry --;
                    eBEE_gateway.socketConnect.sendNodeGetMotionSensor(meshId);
                    busyShow();
                } else {
                    showFailed();
                }
            }
        }
    }

    @Override
    protected void ebee_notifyNodeGetMotion(String id, NodeItem item) {
        super.ebee_notifyNodeGetMotion(id, item);
        if (eBEE_gateway.mDID.equals(id)){
            // Clearing the flag lets the next left swipe start a fresh read.
            getInfo = false;
            busyDismiss();
            motionItem = item;
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "ebee_notifyNodeGetMotion: " + item.motionToString());
            startMotionettingOption();
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String did, int nodeId) {
        super.ebee_notifyTriggerListen(did, nodeId);
        // A trigger from this node refreshes motionItem from the cache, so the online check on the
        // next swipe uses current data.
        if (did.equals(eBEE_gateway.mDID) && nodeId == meshId){
            motionItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
        }
    }

    @Override
    protected void ebee_disconnect(String did, String reason) {
        super.ebee_disconnect(did, reason);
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

            case R.id.image_edit:
                startMotionEdit();
                break;
        }
    }

    private void startMotionEdit(){
        Intent intent = new Intent(this, BltcLightEditActivity.class);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
    }

    private void showFailed(){
        busyDismiss();
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.ebee_alert_web_api_command_failed));
        dialogMessage.setOnButtonClickListener(view -> {
            getInfo = false;
            runOnUiThread(()-> dialogMessage.dismiss());
        });
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        if (!isFinishing()) runOnUiThread(()-> dialogMessage.show());
    }

    private LiteSwipeDetector swipeDetector;
    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toLeft() {
            // Swipes do nothing until onResume has loaded the node.
            if (motionItem == null) return;
            if (motionItem.isOnline){
                // The first swipe starts a read and waits for its reply. A swipe while a read is
                // still pending skips the wait and opens the next screen with the cached node.
                if (!getInfo){
                    getInfo = true;
                    eBEE_gateway.socketConnect.sendNodeGetMotionSensor(meshId);
                    busyShow();
                } else {
                    startMotionettingOption();
                }
            } else {
                Intent intent = new Intent(BltcMotionTitlePageActivity.this, BltcMotionInstructionsActivity.class);
                intent.putExtra(MainActivity.MESH_ID, meshId);
                intent.putExtra("POSITION", eBEE_position);
                startActivity(intent);
            }

        }

        @Override
        public void toRight() {
        }
    };

    /**
     * Picks the screen from the node's online state at call time and does nothing if no node is
     * loaded.
     */
    private void startMotionettingOption(){
        if (motionItem != null){
            if (motionItem.isOnline){
                Intent intent = new Intent(BltcMotionTitlePageActivity.this, BltcMotionSettingOptionActivity.class);
                intent.putExtra(MainActivity.MESH_ID, meshId);
                intent.putExtra("POSITION", eBEE_position);
                startActivity(intent);
            } else {
                Intent intent = new Intent(BltcMotionTitlePageActivity.this, BltcMotionInstructionsActivity.class);
                intent.putExtra(MainActivity.MESH_ID, meshId);
                intent.putExtra("POSITION", eBEE_position);
                startActivity(intent);
            }
        }
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return swipeDetector.detectSwipe(event);
        }
    };

    /**
     * The spinner opens only when none is showing, so it is shown once per read however many
     * resends happen.
     */
    private void busyShow(){
        if (!isFinishing()) if (busyCnt == 0){
            busyCnt ++;
            runOnUiThread(()-> busyDialog.show());
        }
    }

    private void busyDismiss(){
        // Extra dismiss calls, such as showFailed after the reply already closed the spinner, do
        // nothing.
        if (busyCnt > 0){
            busyCnt --;
            runOnUiThread(()-> busyDialog.dismiss());
        }
    }
}
