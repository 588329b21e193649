/*
 * Shows, toggles, adds and deletes the timers of one mesh node or group reached through a gateway
 * connection. A MESH_ID extra above 1000 selects the group path, and any other value selects the
 * node path. When the gateway's port opens, a delayed list request is sent and sendList is raised;
 * the first matching node or group list notification clears it and calls resume(), which looks up
 * the target item, asks for its alarms and builds the adapters. A SOCKET_TIMER notification then
 * refreshes the detail list and closes the busy dialog, while remove mode swaps the grid to a
 * multi-select adapter whose selection drives the delete commands.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.BltcUtil;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.BltcNodeTimer;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

/**
 * Deprecation warnings are suppressed for the whole activity, including its inner adapters and
 * listeners.
 */
@SuppressWarnings("deprecation")
public class BltcTimerListActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    private String TAG = getClass().getSimpleName();

    private ImageView imageBack;
    private ImageView imageTimerAdd;
    private ImageView imageTimerRemove;
    private ImageView imageCreateNewTimer;
    private TextView textTimerRemove;
    private LinearLayout layoutDivider;
    private LinearLayout layoutCreateNewTimer;
    private BltcTwoButtonBar twoButtonBar;
    private GridView gridTimer;
    private BltcTimerGridListAdapter mGridListAdapter;
    private ListView detailList;
    private BltcTimerDetailListAdapter mDetailListAdapter;
    /**
     * Holds the target group when meshId is above 1000; on the node path it stays null.
     */
    private GroupItem groupItem;
    /**
     * Holds the target node when meshId is 1000 or less; both lookups happen in resume(), so the
     * item is null until the first resume.
     */
    private NodeItem nodeItem;

    /**
     * Index from the POSITION extra; it is copied into the inherited eBEE_position field and
     * passed on as POSITION to the timer setting screen.
     */
    private int position;
    /**
     * Mesh address of the target; it is 0 when the extra is absent, which takes the node path.
     */
    private int meshId;
    /**
     * Read from the same MESH_ID extra as meshId, so it holds the same value; used as the row
     * filter in every adapter and as the meshAddress extra for the setting screen.
     */
    private int mTargetAddress;

    private Handler handler;
    /**
     * Raised just before a list request is sent and cleared by the first node or group list
     * notification for this gateway, so each request triggers at most one resume() from the
     * notification path.
     */
    private boolean sendList;
    private BltcBusyDialog busyDialog;
    /**
     * Snapshot of eBEEApplication.runDisconnect taken in onStart; while true, onResume skips
     * resume().
     */
    private boolean run_disconnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_timer_list);
        /* variable initialization start */
        position = getIntent().getIntExtra("POSITION", 0);
        eBEE_position = position;
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        handler = new Handler();
        sendList = false;
        // The busy dialog is shown by ebee_open_port and resume(), and dismissed by a list
        // notification or by loadLightTimer.
        busyDialog = new BltcBusyDialog(this);
        /* component initialization start */
        imageBack = findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);
        imageTimerAdd = findViewById(R.id.image_timer_add);
        imageTimerAdd.setOnClickListener(this);
        imageTimerRemove = findViewById(R.id.image_timer_remove);
        imageTimerRemove.setOnClickListener(this);
        textTimerRemove = findViewById(R.id.text_timer_remove);
        layoutDivider = findViewById(R.id.layout_divider_timer_list);
        twoButtonBar = findViewById(R.id.two_button_bar_timer_list);
        // The button bar serves remove mode: left is confirm and right is cancel, both handled by
        // onTwoButtonClickListener.
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);
        // Same extra as meshId. The grid, detail list and remove adapters are created later in
        // resume(), once the target item can be fetched from the connection.
        mTargetAddress = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        /* component initialization end */
    }

    @Override
    protected void ebee_notifyNodeChange(String did, ArrayList nodeItems) {
        super.ebee_notifyNodeChange(did, nodeItems);
        // Only notifications for this activity's gateway DID are handled here; others reach the
        // base class alone.
        if (did.equals(eBEE_gateway.mDID)) {
            // Without a pending request the list update is ignored, so unsolicited list refreshes
            // do not rebuild the screen.
            if (sendList) {
                sendList = false;
                // The handler was created in onCreate on the main thread, so this runnable runs
                // there. The inner runOnUiThread therefore dismisses the dialog at once, before
                // resume() shows it again.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                busyDialog.dismiss();
                            }
                        });
                        resume();
                    }
                });
            }
        }
    }

    @Override
    protected void ebee_notifyGroupChange(String did, ArrayList groupItems) {
        // Same handling as ebee_notifyNodeChange, but for group lists, which are the ones
        // requested when meshId is above 1000; whichever list notification arrives first consumes
        // sendList.
        super.ebee_notifyGroupChange(did, groupItems);
        if (did.equals(eBEE_gateway.mDID)) {
            if (sendList) {
                sendList = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                busyDialog.dismiss();
                            }
                        });
                        resume();
                    }
                });
            }
        }
    }

    @Override
    protected void ebee_notifyChange(String did, int type, String data) {
        super.ebee_notifyChange(did, type, data);
        if (did.equals(eBEE_gateway.mDID)) {
            // Only SOCKET_TIMER refreshes the timer views; every other value is ignored here.
            switch (type){
                case GatewayItem.SOCKET_TIMER:
                    loadLightTimer();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read in onStart so that onResume, which follows it, sees the current flag.
        run_disconnect = eBEEApplication.runDisconnect;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While a disconnect is in progress nothing is rebuilt here.
        if (!run_disconnect) {
            // resume() dereferences socketConnect, so it is called here only when a connection
            // already exists; otherwise the screen is built through ebee_open_port and the list
            // notification.
            if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
                resume();
            }
        }
    }

    @Override
    protected void ebee_open_port(P2P_Port port) {
        super.ebee_open_port(port);
        // Ports of other gateways are ignored.
        if (port.did.equals(eBEE_gateway.mDID)){
                // The list request is sent 500 ms after the port opens, through the main-thread
                // handler.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Set before the request goes out, so a reply arriving right after it
                        // still finds the flag raised.
                        sendList = true;
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    busyDialog.show();
                                }
                            });
                        }
                        // Group targets ask for the group list and node targets for the node list,
                        // matching the notification that will call resume().
                        if (meshId > 1000) {
                            eBEE_gateway.socketConnect.sendGList();
                        } else {
                            eBEE_gateway.socketConnect.sendList();
                        }
                    }
                }, 500L);
        }
    }

    /**
     * Fetches the target item, requests its alarms and rebuilds every list adapter from that item.
     * It runs on the main thread and can run many times, each time replacing the adapters.
     */
    private void resume() {
        if (meshId > 1000) {
            // The lookup must come before the adapter constructors below, which read groupItem or
            // nodeItem while collecting rows.
            groupItem = eBEE_gateway.socketConnect.getGroupItem(meshId);

        } else {
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
        }
        // For meshId exactly 1000 this test differs from the one above: the lookup takes the node
        // branch while the alarm request takes the group branch. Timer rows are refreshed later by
        // loadLightTimer when a SOCKET_TIMER notification arrives.
        if (meshId < 1000) {
            eBEE_gateway.socketConnect.sendAlarmGet(meshId, 0);
        } else {
            eBEE_gateway.socketConnect.sendGAlarmGet(meshId, 0);
        }

        // Adapters are created fresh on each resume() so their rows come from the item just
        // fetched.
        mGridListAdapter = new BltcTimerGridListAdapter(this);
        gridTimer = findViewById(R.id.grid_timer);
        gridTimer.setAdapter(mGridListAdapter);
        mGridListAdapter.setOnItemClickListeners(onItemClickListener);
        mGridListAdapter.setOnItemLongClickListener(onItemLongClickListener);

        detailList = findViewById(R.id.list_timer_detail);
        // The detail adapter receives mTargetAddress at construction and filters its rows by it.
        mDetailListAdapter = new BltcTimerDetailListAdapter(this, mTargetAddress);
        detailList.setAdapter(mDetailListAdapter);
        detailList.setOnItemClickListener(onTimerDetailItemClickListener);
        detailList.setOnItemLongClickListener(onTimerDetailItemLongClickListener);

        // Resets the screen to normal mode: it rebinds the grid to mGridListAdapter, hides the
        // grid and remove controls, and shows the detail list. It needs both gridTimer and
        // detailList assigned above.
        hideTimerRemoveUI();

        // A remove adapter exists from here on, so mAdapterRemove is usable before remove mode is
        // first opened.
        mAdapterRemove = new BltcTimerRemoveAdapter(this);

        layoutCreateNewTimer = findViewById(R.id.layout_add_timer_hint);
        imageCreateNewTimer = findViewById(R.id.image_plus);
        imageCreateNewTimer.setOnClickListener(this);

        // The dialog stays up until loadLightTimer or a later list notification dismisses it.
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    busyDialog.show();
                }
            });
        }
        // resume() runs on the main thread, so this runs at once, after layoutCreateNewTimer has
        // been assigned above.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mGridListAdapter.notifyDataSetChanged();
                updateCreateNewTimerUi();
            }
        });
    }

    /**
     * Chooses between the add-timer hint and the detail list by the full timer count of the item,
     * not by the filtered rows the adapters show. Example: a node with two timers shows the list;
     * with zero timers the hint is shown and the list is gone.
     */
    private void updateCreateNewTimerUi() {
        if (meshId > 1000) {
            if (groupItem.nodeTimer.size() > 0) {
                layoutCreateNewTimer.setVisibility(View.GONE);
                detailList.setVisibility(View.VISIBLE);
            }else {
                layoutCreateNewTimer.setVisibility(View.VISIBLE);
                detailList.setVisibility(View.GONE);
            }
        }else {
            if (nodeItem.nodeTimer.size() > 0) {
                layoutCreateNewTimer.setVisibility(View.GONE);
                detailList.setVisibility(View.VISIBLE);
            }else {
                layoutCreateNewTimer.setVisibility(View.VISIBLE);
                detailList.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The add icon and the plus hint both open the setting screen for a new timer.
        switch (view.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_timer_add:
            case R.id.image_plus:
                startTimerSettingActivity(null);
                break;
            case R.id.image_timer_remove:
                showTimerRemoveUI();
                break;
        }
    }

    /**
     * Start BltcTimerSettingActivity for the given timer, or for a new timer when it is null.
     * @param timer Null for a new timer.
     */
    private void startTimerSettingActivity(BltcNodeTimer timer) {
        // A group target with no member nodes gets a warning dialog instead of the setting screen.
        // This test uses mTargetAddress, which equals meshId.
        if (mTargetAddress > 1000 && groupItem.groupNodeItems.size() == 0) {
            showTargetGroupEmptyWarning();
            return;
        }
        Intent intent = new Intent(this, BltcTimerSettingActivity.class);
        // Every branch sends TIMER_ID, POSITION and, when mTargetAddress is positive, meshAddress;
        // only the TIMER_ID value differs.
        if (mTargetAddress > 1000) {
            if (timer == null) {
                // For a new timer, TIMER_ID is 0 while the item holds at most four timers and 999
                // from five on. For example, four timers give 0 and five give 999.
                if (groupItem.nodeTimer.size() <= 4){
                    intent.putExtra("TIMER_ID", 0);
                    // With the default address of 0 the meshAddress extra is left out.
                    if (mTargetAddress > 0)
                        intent.putExtra("meshAddress", mTargetAddress);
                    intent.putExtra("POSITION", position);
                    startActivity(intent);
                }else {
                    intent.putExtra("TIMER_ID", 999);
                    if (mTargetAddress > 0)
                        intent.putExtra("meshAddress", mTargetAddress);
                    intent.putExtra("POSITION", position);
                    startActivity(intent);
                }
            } else {
                // An existing timer is opened by its own mTimerId.
                intent.putExtra("TIMER_ID", timer.mTimerId);
                if (mTargetAddress > 0)
                    intent.putExtra("meshAddress", mTargetAddress);
                intent.putExtra("POSITION", position);
                startActivity(intent);
            }
        } else {
            // Node branch: the same extras as the group branch, but the count is taken from
            // nodeItem's timers.
            if (timer == null) {
                if (nodeItem.nodeTimer.size() <= 4){
                    intent.putExtra("TIMER_ID", 0);
                    if (mTargetAddress > 0)
                        intent.putExtra("meshAddress", mTargetAddress);
                    intent.putExtra("POSITION", position);
                    startActivity(intent);
                }else {
                    intent.putExtra("TIMER_ID", 999);
                    if (mTargetAddress > 0)
                        intent.putExtra("meshAddress", mTargetAddress);
                    intent.putExtra("POSITION", position);
                    startActivity(intent);
                }
            } else {
                intent.putExtra("TIMER_ID", timer.mTimerId);
                if (mTargetAddress > 0)
                    intent.putExtra("meshAddress", mTargetAddress);
                intent.putExtra("POSITION", position);
                startActivity(intent);
            }
        }
    }

    /**
     * Builds the warning from string resources and shows it only while the activity is not
     * finishing.
     */
    private void showTargetGroupEmptyWarning() {
        final BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
        dialogMessage.setTitle(BltcUtil.getStringResource(R.string.ebee_warning_title));
        dialogMessage.setMessage(BltcUtil.getStringResource(R.string.group_alert_group_timer_error));
        dialogMessage.setButtonName(BltcUtil.getStringResource(R.string.button_confirm));
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogMessage.show();
                }
            });
        }
    }

    /**
     * Enters remove mode: it shows the remove caption, divider and confirm/cancel bar, hides the
     * detail list, and shows the grid with a multi-select adapter.
     */
    private void showTimerRemoveUI() {
        textTimerRemove.setVisibility(View.VISIBLE);
        layoutDivider.setVisibility(View.VISIBLE);
        twoButtonBar.setVisibility(View.VISIBLE);

        detailList.setVisibility(View.GONE);

        gridTimer.setVisibility(View.VISIBLE);
        // A new adapter each time means selections from an earlier remove session are dropped.
        mAdapterRemove = new BltcTimerRemoveAdapter(this);
        mAdapterRemove.RefreshData();

        // The grid is rebound to the remove adapter; hideTimerRemoveUI binds it back to
        // mGridListAdapter.
        gridTimer.setAdapter(mAdapterRemove);
        mAdapterRemove.collectData();
        mAdapterRemove.notifyDataSetChanged();
        gridTimer.invalidateViews();
    }

    /**
     * Leaves remove mode and also sets the initial layout from resume(). The grid is rebound to
     * the normal adapter and hidden, so in normal mode only the detail list is visible.
     */
    private void hideTimerRemoveUI() {
        textTimerRemove.setVisibility(View.GONE);
        layoutDivider.setVisibility(View.GONE);
        twoButtonBar.setVisibility(View.GONE);

        gridTimer.setAdapter(mGridListAdapter);
        // The overridden notifyDataSetChanged re-reads the item's timers before the grid redraws.
        mGridListAdapter.notifyDataSetChanged();
        gridTimer.setVisibility(View.GONE);

        detailList.setVisibility(View.VISIBLE);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDetailListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Deletes every timer whose row is selected in mAdapterRemove, both from the local list and on
     * the device. Indices run from the item's timer count minus one down to 0. Each selected
     * position is turned into a name and the timer is looked up by that name, so removing earlier
     * matches from nodeTimer does not disturb later lookups. Example: with three timers and rows 0
     * and 2 selected, row 2 is handled first, then row 0.
     */
    private void removeTimer() {
        if (meshId > 1000) {
            for (int i = groupItem.nodeTimer.size(); i > 0; i--) {
                if (mAdapterRemove.isSelected(i - 1)) {
                    String name = mAdapterRemove.getItem(i - 1);
                    final BltcNodeTimer nodeTimer = groupItem.getTimerByName(name);
                    if (nodeTimer != null) {
                        groupItem.nodeTimer.remove(nodeTimer);
                        // Each timer has a start alarm and an end alarm. The start alarm is
                        // deleted at once and the end alarm 500 ms later through the handler, so
                        // the two commands are not sent back to back.
                        eBEE_gateway.socketConnect.sendGAlarmDel(meshId, nodeTimer.mStartAlarmId);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // nodeTimer is final so the delayed runnable can still use it
                                // after the loop has moved on.
                                eBEE_gateway.socketConnect.sendGAlarmDel(meshId, nodeTimer.mEndAlarmId);
                            }
                        }, 500L);
                    }
                }
            }
        } else {
            // Node branch: same as the group branch, but it uses the node delete command.
            for (int i = nodeItem.nodeTimer.size(); i > 0; i--) {
                if (mAdapterRemove.isSelected(i - 1)) {
                    String name = mAdapterRemove.getItem(i - 1);
                    final BltcNodeTimer nodeTimer = nodeItem.getTimerByName(name);
                    if (nodeTimer != null) {
                        nodeItem.nodeTimer.remove(nodeTimer);
                        eBEE_gateway.socketConnect.sendAlarmDel(meshId, nodeTimer.mStartAlarmId);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                eBEE_gateway.socketConnect.sendAlarmDel(meshId, nodeTimer.mEndAlarmId);
                            }
                        }, 500L);
                    }
                }
            }
        }
    }

    /**
     * Decides per timer whether its target is a node or a group, using timer.mMeshId below 1000
     * for nodes. A node is offline when its isOnline flag is false, and a group when getOffLine()
     * returns a non-null value. A target the connection cannot find counts as online.
     */
    private boolean isTimerTargetOffLine(BltcNodeTimer timer) {
        boolean targetIsOffLine = false;
        if (timer.mMeshId < 1000) {
            NodeItem nodeItem = eBEE_gateway.socketConnect.getNodeItem(timer.mMeshId);
            if (nodeItem == null) {
                return false;
            }
            if (!nodeItem.isOnline) {
                targetIsOffLine = true;
            }
        } else {
            GroupItem groupItem = eBEE_gateway.socketConnect.getGroupItem(timer.mMeshId);
            if (groupItem == null) {
                return false;
            }
            if (groupItem.getOffLine() != null) {
                targetIsOffLine = true;
            }
        }
        return targetIsOffLine;
    }

    /**
     * Flips the enable flag locally first, then sends the whole timer with the start-set command
     * for groups or nodes. Callers refresh their adapter afterward so the icon and colors follow
     * the new flag.
     */
    private void toggleTimerEnable(BltcNodeTimer timer) {
        timer.mEnable = !timer.mEnable;
        if (meshId > 1000) {
            eBEE_gateway.socketConnect.sendGAlarmSetStart(timer);
        } else {
            eBEE_gateway.socketConnect.sendAlarmSetStart(timer);
        }
    }

    /**
     * Handler for SOCKET_TIMER notifications. On the main thread it updates the hint visibility,
     * rebuilds the detail rows and closes the busy dialog opened by resume().
     */
    private void loadLightTimer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateCreateNewTimerUi();
                mDetailListAdapter.notifyDataSetChanged();
                busyDialog.dismiss();
            }
        });
    }

    /**
     * Returns the first member node whose isOnline flag is false, or null when every member is
     * online or the group has none.
     */
    private NodeItem getOnLineMember(GroupItem item) {
        for (NodeItem nodeItem : item.groupNodeItems) {
            if (!nodeItem.isOnline) {
                return nodeItem;
            }
        }
        return null;
    }

    private void loadGroupTimer() {
    }

    /**
     * A grid click toggles a timer. The position is used directly as an index into the item's
     * nodeTimer list, and the notify afterward recomputes the on/off icons.
     */
    private BltcIconListAdapter.OnItemClickListener onItemClickListener = new BltcIconListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            BltcNodeTimer timer;
            if (meshId > 1000) {
                timer = groupItem.nodeTimer.get(position);
            }else {
                timer = nodeItem.nodeTimer.get(position);
            }
            toggleTimerEnable(timer);
            mGridListAdapter.notifyDataSetChanged();
        }
    };

    /**
     * A grid long click opens the setting screen for the timer at that index of the item's
     * nodeTimer list.
     */
    private BltcIconListAdapter.OnItemLongClickListener onItemLongClickListener = new BltcIconListAdapter.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(int position) {
            if (meshId > 1000) {
                startTimerSettingActivity(groupItem.nodeTimer.get(position));
            } else {
                startTimerSettingActivity(nodeItem.nodeTimer.get(position));
            }
        }
    };

    /**
     * Confirm and cancel handler for remove mode. go deletes the selected timers, returns to
     * normal mode and then updates the hint, in that order so the hint reflects the reduced timer
     * count; noGo only returns to normal mode.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener =
            new BltcTwoButtonBar.OnTwoButtonClickListener() {
                final Runnable go = new Runnable() {
                    @Override
                    public void run() {
                        removeTimer();
                        hideTimerRemoveUI();
                        updateCreateNewTimerUi();
                    }
                };
                final Runnable noGo = new Runnable() {
                    @Override
                    public void run() {
                        hideTimerRemoveUI();
                    }
                };

                @Override
                public void clickLeft() {
                    // Becomes true once a warning dialog has taken over the choice between go and
                    // noGo.
                    boolean meshIdCorresponding = false;
                    BltcNodeTimer nodeTimer = new BltcNodeTimer();
                    // Scans the selected rows in order and stops at the first timer whose target
                    // is offline, showing one warning whose two actions are go and noGo.
                    for (int i = 0; i < mAdapterRemove.getCount(); i++) {
                        if (mAdapterRemove.isSelected(i)) {
                            String name = mAdapterRemove.getItem(i);
                            if (meshId > 1000) {
                                nodeTimer = groupItem.getTimerByName(name);
                                if (isTimerTargetOffLine(nodeTimer)) {
                                    // This replaces the activity's groupItem field with the group
                                    // the connection returns for the timer's mesh address;
                                    // removeTimer reads that field when go runs.
                                    groupItem = eBEE_gateway.socketConnect.getGroupItem(nodeTimer.mMeshId);
                                    BltcUtil.showOffLineWarning(BltcTimerListActivity.this, groupItem.groupName, go, noGo);
                                    meshIdCorresponding = true;
                                    break;
                                }
                            } else {
                                nodeTimer = nodeItem.getTimerByName(name);
                                if (isTimerTargetOffLine(nodeTimer)) {
                                    // Likewise replaces the activity's nodeItem field before the
                                    // warning is shown.
                                    nodeItem = eBEE_gateway.socketConnect.getNodeItem(nodeTimer.mMeshId);
                                    BltcUtil.showOffLineWarning(BltcTimerListActivity.this, nodeItem.nodeName, go, noGo);
                                    meshIdCorresponding = true;
                                    break;
                                }
                            }
                        }
                    }
                    // When no selected target is offline, the deletion runs without asking.
                    if (!meshIdCorresponding) {
                        go.run();
                    }
                }

                @Override
                public void clickRight() {
                    // Cancel leaves remove mode without deleting anything.
                    noGo.run();
                }
            };

    /**
     * Grid adapter for normal mode: one icon and name per timer, with no selection, and rows
     * rebuilt whenever it is notified.
     */
    private class BltcTimerGridListAdapter extends BltcIconListAdapter {

        private String TAG;
        private ArrayList<Integer> mIcons;
        private ArrayList<String> mNames;

        public BltcTimerGridListAdapter(@NonNull Context context) {
            super(context);
            TAG = getClass().getSimpleName();
            setShowSelectedIcon(false);
            setSelectedMode(SelectMode.NO_SELECT);
            // Data must be collected before setData so the base adapter receives built lists.
            collectData();
            setData(mIcons, mNames);
        }

        /**
         * Collects the item's timers, keeping only those whose mMeshId equals mTargetAddress when
         * the address is positive; on the node path, timers named "-1" are also dropped. Example:
         * address 5 with timers (5,"A"), (5,"-1"), (7,"B") keeps only "A"; with address 0 all
         * three are kept.
         */
        private void collectData() {
            ArrayList<BltcNodeTimer> nodeTimerArrayList = new ArrayList<>();
            int currentMeshId;
            if (meshId > 1000) {
                for (int i = 0; i < groupItem.nodeTimer.size(); i++) {
                    BltcNodeTimer nodeTimer = groupItem.nodeTimer.get(i);
                    if (mTargetAddress > 0) {
                        currentMeshId = nodeTimer.mMeshId;
                        if (currentMeshId == mTargetAddress) {
                            nodeTimerArrayList.add(nodeTimer);
                        }
                    }else {
                        nodeTimerArrayList.add(nodeTimer);
                    }
                }
            } else {
                for (int i = 0; i < nodeItem.nodeTimer.size(); i++) {
                    BltcNodeTimer nodeTimer = nodeItem.nodeTimer.get(i);
                    if (mTargetAddress > 0) {
                        currentMeshId = nodeTimer.mMeshId;
                        if (currentMeshId == mTargetAddress && !nodeTimer.mTimerName.equals("-1")) {
                            nodeTimerArrayList.add(nodeTimer);
                        }
                    }else {
                        nodeTimerArrayList.add(nodeTimer);
                    }
                }
            }
            collectData(nodeTimerArrayList);
        }

        /**
         * Builds parallel name and icon lists. The icon family comes from mMeshId: below 1000
         * gives node icons, otherwise group icons, with the on or off variant taken from mEnable.
         */
        private void collectData(ArrayList<BltcNodeTimer> nodeTimerArrayList) {
            mIcons = new ArrayList<>();
            mNames = new ArrayList<>();
            for (int i = 0; i < nodeTimerArrayList.size(); i++) {
                mNames.add(nodeTimerArrayList.get(i).mTimerName);
                if (nodeTimerArrayList.get(i).mMeshId < 1000) {
                    if (nodeTimerArrayList.get(i).mEnable) {
                        mIcons.add(R.drawable.icon_timer_on);
                    } else {
                        mIcons.add(R.drawable.icon_timer_off);
                    }
                } else {
                    if (nodeTimerArrayList.get(i) != null) {
                        if (nodeTimerArrayList.get(i).mEnable) {
                            mIcons.add(R.drawable.icon_timer_group_on);
                        } else {
                            mIcons.add(R.drawable.icon_timer_group_off);
                        }
                    }
                }
            }

        }

        /**
         * Every notify first rebuilds the lists from the model and hands them to the base adapter,
         * so a plain notify picks up added, removed or toggled timers.
         */
        @Override
        public void notifyDataSetChanged() {
            collectData();
            setData(mIcons, mNames);
            super.notifyDataSetChanged();
        }

    }

    /**
     * Row adapter for the detail list. Each row shows a timer's name, icon, start and stop times,
     * and either weekday circles or start and stop dates.
     */
    private class BltcTimerDetailListAdapter extends BaseAdapter {

        Context mContext;
        LayoutInflater mInflater;
        ArrayList<BltcNodeTimer> localTimers;
        /**
         * Filter address given at construction; inside this adapter it takes the place of the
         * activity's field of the same name.
         */
        int mTargetAddress;

        public BltcTimerDetailListAdapter(Context context,int targetAddress) {
            this.mContext = context;
            this.mInflater = LayoutInflater.from(mContext);
            this.mTargetAddress = targetAddress;
            collectData();
        }

        /**
         * Same filtering as the grid adapter's collectData, stored into localTimers.
         */
        private void collectData() {
            localTimers = new ArrayList<>();
            int currentMeshId;
            if (meshId > 1000) {
                for (int i = 0; i < groupItem.nodeTimer.size(); i++) {
                    BltcNodeTimer nodeTimer = groupItem.nodeTimer.get(i);
                    if (mTargetAddress > 0) {
                        currentMeshId = nodeTimer.mMeshId;
                        if (currentMeshId == mTargetAddress) {
                            localTimers.add(nodeTimer);
                        }
                    }else {
                        localTimers.add(nodeTimer);
                    }
                }
            } else {
                for (int i = 0; i < nodeItem.nodeTimer.size(); i++) {
                    BltcNodeTimer nodeTimer = nodeItem.nodeTimer.get(i);
                    if (mTargetAddress > 0) {
                        currentMeshId = nodeTimer.mMeshId;
                        if (currentMeshId == mTargetAddress && !nodeTimer.mTimerName.equals("-1")) {
                            localTimers.add(nodeTimer);
                        }
                    }else {
                        localTimers.add(nodeTimer);
                    }
                }
            }
        }

        @Override
        public Object getItem(int position) {
            return localTimers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the timers' mTimerId values.
            return localTimers.get(position).mTimerId;
        }

        @Override
        public int getCount() {
            return localTimers.size();
        }

        /**
         * Inflates a fresh row view on each call. Week-mode timers show read-only weekday circles;
         * other timers show month and day labels.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BltcNodeTimer mNodeTimer = localTimers.get(position);
            String[] array_month = getResources().getStringArray(R.array.array_month);
            int startMonth;
            int stopMonth;
            String[] startTime;
            String[] endTime;
            View view;
            if (mNodeTimer.isWeekMode()) {
                view = mInflater.inflate(R.layout.item_timer_list_week, null);
                startTime = mNodeTimer.getStartTime();
                endTime = mNodeTimer.getEndTime();
                WeekSelectCircleIncludeLayout weekSelectStart = new WeekSelectCircleIncludeLayout();
                weekSelectStart.initView(view.findViewById(R.id.week_select_start));
                // The circles are display-only: touch is disabled and their enabled state follows
                // mEnable.
                weekSelectStart.setSelected(mNodeTimer.weekSelectStart());
                weekSelectStart.setTouchEnable(false);
                weekSelectStart.setEnabled(mNodeTimer.mEnable);
                WeekSelectCircleIncludeLayout weekSelectStop = new WeekSelectCircleIncludeLayout();
                weekSelectStop.initView(view.findViewById(R.id.week_select_stop));
                weekSelectStop.setSelected(mNodeTimer.weekSelectEnd());
                weekSelectStop.setTouchEnable(false);
                weekSelectStop.setEnabled(mNodeTimer.mEnable);
            } else {
                view = mInflater.inflate(R.layout.item_timer_list_date, null);
                startTime = mNodeTimer.getStartTime();
                endTime = mNodeTimer.getEndTime();
                TextView startMonthText = view.findViewById(R.id.text_start_month);
                // Index 0 of the time array is used as a one-based month: "3" maps to
                // array_month[2], and "0" maps to 11, the last entry.
                startMonth = Integer.parseInt(startTime[0]) - 1;
                if (startMonth == -1) startMonth = 11;
                stopMonth = Integer.parseInt(endTime[0]) - 1;
                if (stopMonth == -1) stopMonth = 11;
                startMonthText.setText(array_month[startMonth]);
                TextView startDayText = view.findViewById(R.id.text_start_day);
                // The day string is shown as given, with the day suffix appended.
                startDayText.setText(startTime[1] + getString(R.string.timer_day_suffix));

                TextView stopMonthText = view.findViewById(R.id.text_stop_month);
                stopMonthText.setText(array_month[stopMonth]);
                TextView stopDayText = view.findViewById(R.id.text_stop_day);
                stopDayText.setText(endTime[1] + getString(R.string.timer_day_suffix));

                // Month labels are centered for Chinese and Japanese locales.
                if (Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage()) ||
                        Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())){
                    startMonthText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    stopMonthText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                }

                // Disabled timers get black start labels.
                if (!mNodeTimer.mEnable) {
                    startMonthText.setTextColor(ContextCompat.getColor(BltcTimerListActivity.this, R.color.black));
                    startDayText.setTextColor(ContextCompat.getColor(BltcTimerListActivity.this, R.color.black));
                }
            }
            int iconResource;
            // Here the icon family comes from mIsGroup, while the grid adapters choose it from
            // mMeshId.
            if (mNodeTimer.mIsGroup) {
                if (mNodeTimer.mEnable) {
                    iconResource = R.drawable.icon_timer_group_on;
                } else {
                    iconResource = R.drawable.icon_timer_group_off;
                }
            } else {
                if (mNodeTimer.mEnable) {
                    iconResource = R.drawable.icon_timer_on;
                } else {
                    iconResource = R.drawable.icon_timer_off;
                }
            }
            ImageView imageIcon = view.findViewById(R.id.image_timer);
            imageIcon.setImageResource(iconResource);
            // Each listener carries the row position, so a click toggles the timer shown in that
            // row.
            view.setOnClickListener(new DetailListOnClickListener(position));
            view.setOnLongClickListener(new DetailListOnLongClickListener(position));
            TextView name = view.findViewById(R.id.text_timer_name);
            name.setText(mNodeTimer.mTimerName);
            // The name color follows mEnable: bright when enabled, black when disabled. Japanese
            // locales also get a text size of 10 sp.
            if (mNodeTimer.mEnable) {
                name.setTextColor(ContextCompat.getColor(BltcTimerListActivity.this, R.color.bltc_text_bright));
            } else {
                name.setTextColor(ContextCompat.getColor(BltcTimerListActivity.this, R.color.black));
            }
            if (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
                name.setTextSize(10.0f);
            }
            TextView startTimeHour = view.findViewById(R.id.text_time_of_start);
            // Hour and minute come from indexes 2 and 3 and are zero-padded: "7" and "5" give
            // "07:05".
            startTimeHour.setText(String.format("%02d:%02d",Integer.parseInt(startTime[2]),Integer.parseInt(startTime[3])));
            TextView stopTimeHour = view.findViewById(R.id.text_time_of_stop);
            stopTimeHour.setText(String.format("%02d:%02d",Integer.parseInt(endTime[2]),Integer.parseInt(endTime[3])));
            if (!mNodeTimer.mEnable) {
                startTimeHour.setTextColor(ContextCompat.getColor(BltcTimerListActivity.this, R.color.black));
            }
            return view;
        }

        /**
         * Rebuilds localTimers before the base notify so getCount and getView see the current
         * model.
         */
        @Override
        public void notifyDataSetChanged() {
            collectData();
            super.notifyDataSetChanged();
        }

        private class DetailListOnClickListener implements View.OnClickListener {

            private int mPosition;

            public DetailListOnClickListener(int position) {
                this.mPosition = position;
            }

            /**
             * Toggles the timer at the stored position and sends it to the device, then refreshes
             * the detail rows.
             */
            @Override
            public void onClick(View view) {
                BltcNodeTimer mItem;
                mItem = (BltcNodeTimer) getItem(mPosition);
                toggleTimerEnable(mItem);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDetailListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        private class DetailListOnLongClickListener implements View.OnLongClickListener {

            private int mPosition;

            public DetailListOnLongClickListener(int position) {
                this.mPosition = position;
            }

            /**
             * Returns false, so the long click is not consumed.
             */
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        }
    }

    /**
     * An item click refreshes the detail rows and changes nothing else.
     */
    private AdapterView.OnItemClickListener onTimerDetailItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            BltcNodeTimer node = (BltcNodeTimer) mDetailListAdapter.getItem(i);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDetailListAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    private AdapterView.OnItemLongClickListener onTimerDetailItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            BltcNodeTimer node = (BltcNodeTimer) mDetailListAdapter.getItem(i);
            // Opens the setting screen for the long-pressed timer; returning false leaves the
            // event unconsumed.
            startTimerSettingActivity(node);
            return false;
        }
    };

    /**
     * Created in resume() and replaced each time remove mode opens; its selection is read by
     * removeTimer and clickLeft.
     */
    private BltcTimerRemoveAdapter mAdapterRemove;
    /**
     * Multi-select grid adapter for remove mode. It marks selected timers with a minus icon and
     * filters rows the same way as the other adapters.
     */
    private class BltcTimerRemoveAdapter extends BltcIconListAdapter {

        private String TAG;
        private ArrayList<Integer> mIcons;
        private ArrayList<String> mNames;

        public BltcTimerRemoveAdapter(@NonNull Context context) {
            super(context);
            TAG = getClass().getSimpleName();
            setSelectedMode(SelectMode.MULTI_SELECT);
            setSelectedIcon(R.drawable.icon_mark_minus);
            RefreshData();
        }

        /**
         * Same filtering as the other adapters' collectData.
         */
        private void collectData() {
            ArrayList<BltcNodeTimer> nodeTimerArrayList = new ArrayList<>();
            int currentMeshId;
            if (meshId > 1000) {
                for (int i = 0; i < groupItem.nodeTimer.size(); i++) {
                    BltcNodeTimer nodeTimer = groupItem.nodeTimer.get(i);
                    if (mTargetAddress > 0) {
                        currentMeshId = nodeTimer.mMeshId;
                        if (currentMeshId == mTargetAddress) {
                            nodeTimerArrayList.add(nodeTimer);
                        }
                    }else {
                        nodeTimerArrayList.add(nodeTimer);
                    }
                }
            } else {
                for (int i = 0; i < nodeItem.nodeTimer.size(); i++) {
                    BltcNodeTimer nodeTimer = nodeItem.nodeTimer.get(i);
                    if (mTargetAddress > 0) {
                        currentMeshId = nodeTimer.mMeshId;
                        if (currentMeshId == mTargetAddress && !nodeTimer.mTimerName.equals("-1")) {
                            nodeTimerArrayList.add(nodeTimer);
                        }
                    }else {
                        nodeTimerArrayList.add(nodeTimer);
                    }
                }
            }
            collectData(nodeTimerArrayList);
        }

        /**
         * Same icon rules as the normal grid adapter: node icons for mMeshId below 1000, group
         * icons otherwise, with on or off chosen by mEnable.
         */
        private void collectData(ArrayList<BltcNodeTimer> nodeTimerArrayList) {
            mIcons = new ArrayList<>();
            mNames = new ArrayList<>();
            for (int i = 0; i < nodeTimerArrayList.size(); i++) {
                mNames.add(nodeTimerArrayList.get(i).mTimerName);
                if (nodeTimerArrayList.get(i).mMeshId < 1000) {
                    if (nodeTimerArrayList.get(i).mEnable) {
                        mIcons.add(R.drawable.icon_timer_on);
                    } else {
                        mIcons.add(R.drawable.icon_timer_off);
                    }
                } else {
                    if (nodeTimerArrayList.get(i).mEnable) {
                        mIcons.add(R.drawable.icon_timer_group_on);
                    } else {
                        mIcons.add(R.drawable.icon_timer_group_off);
                    }
                }
            }

        }

        /**
         * Rebuilds the rows from the model and hands them to the base adapter before notifying. It
         * is called from the constructor and again when remove mode opens.
         */
        public void RefreshData()
        {
            collectData();
            setData(mIcons, mNames);
            super.notifyDataSetChanged();
        }
    }

}
