/*
 * Shows the gateway's lighting groups in a grid, keeps that grid in step with the group list held
 * by eBEE_gateway.socketConnect, and opens the add, remove and per-group setting screens. resume()
 * binds a fresh adapter, sends a group-list request and raises the busy dialog. The ebee_notify*
 * callbacks then refresh the grid and close the busy dialog through Runnables posted on mHandler.
 * Each of these Runnables is removed and posted again with a 500 ms delay, so a burst of
 * notifications collapses into one action. The backstage flags decide whether resume() runs from
 * onResume or waits for the gateway port to open, and whether a BACKSTAGE result is passed back on
 * exit.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcGroupListActivity extends Bltc_eBEEActivity implements View.OnClickListener {
    /**
     * Static, so the one adapter is shared by every instance of this screen; resume() replaces it
     * each time it runs.
     */
    private static BltcGroupsIconListAdapter mAdapter;
    private LinearLayout layoutAddGroupHint;
    private GridView gridGroup;
    private Handler mHandler = new Handler();
    private ArrayList<GroupItem> groupItems;
    private
    Runnable sendListRunnable;
    /**
     * glistCmd is true from the sendGList() in resume() until busyDismissRunnable runs, and only
     * in that window does ebee_notifyGroupChange act. backstage is read from the application in
     * onStart and decides whether onResume calls resume().
     */
    private boolean glistCmd, backstage;
    /**
     * Sticky within this instance: onStart only sets it while it is still false, and a child
     * result can overwrite it. It is returned as the BACKSTAGE extra when the user leaves.
     */
    private boolean resultBackstage;

    /**
     * Static and built lazily by whichever of ebee_notifyChange or ebee_notifyTriggerListen runs
     * first, so both callbacks share one debounce. onCreate clears it so that each new instance
     * builds its own.
     */
    private static Runnable getGList;
    private Runnable busyDismissRunnable;

    /**
     * busyShow only acts while this is 0 and raises it to 1; busyDismiss always lowers it by one
     * and closes the dialog.
     */
    private static int busyCnt = 0;
    private BltcBusyDialog busyDialog;

    /* OnItemClick */
    private BltcIconListAdapter.OnItemClickListener onItemClickListener = (int position) -> {
        GroupItem gItem = eBEE_gateway.socketConnect.GROUPS.get(position);
        gItem.isPowerOn = !gItem.isPowerOn;
        eBEE_gateway.socketConnect.setNodePOW(gItem.groupId, gItem.isPowerOn);
    };

    /**
     * A long press logs the position and opens the per-group setting screen for a group taken from
     * GROUPS.
     */
    private BltcIconListAdapter.OnItemLongClickListener onItemLongClickListener = new BltcIconListAdapter.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(int position) {
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "position: " + position);
            GroupItem gItem = eBEE_gateway.socketConnect.GROUPS.get(position + 1);
            startGroupSettingActivity(gItem);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_group_list);

        // Stored in a field inherited from the base activity; it is 0 when the caller set no
        // POSITION extra.
        eBEE_position = getIntent().getIntExtra("POSITION", 0);

        ((ImageView) findViewById(R.id.image_back)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.image_group_add)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.image_group_remove)).setOnClickListener(this);
        busyDialog = new BltcBusyDialog(this);
        resultBackstage = false;
        glistCmd = false;
        getGList = null;
        // The Runnable clears glistCmd before it closes the dialog, so group-change notifications
        // that arrive after the dismissal no longer update the list.
        if (busyDismissRunnable == null) {
            busyDismissRunnable = () -> {
                glistCmd = false;
                ShowMessenge.DbgLog(getClass().getSimpleName(), "runnable busy dismiss");
                busyDismiss();
            };
        }
    }

    @Override
    protected void ebee_disconnect(String did, String emessage) {
        super.ebee_disconnect(did, emessage);
        // Reacts only to a "Group Full" disconnect from this screen's gateway. The busy dialog
        // always closes, but the full-list dialog appears only when 16 or more groups are already
        // listed.
        if (eBEE_gateway.mDID.equals(did) && emessage.equals("Group Full")) {
            final int maxGroupCount = 16;
            busyDismiss();
            if (groupItems.size() >= maxGroupCount) {
                showMessageDialog(getString(R.string.group_full_title), String.format(getString(R.string.group_full_message), maxGroupCount));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning from a child screen re-reads the application flag
        // before onResume checks it.
        backstage = eBEEApplication.isBackstage;
        if (!resultBackstage)
            resultBackstage = eBEEApplication.isBackstage;
    }

    private void startGroupSettingActivity(GroupItem gItem) {
        Intent intent = new Intent(this, BltcGroupSettingActivity.class);
        intent.putExtra(BltcGroupSettingActivity.GROUP_ADDRESS, gItem.groupId);
        // All three child screens use request code 8666, and onActivityResult does not check the
        // request code.
        startActivityForResult(intent, 8666);
    }


    /**
     * Shows the grid and pushes the data to the adapter when at least one group exists. Otherwise
     * it hides the grid and shows the add-group hint, which the user can tap to open the add
     * screen.
     */
    private void showAddGroupHintOrList() {
        if (groupItems.size() > 0) {
            gridGroup.setVisibility(View.VISIBLE);
            layoutAddGroupHint.setVisibility(View.GONE);
            mAdapter.setData(groupItems);
            mAdapter.notifyDataSetChanged();
        } else {
            gridGroup.setVisibility(View.GONE);
            layoutAddGroupHint.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While backstage is set, resume() is skipped here and runs instead from ebee_open_port
        // once this gateway's port opens.
        if (!backstage && eBEE_gateway != null && eBEE_gateway.socketConnect != null)
            resume();
    }

    @Override
    protected void ebee_open_port(P2P_Port port) {
        super.ebee_open_port(port);
        if (port.did.equals(eBEE_gateway.mDID)) {
            BltcGroupListActivity activity = this;
            // Waits 500 ms after the port opens before binding the grid and requesting the group
            // list.
            mHandler.postDelayed(() -> activity.resume(), 500);
        }
    }

    /**
     * Every call rebuilds the adapter, re-binds the views and takes the socket's GROUPS list as
     * the current data.
     */
    private void resume() {
        mAdapter = new BltcGroupsIconListAdapter(this, eBEE_gateway);
        mAdapter.setOnItemClickListeners(onItemClickListener);
        mAdapter.setOnItemLongClickListener(onItemLongClickListener);

        gridGroup = (GridView) findViewById(R.id.list_group);
        gridGroup.setAdapter(mAdapter);

        layoutAddGroupHint = (LinearLayout) findViewById(R.id.layout_add_group_hint);
        layoutAddGroupHint.setOnClickListener(this);

        groupItems = eBEE_gateway.socketConnect.GROUPS;

        // The reply comes back through ebee_notifyGroupChange, which stays active while glistCmd
        // is true.
        eBEE_gateway.socketConnect.sendGList();
        glistCmd = true;
        // Resetting the counter to 0 lets busyShow open the dialog even if an earlier show was
        // never matched by a dismiss.
        busyCnt = 0;
        busyShow();
        showAddGroupHintOrList();
    }

    @Override
    protected void ebee_notifyGroupChange(String did, ArrayList gList) {
        if (did.equals(eBEE_gateway.mDID)) {
            // Each notification pushes the dismissal 500 ms further out. For example,
            // notifications at 0, 200 and 400 ms close the dialog at about 900 ms.
            if (glistCmd) {
                ShowMessenge.DbgLog(getClass().getSimpleName(),
                        "ebee_notifyGroupChange"
                                + " busy dismiss remove callback");
                mHandler.removeCallbacks(busyDismissRunnable);
                mHandler.postDelayed(busyDismissRunnable, 500);
                runOnUiThread(() -> {
                    groupItems = gList;
                    showAddGroupHintOrList();
                    mAdapter.setData(groupItems);
                    mAdapter.notifyDataSetChanged();
                });
            }
        }
    }

    @Override
    protected void ebee_notifyGroupListChange(String did, ArrayList gList) {
        if (did.equals(eBEE_gateway.mDID)) {
            // Every list-change notice cancels the pending request and schedules a new sendGList
            // 500 ms later, so several notices in a row send one request.
            if (sendListRunnable == null)
                sendListRunnable = () -> eBEE_gateway.socketConnect.sendGList();
            mHandler.removeCallbacks(sendListRunnable);
            mHandler.postDelayed(sendListRunnable, 500);

            runOnUiThread(() -> {
                groupItems = gList;
                showAddGroupHintOrList();
                mAdapter.setData(groupItems);
                mAdapter.notifyDataSetChanged();
            });
        }
    }

    @Override
    protected void ebee_notifyChange(String did, boolean flag) {
        if (did.equals(eBEE_gateway.mDID)) {
            // This Runnable is also created in ebee_notifyTriggerListen; whichever callback runs
            // first builds it, and both then reschedule the same instance.
            if (getGList == null) {
                getGList = new Runnable() {
                    @Override
                    public void run() {
                        busyDismiss();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "notifyChange");
                                groupItems = eBEE_gateway.socketConnect.GROUPS;
                                for (int i = 0; i < groupItems.size(); i++) {
                                    GroupItem gItem = groupItems.get(i);
                                    // Before the grid is redrawn, each group's power display is
                                    // worked out from the current node list.
                                    gItem.getGroupPower(eBEE_gateway.socketConnect.NODES);
                                }
                                showAddGroupHintOrList();
                                mAdapter.setData(groupItems);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                };
            }
            mHandler.removeCallbacks(getGList);
            mHandler.postDelayed(getGList, 500);
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String did, int triggerFlag) {
        if (did.equals(eBEE_gateway.mDID)) {
            if (getGList == null) {
                getGList = new Runnable() {
                    @Override
                    public void run() {
                        busyDismiss();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "notifyChange");
                                groupItems = eBEE_gateway.socketConnect.GROUPS;
                                for (int i = 0; i < groupItems.size(); i++) {
                                    GroupItem gItem = groupItems.get(i);
                                    gItem.getGroupPower(eBEE_gateway.socketConnect.NODES);
                                }
                                showAddGroupHintOrList();
                                mAdapter.setData(groupItems);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                };
            }
            mHandler.removeCallbacks(getGList);
            mHandler.postDelayed(getGList, 500);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A busy dialog that is still counted as open is closed when the screen stops.
        if (busyCnt != 0) {
            busyDismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                // The BACKSTAGE extra is set only when resultBackstage is true; otherwise the
                // caller receives whatever result was set before.
                if (resultBackstage) {
                    Intent intent = new Intent();
                    intent.putExtra("BACKSTAGE", resultBackstage);
                    setResult(RESULT_OK, intent);
                }
                onBackPressed();
                break;
            case R.id.image_group_add:
            case R.id.layout_add_group_hint:
                startAddGroupActivity();
                break;
            case R.id.image_group_remove:
                startRemoveGroupActivity();
                break;
        }
    }

    private void showMessageDialog(String title, String message) {
        BltcDialogMessage bltcDialogMessage = new BltcDialogMessage(this);
        bltcDialogMessage.setTitle(title);
        bltcDialogMessage.setMessage(message);
        bltcDialogMessage.setButtonName(getString(R.string.button_confirm));
        bltcDialogMessage.setOnButtonClickListener((View v) -> bltcDialogMessage.dismiss());
        runOnUiThread(bltcDialogMessage::show);
    }

    private void startAddGroupActivity() {
        final int maxGroupCount = 16;
        // The add screen is blocked once 16 groups exist. The same limit decides the dialog in
        // ebee_disconnect.
        if (groupItems.size() >= maxGroupCount) {
            showMessageDialog(getString(R.string.group_full_title), String.format(getString(R.string.group_full_message), maxGroupCount));
        } else {
            Intent intent = new Intent(this, BltcGroupAddActivity.class);
            startActivityForResult(intent, 8666);
        }
    }

    private void startRemoveGroupActivity() {
        Intent intent = new Intent(this, BltcGroupRemoveActivity.class);
        startActivityForResult(intent, 8666);
    }

    private void busyShow() {
        // Only the change from 0 to 1 shows the dialog, and nothing is shown while the activity is
        // finishing.
        if (busyCnt == 0) {
            busyCnt++;
            if (!isFinishing()) {
                runOnUiThread(() -> busyDialog.show());
            }
        }
    }

    private void busyDismiss() {
        // Unlike busyShow there is no guard, so each call lowers the counter and asks the dialog
        // to dismiss.
        busyCnt--;
        runOnUiThread(()->busyDialog.dismiss());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful child result shows the busy dialog. It is closed later by the debounced
        // refresh Runnables, by a Group Full disconnect, or by onStop.
        if (resultCode == RESULT_OK) {
            busyShow();
            // The child's flag replaces the current one and defaults to false when the child did
            // not set BACKSTAGE.
            resultBackstage = data.getBooleanExtra("BACKSTAGE", false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // The hardware back key sends the same BACKSTAGE result as the on-screen back icon before
        // the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (resultBackstage) {
                Intent intent = new Intent();
                intent.putExtra("BACKSTAGE", resultBackstage);
                setResult(RESULT_OK, intent);
            }
        }
        return super.onKeyDown(keyCode, msg);
    }
}
