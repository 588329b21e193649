/*
 * Shows which target a remote switch node is bound to and sends a new binding through the gateway
 * socket. On resume it seeds selectedIds from the node's first setting id. Unless the selection
 * screen has just returned RESULT_OK, it then requests the group list. The group-change callback
 * then asks for the node's key group, and the key-group callback copies that into the node and the
 * selection and renders the current target. Saving waits 4 s, sends the selection if the node is
 * online and sets sendSet, and the next change or trigger reply opens the completion screen. A
 * single timeoutRunnable, armed for 5 s per request, clears busy and redirects to the instructions
 * screen.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcSwitchSettingOptionActivity extends Bltc_eBEEActivity implements View.OnClickListener{
    /**
     * Request code for the selection screen; onActivityResult checks only resultCode, so any
     * result with RESULT_OK counts.
     */
    public final static int SWITCH_SETTING_CODE = 333;

    public final static int SWITCH_ALL = 0;
    public final static int SWITCH_SINGLE = 1;
    public final static int SWITCH_GROUP = 2;

    private RelativeLayout relativeLayout;
    private TextView settingBtn,currentSetting;
    private TextView saveBtn;
    private LinearLayout layoutOption,layoutCurrent,twoButtonBar;
    private LiteSwipeDetector swipeDetector;

    private NodeItem nodeItem;
    private ArrayList<GroupItem> groupItems;
    /**
     * Same length as nodeItem.settingIds and is the array startSave sends; only index 0 comes from
     * the node until the key-group reply overwrites the entries it carries.
     */
    private Integer[] selectedIds;

    private int meshId;
    /**
     * sendSet is true from sending a set request until the next change or trigger reply;
     * activityResult, once true, stays true for the activity's life.
     */
    private boolean sendSet,activityResult;

    private Handler handler;

    private BltcBusyDialog busyDialog;
    /**
     * Only ever 0 or 1, because busyShow increments only from 0; repeated shows collapse into one
     * dialog and a single dismiss closes it.
     */
    private int busyCnt;

    private BltcDialogMessage dialogMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_switch_setting_option);

        meshId = getIntent().getIntExtra(MainActivity.MESH_ID,0);
        eBEE_position = getIntent().getIntExtra("POSITION",0);

        sendSet = false;
        activityResult = false;
        groupItems = new ArrayList<>();

        handler = new Handler();

        saveBtn = (TextView) findViewById(R.id.button_save);
        saveBtn.setOnClickListener(this::onClick);
        settingBtn = (TextView) findViewById(R.id.button_setting);
        settingBtn.setOnClickListener(this::onClick);
        currentSetting = (TextView) findViewById(R.id.current_setting);
        layoutCurrent = (LinearLayout) findViewById(R.id.layout_current_setting);
        layoutOption = (LinearLayout) findViewById(R.id.layout_option);
        twoButtonBar = (LinearLayout) findViewById(R.id.layout_two_button);
        relativeLayout = (RelativeLayout) findViewById(R.id.layout_switch_setting_option);
        relativeLayout.setOnTouchListener(onTouchListener);
        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

        busyDialog = new BltcBusyDialog(this);
        dialogMessage = new BltcDialogMessage(this);

        // Creates the shared timeout and arms it for 5 s at once; if onResume finds no gateway or
        // socket, nothing cancels this first arm, and the activity moves to the instructions
        // screen after 5 s.
        runDone();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ShowMessenge.DbgLog(getClass().getSimpleName(),"activityResult: " + activityResult);
        if(eBEE_gateway != null && eBEE_gateway.socketConnect != null){
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            // Example: settingIds {1003, 7, 9} gives selectedIds {1003, 0, 0}.
            selectedIds = new Integer[nodeItem.settingIds.length];
            for(int i=0;i<nodeItem.settingIds.length;i++){
                if(i==0){
                    selectedIds[i] = nodeItem.settingIds[i];
                }else {
                    selectedIds[i] = 0;
                }
            }

            // onActivityResult runs before onResume, so after an OK from the selection screen this
            // resume, and every later one, renders from the node instead of sending new requests.
            if(!activityResult){
                eBEE_gateway.socketConnect.sendGListNoMember();
                busyShow();
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 5000L);
            }else {
                showSwitchSettting();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(timeoutRunnable);
    }

    @Override
    protected void ebee_notifyChange(String did, boolean showProgressDialog) {
        super.ebee_notifyChange(did, showProgressDialog);
        if(did.equals(eBEE_gateway.mDID)) {
            busyDismiss();
            handler.removeCallbacks(timeoutRunnable);
            // Re-reads the node by its own meshId, replacing the object the key-group reply wrote
            // into.
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(nodeItem.meshId);
            // Only a reply that follows startSave's send leads to the completion screen; other
            // changes only refresh nodeItem.
            if(sendSet)  {
                sendSet = false;
                startCompleted();
            }
            ShowMessenge.DbgLog(getClass().getSimpleName(),nodeItem.toString());
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String did, int status) {
        super.ebee_notifyTriggerListen(did, status);
        if(did.equals(eBEE_gateway.mDID)) {
            busyDismiss();
            handler.removeCallbacks(timeoutRunnable);
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(nodeItem.meshId);
            if(sendSet)  {
                sendSet = false;
                startCompleted();
            }
            ShowMessenge.DbgLog(getClass().getSimpleName(),nodeItem.toString());
        }
    }

    @Override
    protected void ebee_notifyGroupChange(String did, ArrayList list) {
        super.ebee_notifyGroupChange(did, list);
        if(did.equals(eBEE_gateway.mDID)) {
            // The group list is the first of two replies. Busy stays shown until the key group
            // arrives, and the timeout is restarted here so the second request gets its own
            // 5 s.
            handler.removeCallbacks(timeoutRunnable);
            // The raw list is kept as the GroupItem list that showSwitchSettting searches by
            // groupId.
            groupItems = list;
            ShowMessenge.DbgLog(getClass().getSimpleName(),"groups: " + groupItems);
            eBEE_gateway.socketConnect.sendNodeGetRemoteKeyGroup(meshId);
            handler.postDelayed(timeoutRunnable, 5000L);
        }
    }

    @Override
    protected void ebee_notifyRemoteKetGroup(String did, Integer[] keyGroup) {
        super.ebee_notifyRemoteKetGroup(did, keyGroup);
        if(did.equals(eBEE_gateway.mDID)) {
            // This second reply ends the load: busy is dismissed and the timeout re-armed by the
            // group callback is cancelled.
            busyDismiss();
            handler.removeCallbacks(timeoutRunnable);
            // Runs over keyGroup, so the reply must hold no more entries than settingIds, or the
            // copy throws; entries past its length keep their earlier values.
            for(int i=0;i<keyGroup.length;i++){
                nodeItem.settingIds[i] = keyGroup[i];
                selectedIds[i] = keyGroup[i];
                ShowMessenge.DbgLog(getClass().getSimpleName(),"nodeItem.settingIds: " + nodeItem.settingIds[i]);
            }
            showSwitchSettting();
        }
    }

    @Override
    protected void ebee_notifyError(String did) {
        super.ebee_notifyError(did);
        if(did.equals(eBEE_gateway.mDID)) {
            handler.removeCallbacks(timeoutRunnable);
            // An error skips the wait: the pending timeout is dropped and the same redirect is
            // queued to run at once.
            handler.post(timeoutRunnable);
        }
    }

    private void startCompleted(){
        Intent intent = new Intent(BltcSwitchSettingOptionActivity.this, BltcPeripheralSettingCompletedActivity.class);
        intent.putExtra("TYPE", 20);
        startActivity(intent);
    }

    private void showSwitchSettting(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ids above 1000 are groups, 256 means all lights, anything else is a single node
                if(nodeItem.settingIds[0] > 1000) {
                    // Among groups with a matching id, the last match's name wins; if none match,
                    // the text is set to an empty name.
                    if (groupItems.size() > 0) {
                        String groupName = "";
                        for (int i=0;i<groupItems.size();i++){
                            if(groupItems.get(i).groupId == nodeItem.settingIds[0]){
                                groupName = groupItems.get(i).groupName;
                            }
                        }
                        currentSetting.setText(groupName);
                    }else {
                        // With no groups loaded, a default name plus the id offset is shown, e.g.
                        // 1003 gives the default name followed by 3.
                        currentSetting.setText(getString(R.string.group_default_group_name)+ (nodeItem.settingIds[0]-1000));
                    }
                }else if(nodeItem.settingIds[0] == 256){
                    currentSetting.setText(getString(R.string.light_all_default));
                }else {
                    // Any other id is treated as a mesh id and resolved through the socket to that
                    // node's name.
                    NodeItem node = eBEE_gateway.socketConnect.getNodeItem(nodeItem.settingIds[0]);
                    currentSetting.setText(node.nodeName);
                }
            }
        });
    }

    private void startSwitchTitlePage(){
        // A right swipe leaves this screen the same way the back key does.
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.button_save:
                startSave();
                break;

            case R.id.button_setting:
                startSelect();
                break;
        }
    }

    private void startSave() {
        busyShow();
        // The send happens 4 s after the tap. If an earlier save is still waiting for its reply,
        // the tap only closes the busy dialog. An offline node gets a warning instead of a
        // request.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!sendSet) {
                    if(nodeItem.isOnline) {
                        sendSet = true;
                        eBEE_gateway.socketConnect.sendNodeSetRemoteKeyGroup(meshId, selectedIds);
                    }else {
                        busyDismiss();
                        showOfflinePeripheral();
                    }
                }else {
                    busyDismiss();
                }
            }
        }, 4000L);
    }

    private void startSelect() {
        Intent intent = new Intent(BltcSwitchSettingOptionActivity.this, BltcSwitchSelectedOptionActivity.class);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("POSITION", eBEE_position);
        // The chosen ids are not read from the result here; activityResult only makes the next
        // resume render instead of refetch.
        startActivityForResult(intent, SWITCH_SETTING_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK){
            activityResult = true;
        }
    }

    /**
     * Shared by every request; each arm removes the pending copy first, so at most one is queued.
     */
    private Runnable timeoutRunnable;

    private void runDone(){
        // Built once so that removeCallbacks always matches the same instance.
        if(timeoutRunnable == null) {
            timeoutRunnable = () -> {
                busyDismiss();
                ShowMessenge.DbgLog(getClass().getSimpleName(),"switch timeout");
                Intent intent = new Intent(BltcSwitchSettingOptionActivity.this, BltcSwitchInstructionsActivity.class);
                intent.putExtra("POSITION", eBEE_position);
                intent.putExtra(MainActivity.MESH_ID,meshId);
                startActivity(intent);
                // Finishing removes this screen, so backing out of the instructions screen does
                // not return here.
                finish();
            };
            handler.postDelayed(timeoutRunnable, 5000L);
        }
    }

    private void busyShow() {
        if(busyCnt==0) {
            busyCnt++;
            // A dialog is not shown on a finishing activity; dismiss has no such check.
            if(!isFinishing()) runOnUiThread(() -> busyDialog.show());
        }
    }

    private void busyDismiss() {
        if(busyCnt>0) {
            busyCnt--;
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }

    private void showOfflinePeripheral() {
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        // The warning text is formatted with the node's name so the user knows which peripheral to
        // wake.
        dialogMessage.setMessage(String.format(getString(R.string.light_peripheral_check_wake_up), nodeItem.nodeName));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogMessage.dismiss();
                    }
                });
            }
        });

        if(!this.isFinishing()) this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogMessage.show();
            }
        });
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Every touch on the root layout goes to the swipe detector, whose return value
            // decides whether the event is consumed.
            return swipeDetector.detectSwipe(motionEvent);
        }
    };

    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {

        @Override
        public void toLeft() {
        }

        @Override
        public void toRight() {
            startSwitchTitlePage();
        }
    };
}
