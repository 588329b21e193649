/*
 * Shows the nodes of one gateway as a grid, picked by the POSITION extra, and keeps the grid in
 * step with that gateway's socket connection. Lifecycle and port-open events schedule a polling
 * runnable that waits for the socket and its node list and then requests the list. Callbacks from
 * the base activity then rebind or refresh the adapter. The static socketCommand counts requests
 * still waiting for a reply, so a node change that arrives with none pending is treated as
 * unsolicited and answered with a debounced new list request. Taps toggle power, long presses open
 * a settings screen chosen by node type, and a busy dialog covers list requests.
 */
package tw.com.ralmefen.bncblegateway;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.UI.BltcBleSystemSettingActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcBusyDialog;
import tw.com.ralmefen.bncblegateway.UI.BltcDialogConfirm;
import tw.com.ralmefen.bncblegateway.UI.BltcFWUpdateCheck;
import tw.com.ralmefen.bncblegateway.UI.BltcGroupListActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcIconListAdapter;
import tw.com.ralmefen.bncblegateway.UI.BltcLightEditActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcMotionTitlePageActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcNewLightSelectActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcNodesIconListAdapter;
import tw.com.ralmefen.bncblegateway.UI.BltcRemoteControlTitlePageActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcSwitchTitlePageActivity;
import tw.com.ralmefen.bncblegateway.UI.FiveColorSettingActivity;
import tw.com.ralmefen.bncblegateway.UI.FourColorSettingActivity;
import tw.com.ralmefen.bncblegateway.UI.SingleColorSettingActivity;
import tw.com.ralmefen.bncblegateway.UI.TwoColorSettingActivity;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class MainActivity extends Bltc_eBEEActivity implements View.OnClickListener{


    private GridView nodeGridView;
    /**
     * Intent extra key under which every start method passes a mesh id; 256 is the id the
     * all-nodes tile uses.
     */
    public static String MESH_ID = "MESH_ID";
    public BltcNodesIconListAdapter nodesAdapter;
    /**
     * The POSITION extra from the launching intent, copied into the inherited eBEE_position and
     * forwarded to every screen started from here.
     */
    private int position;
    private BltcFWUpdateCheck fwUpdateCheck;
    private BltcDialogConfirm bltcDialogConfirm;
    private BltcBusyDialog busyDialog;
    private TextView appTitle;
    private Handler mHandler = new Handler();
    /**
     * Static, and in practice only ever 0 or 1, because busyShow increments it only from 0 and
     * busyDismiss decrements it only above 0.
     */
    private static int busyCnt;
    private Runnable busyDismissRunnable;
    /**
     * Static count of socket requests sent from this screen whose reply has not been consumed yet.
     * It is incremented before each sendList, setNodePOW or removeNode, and decremented by a
     * node-change reply or by a cmd 0 notification.
     */
    private static int socketCommand;
    private Runnable sendListRunnable;
    /**
     * Polls every 300 ms until both the socket and its NODES list exist, then shows the busy
     * dialog and requests the node list exactly once. It reschedules itself, so only onDestroy's
     * handler cleanup stops a poll that never succeeds.
     */
    private Runnable runnableWaitAwsConnRdy = new Runnable() {
        @Override
        public void run() {
            if(eBEE_gateway.socketConnect == null){
                mHandler.postDelayed(this,300);
                return;
            }
            if(eBEE_gateway.socketConnect.NODES == null){
                mHandler.postDelayed(this,300);
                return;
            }
            ShowMessenge.DbgLog(getClass().getSimpleName(),"runnableWaitAwsConnRdy");
            busyShow();
            socketCommand++;
            eBEE_gateway.socketConnect.sendList();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        isMainActivityActive = true;
        // Falls back to the first gateway (0) when no POSITION extra was supplied.
        position = getIntent().getIntExtra("POSITION",0);
        eBEE_position = position;
        // Both counters are static and outlive an instance, so they are reset here to drop stale
        // counts left by an earlier MainActivity.
        socketCommand = 0;
        ((ImageView)findViewById(R.id.image_group)).setOnClickListener(this);
        ((ImageView)findViewById(R.id.image_menu)).setOnClickListener(this);
        ((ImageView)findViewById(R.id.image_add_new_light)).setOnClickListener(this);
        ((ImageView)findViewById(R.id.image_back)).setOnClickListener(this);
        nodeGridView = (GridView)findViewById(R.id.node_gridview);
        appTitle = (TextView) findViewById(R.id.main_title);
        appTitle.setOnClickListener(this);
        busyDialog = new BltcBusyDialog(this);
        busyCnt = 0;
        bltcDialogConfirm = new BltcDialogConfirm(this);
        nodesAdapter = null;
        nodesAdapter = new BltcNodesIconListAdapter(this, (byte) 0);
        nodesAdapter.setOnItemClickListeners(onItemClickListener);
        nodesAdapter.setOnItemLongClickListener(onItemLongClickListener);
        // Ten-second fallback posted by busyShow, so the dialog closes even if no node-change
        // reply arrives.
        busyDismissRunnable = () ->{
            busyDismiss();
        };


    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ebee_notifyNodeChange dereferences fwUpdateCheck, so it must already be created here
        // before node changes arrive, even while the socket is not yet connected.
        if(eBEE_gateway != null) {
            fwUpdateCheck = new BltcFWUpdateCheck(this, this, eBEE_position, eBEE_gateway, 1, null, null);
        }
        // With no socket yet, nothing is requested here; ebee_open_port schedules the poll once
        // this gateway's port opens.
        if(nodesAdapter != null && eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            mHandler.postDelayed(runnableWaitAwsConnRdy,300);
            runOnUiThread(() -> {
                appTitle.setText(eBEE_gateway.mName);
            });

            // Shows the cached NODES at once while the fresh list request is still pending.
            nodesAdapter.notifyChanged(eBEE_gateway,eBEE_gateway.socketConnect.NODES);
        }
    }

    @Override
    protected void ebee_open_port(P2P_Port port){
        super.ebee_open_port(port);
        // Port events for every gateway arrive here; only the one for this screen's DID starts the
        // list poll.
        if(port.did.equals(eBEE_gateway.mDID)){
            mHandler.postDelayed(runnableWaitAwsConnRdy,300);
        }
    }

    @Override
    protected void ebee_notifyNodeChange(String did, ArrayList nodes) {
        if(did.equals(eBEE_gateway.mDID)) {
            NodeItem item = new NodeItem();
            // Any node change for this gateway ends the busy state, whether or not it answers one
            // of this screen's requests.
            busyDismiss();
            fwUpdateCheck.setGoback(false);
            if (!fwUpdateCheck.getNewVer()) {
                fwUpdateCheck.showMessage();
            }
            ShowMessenge.DbgLog(this.getClass().getSimpleName(),eBEE_gateway.mName+": "+eBEE_gateway.socketConnect.NODES.size());
            // A pending count means this change answers a request from this screen, e.g.
            // socketCommand 1 becomes 0 and the grid is rebound. With 0 pending, the change came
            // from elsewhere and triggers a fresh list request instead.
            if (socketCommand > 0) {
                socketCommand--;
                nodesAdapter.setData(eBEE_gateway, eBEE_gateway.socketConnect.NODES);
                // The adapter is set again on every reply, so the grid picks up data loaded by
                // setData.
                nodeGridView.setAdapter(nodesAdapter);
                nodesAdapter.setAllOn(item.getAllOn(nodes));
                runOnUiThread(() -> {
                    nodesAdapter.notifyChanged(eBEE_gateway, eBEE_gateway.socketConnect.NODES);
                });
            } else {
                // Created lazily and shared with ebee_notifyPairMode; whichever callback runs
                // first decides which lambda is stored, and both do the same work apart from the
                // log text.
                if (sendListRunnable == null) {
                    sendListRunnable = () -> {
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyNodeChange sendListRunnable");
                        busyShow();
                        socketCommand++;
                        eBEE_gateway.socketConnect.sendList();
                    };
                }
                // Removing before reposting debounces: three unsolicited changes within 500 ms
                // lead to a single sendList, 500 ms after the last one.
                mHandler.removeCallbacks(sendListRunnable);
                mHandler.postDelayed(sendListRunnable, 500);
            }
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String did,int trigger){
        if(did.equals(eBEE_gateway.mDID)) {
            NodeItem item = new NodeItem();
            // Recomputes the all-nodes state from the current NODES so the first tile matches
            // after a trigger.
            isAllOn = item.getAllOn(eBEE_gateway.socketConnect.NODES);
            nodesAdapter.setAllOn(isAllOn);
            runOnUiThread(() -> {
                nodesAdapter.notifyChanged(eBEE_gateway, eBEE_gateway.socketConnect.NODES);
            });
        }
    }

    @Override
    protected void ebee_notifyChange(String did,int cmd,String msg){
        if(did.equals(eBEE_gateway.mDID)) {
            // cmd 6 reports a failed web command as a toast. cmd 0 counts as a reply and consumes
            // one pending request. Any other cmd is ignored.
            switch(cmd){
                case 6:
                    runOnUiThread(() -> {
                        ShowMessenge.showToastMessengeSHORT(this,getResources().getString(R.string.ebee_alert_web_api_command_failed));
                    });

                    break;
                case 0:
                    if(socketCommand > 0){
                        runOnUiThread(() -> nodesAdapter.notifyChanged(eBEE_gateway,eBEE_gateway.socketConnect.NODES));
                        socketCommand--;
                    }
                    break;
            }
        }
    }

    @Override
    protected void ebee_notifyChange(String did,boolean isOn) {
        if (did.equals(eBEE_gateway.mDID)) {
            NodeItem item = new NodeItem();
            // A single node's power change can flip the combined state, so isAllOn is recomputed
            // from the whole list.
            isAllOn = item.getAllOn(eBEE_gateway.socketConnect.NODES);
            nodesAdapter.setAllOn(isAllOn);
            runOnUiThread(() -> {
                nodesAdapter.notifyChanged(eBEE_gateway, eBEE_gateway.socketConnect.NODES);
            });

        }
    }

    @Override
    protected void ebee_notifyChangeName(String did){
        super.ebee_notifyChangeName(did);
        if(did.equals(eBEE_gateway.mDID)){
            runOnUiThread(() -> {
                                nodesAdapter.notifyChanged(eBEE_gateway,eBEE_gateway.socketConnect.NODES);

            });
        }
    }

    @Override
    protected void ebee_notifyPairMode(String did,boolean isPairMode){
        super.ebee_notifyPairMode(did,isPairMode);
        if(did.equals(eBEE_gateway.mDID)){
            // Leaving pair mode can add nodes, so the list is requested again through the same 500
            // ms debounce as unsolicited node changes.
            if(!isPairMode) {
                if(sendListRunnable == null){
                    sendListRunnable = () -> {
                        busyShow();
                        socketCommand++;
                        ShowMessenge.DbgLog(getClass().getSimpleName(),"ebee_notifyPairMode sendListRunnable");
                        eBEE_gateway.socketConnect.sendList();
                    };
                }
                mHandler.removeCallbacks(sendListRunnable);
                mHandler.postDelayed(sendListRunnable,500);
            }
        }
    }


    /**
     * Last combined power state; a tap on the first tile sends its inverse to every node.
     */
    private boolean isAllOn = true;

    private BltcIconListAdapter.OnItemClickListener onItemClickListener = new BltcIconListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            // Tile 0 is the all-nodes tile, so node tiles are offset by one into NODES: tile 3
            // maps to NODES.get(2).
            if (position == 0) {
                isAllOn = !nodesAdapter.isAllOn();
                socketCommand++;
                // Mesh id 256 addresses all nodes at once, matching the id startFiveColorSetting
                // uses for the all-nodes screen.
                eBEE_gateway.socketConnect.setNodePOW(256, isAllOn);
            } else {
                NodeItem item = eBEE_gateway.socketConnect.NODES.get(position - 1);
                // sensors, remotes and switches are not toggled by a tap
                if (item.typeId != 13 && item.typeId != 12 && item.typeId != 17 &&
                        item.typeId != 21 && item.typeId != 16 && item.typeId != 20) {
                    // Offline nodes are left alone. For an online node the local flag is flipped
                    // first, so the refresh below shows the new state before the gateway answers.
                    if (item.isOnline) {
                        item.isPowerOn = !item.isPowerOn;
                        socketCommand++;
                        eBEE_gateway.socketConnect.setNodePOW(item.meshId, item.isPowerOn);
                    }
                }
            }
            nodesAdapter.notifyChanged(eBEE_gateway, eBEE_gateway.socketConnect.NODES);
        }
    };

    /**
     * -1 is the all-nodes tile. Any other value indexes NODES directly, with no offset, unlike the
     * tap listener. Each typeId picks a settings screen, and unlisted types fall back to the
     * five-colour screen.
     */
    private BltcIconListAdapter.OnItemLongClickListener onItemLongClickListener = longClickPosition -> {
        if (longClickPosition == -1) {
            startFiveColorSetting(null);
        } else {
            NodeItem item = eBEE_gateway.socketConnect.NODES.get(longClickPosition);
            switch (item.typeId) {
                case 1:
                    startSingleColorSetting(item);
                    break;
                case 2:
                    startTwoColorSetting(item);
                    break;
                case 3:
                case 4:
                    startFourColorSetting(item);
                    break;
                case 5:
                    startFiveColorSetting(item);
                    break;
                case 12:
                    startRemoteControlSetting(item.meshId);
                    break;
                case 13:
                    startMotionSetting(item.meshId);
                    break;
                case 16:
                    startRepeaterSetting(item.meshId);
                    break;
                case 20:
                    startSwitchSetting(item.meshId);
                    break;
                case 21:
                    showRemoveConfirm(item.meshId,true);
                    break;
                case 23:
                    startTwoColorSetting(item);
                    break;
                case 24:

                    // Type 24 picks its screen by wMode: 1 single, 2 two-colour, 5 four-colour,
                    // anything else single.
                    switch(item.wMode){
                        case 1:
                            startSingleColorSetting(item);
                            break;
                        case 2:
                            startTwoColorSetting(item);
                            break;
                        case 5:
                            startFourColorSetting(item);
                            break;
                        default:
                            startSingleColorSetting(item);
                            break;
                    }

                    break;
                case 26:
                    // Type 26 uses the single-colour screen only in wMode 1 and the two-colour
                    // screen otherwise.
                    if (item.wMode != 1) {
                        startTwoColorSetting(item);
                    } else {
                        startSingleColorSetting(item);
                    }
                    break;
                default:
                    startFiveColorSetting(item);
            }
        }
    };

    /**
     * The only call shown passes true, so the online wording is used. The offline branch reads
     * nodeName, which needs getNodeByMeshId to have found the node.
     */
    private void showRemoveConfirm(int meshID, boolean isOnline) {
        NodeItem item = new NodeItem();
        NodeItem finalNodeItem = item.getNodeByMeshId(meshID, eBEE_gateway.socketConnect.NODES);
        if (isOnline) {
            bltcDialogConfirm.setTitle(getString(R.string.ebee_warning_title));
            bltcDialogConfirm.setMessage(getString(R.string.light_remove_light_attention_message));
        } else {
            bltcDialogConfirm.setTitle(getString(R.string.ebee_alert_target_offline_title));
            bltcDialogConfirm.setMessage(String.format(getString(R.string.light_message_target_offline), finalNodeItem.nodeName));
        }
        bltcDialogConfirm.setButtonName(getString(R.string.button_confirm),getString(R.string.button_cancel));
        bltcDialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                socketCommand++;
                // The node is dropped from the local list right after the remove command, so the
                // grid shrinks before the gateway sends a new list.
                eBEE_gateway.socketConnect.removeNode(meshID);
                eBEE_gateway.socketConnect.NODES.remove(finalNodeItem);
                runOnUiThread(() -> {
                    bltcDialogConfirm.dismiss();
                    nodesAdapter.notifyChanged(eBEE_gateway,eBEE_gateway.socketConnect.NODES);
                });
            }

            @Override
            public void onNegativeButtonClick(View v) {
                runOnUiThread(() ->  bltcDialogConfirm.dismiss());

            }
        });
        runOnUiThread(() ->{
            bltcDialogConfirm.show();
        });
    }

    private void startFiveColorSetting(NodeItem item) {
        Intent intent = new Intent(this, FiveColorSettingActivity.class);
        if (item != null) {
            intent.putExtra(MESH_ID, item.meshId);
        } else {
            // A null item means the all-nodes tile, so 256 is passed in place of a node's mesh id.
            intent.putExtra(MESH_ID, 256);
        }
        intent.putExtra("POSITION",position);
        startActivity(intent);
    }

    private void startFourColorSetting(NodeItem item) {
        Intent intent = new Intent(this, FourColorSettingActivity.class);
        intent.putExtra(MESH_ID, item.meshId);
        intent.putExtra("POSITION",position);
        startActivity(intent);
    }

    private void startTwoColorSetting(NodeItem item) {
        Intent intent = new Intent(this, TwoColorSettingActivity.class);
        intent.putExtra(MESH_ID, item.meshId);
        intent.putExtra("POSITION",position);
        startActivity(intent);
    }

    private void startSingleColorSetting(NodeItem item) {
        Intent intent = new Intent(this, SingleColorSettingActivity.class);
        intent.putExtra(MESH_ID, item.meshId);
        intent.putExtra("POSITION",position);
        startActivity(intent);
    }

    private void startRepeaterSetting(int meshID) {
        Intent intent = new Intent(this, BltcLightEditActivity.class);
        intent.putExtra(MESH_ID, meshID);
        intent.putExtra("POSITION",position);
        startActivity(intent);
    }

    private void startSwitchSetting(int meshID) {
        Intent intent = new Intent(this, BltcSwitchTitlePageActivity.class);
        intent.putExtra(MESH_ID, meshID);
        intent.putExtra("POSITION",position);
        startActivity(intent);

    }

    private void startRemoteControlSetting(int meshID) {
        Intent intent = new Intent(this, BltcRemoteControlTitlePageActivity.class);
        intent.putExtra(MESH_ID, meshID);
        intent.putExtra("POSITION",position);
        startActivity(intent);

    }

    private void startMotionSetting(int meshID){
        Intent intent = new Intent(this, BltcMotionTitlePageActivity.class);
        intent.putExtra(MESH_ID, meshID);
        intent.putExtra("POSITION",position);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Header images open other screens or go back. A tap on the title forces a list
            // refresh without the busy dialog.
            case R.id.image_add_new_light:
                startSelectNewLight();
                break;
            case R.id.image_back:
                isMainActivityActive = false;
                // Cleared before leaving so the inherited flag no longer reports this screen as
                // active.
                onBackPressed();
                break;
            case R.id.image_group:
                startGroup();
                break;
            case R.id.image_menu:
                startMenu();
                break;
            case R.id.main_title:
                socketCommand++;
                ShowMessenge.DbgLog(getClass().getSimpleName(),"socketCommand: "+socketCommand);
                eBEE_gateway.socketConnect.sendList();
                break;
        }
    }

    private void startSelectNewLight() {
        Intent intent = new Intent(this, BltcNewLightSelectActivity.class);
        intent.putExtra("POSITION",position);
        // All three screens use request code 8666, and onActivityResult only forwards to the base
        // class, so the result is not read here.
        startActivityForResult(intent, 8666);
    }

    private void startGroup() {
        Intent intent = new Intent(this, BltcGroupListActivity.class);
        intent.putExtra("POSITION",position);
        startActivityForResult(intent, 8666);
    }

    private void startMenu() {
        Intent intent = new Intent(this, BltcBleSystemSettingActivity.class);
        intent.putExtra("POSITION",position);
        startActivityForResult(intent, 8666);

    }


    private void busyShow(){
        // Opens the dialog only from the idle state, so overlapping requests share one dialog and
        // one timeout. The timeout is not armed while the activity is finishing.
        if(busyCnt == 0) {
            busyCnt++;
            if(!isFinishing()) {
                runOnUiThread(() -> {
                    busyDialog.show();
                });
                mHandler.postDelayed(busyDismissRunnable,10000L);
            }
        }
    }

    private void busyDismiss(){
        // Removing the timeout keeps a late busyDismissRunnable from running after the dialog has
        // already closed.
        if(busyCnt > 0) {
            busyCnt--;
            runOnUiThread(() -> {
                busyDialog.dismiss();
            });
            mHandler.removeCallbacks(busyDismissRunnable);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The dialog is closed when the screen stops, so it is not left open for the next start.
        if(busyCnt != 0){
            busyDismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onDestroy() {
        // Clears every pending runnable, including the self-rescheduling list poll and the
        // debounced list request, so none of them touches the socket or dialogs after destroy.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        // The hardware back key clears the same inherited flag as the back image, then normal key
        // handling continues.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            isMainActivityActive = false;
        }
        return super.onKeyDown(keyCode,event);
    }


}
