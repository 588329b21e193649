/*
 * Connects the gateway screens to the application-wide P2P connection and to the selected
 * gateway's events, and keeps the shared gateway list and map in BltcHomeActivity current. P2P and
 * gateway callbacks are reposted onto the handler made in onCreate. Most of them update the
 * matching GatewayItem in both BltcHomeActivity.mGatewayItems and mGatewayMap under the static
 * write lock, then call an ebee_ hook that a subclass can override. onStart rebinds the static
 * connect callback and picks the selected gateway by eBEE_position, and onResume then registers
 * the network and gateway listeners. The pair-mode, OTA and lost-gateway dialogs are raised from
 * these hooks, and the last two lead to other screens.
 */
package tw.com.ralmefen.bncblegateway;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.P2PConnect.BltcConnectP2P;
import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.UI.BltcDialogConfirm;
import tw.com.ralmefen.bncblegateway.UI.BltcDialogMessage;
import tw.com.ralmefen.bncblegateway.UI.BltcGatewaySettingActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcLightMeshOTAActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcQRCodeShareActivity;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.OnGatewayCallBack;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class Bltc_eBEEActivity extends Activity {
    /**
     * Static, so every instance reads the same flag; onStart combines it with the application's
     * background flag to set reSendList.
     */
    public static boolean isMainActivityActive = false;
    /**
     * _activity and context both refer to this instance; _activity is compared by identity with
     * the home, settings and QR share instances to decide whether disconnect handling applies
     * here.
     */
    protected Activity _activity;
    protected Context context;
    /**
     * Created in onCreate on the main thread, so every callback reposted through it runs on the
     * main looper, in the order it was posted.
     */
    private Handler handler = null;
    private BltcDialogMessage dialogMessage;
    protected BltcDialogConfirm dialogConfirm;
    /**
     * The database and DBItem are used only by ebee_p2p_unreg, to delete an unregistered gateway's
     * stored record.
     */
    private EBEEDB eBEEDB = null;
    private DBItem dbItem = null;
    /**
     * Static and rebuilt by setOnConnectCallBack on every onStart, so the connection reports to
     * the instance that started last; its closures capture that instance's handler and _activity.
     */
    public static BltcConnectP2P.OnConnectCallBack connectCallBack = null;
    /**
     * Computed in onStart: true only when the main activity is active and the application was in
     * the background.
     */
    public static boolean reSendList = false;
    /**
     * Index into BltcHomeActivity.mGatewayItems of the selected gateway; isBackstage makes no
     * selection while it is negative, and -1 is its starting value.
     */
    public static int eBEE_position = -1;
    /**
     * Created once, by the first onCreate that finds it null, and then shared by all instances.
     */
    public static Handler pauseHandler = null;
    /**
     * Selected gateway, shared by all screens. isBackstage reloads it from the list,
     * ebee_open_port swaps in the map's entry, and many event filters compare incoming DIDs with
     * its mDID.
     */
    public static GatewayItem eBEE_gateway = null;
    /**
     * One static lock guards the shared gateway list and map for every instance; being reentrant,
     * it can be taken again by a thread that already holds its write side.
     */
    public static final ReadWriteLock gateway_lock = new ReentrantReadWriteLock();
    private final Lock read_lock = gateway_lock.readLock();
    /**
     * These fields are views of the static lock, not separate locks; the write side taken by
     * lock() excludes readers and writers in every instance.
     */
    private final Lock write_lock = gateway_lock.writeLock();

    private void readLock() {
        read_lock.lock();
    }

    private void readUnlock() {
        read_lock.unlock();
    }

    /**
     * Each lock() here is paired with an unlock() later in the same method on the same thread; the
     * updates between them touch both the list slot and the map key of one gateway.
     */
    private void lock() {
        write_lock.lock();
    }

    private void unlock() {
        write_lock.unlock();
    }

    /**
     * Creates the dialogs bound to this activity. It also creates, if still absent, the
     * application-wide P2P connection, the per-instance handler, database and DBItem, and the
     * static pause handler, all of which later callbacks use directly.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "onCreate activity: " + this.getClass().getSimpleName());
        _activity = this;
        context = this;
        dialogConfirm = new BltcDialogConfirm(this);
        dialogMessage = new BltcDialogMessage(this);
        // The connection lives on the application, so only the first activity to get here creates
        // it; onStart repeats the check before binding callbacks.
        if (eBEEApplication.connectP2P == null) {
            eBEEApplication.connectP2P = new BltcConnectP2P();
        }
        if (handler == null) {
            handler = new Handler();
        }
        if (eBEEDB == null) {
            eBEEDB = new EBEEDB(this);
        }
        if (dbItem == null) {
            dbItem = new DBItem();
        }
        if (pauseHandler == null) {
            pauseHandler = new Handler();
        }
    }

    /**
     * Runs before onResume, so isBackstage still sees the background and runDisconnect flags as
     * they were before onResume clears them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "onStart activity: " + this.getClass().getSimpleName());
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "isMainActivityActive: " + isMainActivityActive);
        // Example: main activity active and application backgrounded gives true; if either is
        // false the result is false.
        if (isMainActivityActive && eBEEApplication.isBackstage) {
            reSendList = true;
        } else {
            reSendList = false;
        }
        // Both branches bind the new callback the same way and differ only in creating the
        // connection first. Setting null and then the new callback leaves this instance's callback
        // installed on the shared connection.
        if (eBEEApplication.connectP2P == null) {
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "connectP2P");
            eBEEApplication.connectP2P = new BltcConnectP2P();
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "connectP2p == null connectCallBack");
            this.setOnConnectCallBack();
            eBEEApplication.connectP2P.setOnConnectCallBack(null);
            eBEEApplication.connectP2P.setOnConnectCallBack(connectCallBack);
        } else {
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "connectP2p != null connectCallBack");
            this.setOnConnectCallBack();
            eBEEApplication.connectP2P.setOnConnectCallBack(null);
            eBEEApplication.connectP2P.setOnConnectCallBack(connectCallBack);
        }
        // Selects the gateway, may redirect to the OTA or home screen, and reconnects after a
        // return from the background.
        this.isBackstage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared here, after isBackstage in onStart has already read them.
        eBEEApplication.isBackstage = false;
        eBEEApplication.runDisconnect = false;
        // Registered from each onResume. On reconnect, gateway screens reopen the P2P link to the
        // selected gateway; the home screen is skipped.
        eBEEApplication.setOnNetworkConnectListener(new OnNetworkConnectListener() {
            @Override
            public void isNetworkConnect(boolean isConnect) {
                if (isConnect) {
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "network connect");
                    if (_activity != BltcHomeActivity.get_BltcHomeActivityInstance()) {
                        if (eBEE_gateway != null) {
                            eBEEApplication.connectP2P.set_p2p_connect(eBEE_gateway.mDID);
                        }
                    }
                } else {
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "network disconnect");
                }
            }
        });
        // The gateway callback is installed only when a gateway is selected; with eBEE_gateway
        // null this instance registers no gateway listener.
        if (eBEE_gateway != null) {
            eBEE_gateway.setOnGatewayCallBack(new OnGatewayCallBack() {
                @Override
                public void notifySocketConnect(String did) {
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), did + " " + "notifySocketConnect");
                    handler.post(() -> {
                        lock();
                        if (BltcHomeActivity.mGatewayMap != null) {
                            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                            if (gatewayItem != null) {
                                gatewayItem.mSocket = true;
                                // The map entry and the selected gateway can be different objects,
                                // so both are flagged. The item is then written back to its list
                                // slot and map key.
                                if (eBEE_gateway != null && eBEE_gateway.mDID.equals(did)) {
                                    eBEE_gateway.mSocket = true;
                                }
                                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                            }
                        }
                        unlock();
                    });
                    // This is a second post to the same handler, so it runs after the update
                    // above, and the hook always sees mSocket already true on the map entry.
                    handler.post(() -> ebee_notifySocketConnect(did));
                }

                @Override
                public void notifyOTAMode(String did, boolean isOTAMode) {
                    // The state update and the hook share one posted task. The hook runs after
                    // unlock, so its dialog work happens outside the lock.
                    handler.post(() -> {
                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "ebee_notifyOTAMode in ota mode: " + isOTAMode);
                        lock();
                        if (BltcHomeActivity.mGatewayMap != null) {
                            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                            if (gatewayItem != null) {
                                gatewayItem.mIsOTAMode = isOTAMode;
                                if (eBEE_gateway != null && eBEE_gateway.mDID.equals(did)) {
                                    eBEE_gateway.mIsOTAMode = isOTAMode;
                                }
                                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                            }
                        }
                        unlock();
                        ebee_notifyOTAMode(did, isOTAMode);
                    });
                }

                @Override
                public void notifyPairMode(String did, boolean isPairMode) {
                    handler.post(() -> {
                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "ebee_notifyPairMode in pair mode: " + isPairMode);
                        lock();
                        if (BltcHomeActivity.mGatewayMap != null) {
                            GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                            if (gatewayItem != null) {
                                gatewayItem.mIsPairMode = isPairMode;
                                if (eBEE_gateway != null && eBEE_gateway.mDID.equals(did)) {
                                    eBEE_gateway.mIsPairMode = isPairMode;
                                }
                                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);

                            }
                        }
                        unlock();
                        ebee_notifyPairMode(did, isPairMode);
                    });
                }

                // These notifications are forwarded unchanged to their hooks on the handler
                // thread, and no lock is taken.
                @Override
                public void notifyNodeChange(String did, ArrayList nodeItems) {
                    handler.post(() -> ebee_notifyNodeChange(did, nodeItems));
                }

                @Override
                public void notifyPairNode(String did, ArrayList<NodeItem> nodeItems) {
                    handler.post(() -> ebee_notifyPairNode(did, nodeItems));
                }

                @Override
                public void notifyGroupChange(String did, ArrayList nodeGroups) {
                    handler.post(() -> ebee_notifyGroupChange(did, nodeGroups));
                }

                @Override
                public void notifyGroupListChange(String did, ArrayList nodeGroupItems) {
                    handler.post(() -> ebee_notifyGroupListChange(did, nodeGroupItems));
                }

                @Override
                public void notifyGroupMemberChange(String did, ArrayList nodeItems) {
                    handler.post(() -> ebee_notifyGroupMemberChange(did, nodeItems));
                }

                @Override
                public void notifyGroupAdd(String did, int id) {
                    handler.post(() -> ebee_notifyGroupAdd(did, id));

                }

                @Override
                public void notifyGroupDel(String did) {
                    handler.post(() -> ebee_notifyGroupDel(did));

                }

                @Override
                public void notifyGroupEdit(String did, ArrayList<GroupItem> groupItems) {
                    handler.post(() -> ebee_notifyGroupEdit(did, groupItems));

                }

                @Override
                public void notifyChangeName(String did) {
                    handler.post(() -> ebee_notifyChangeName(did));

                }

                @Override
                public void notifyTriggerListen(String did, int id) {
                    handler.post(() -> ebee_notifyTriggerListen(did, id));

                }

                @Override
                public void notifyGetSnapshot(String did, Bitmap bmp) {
                    handler.post(() -> ebee_notifyGetSnapshot(did, bmp));
                }

                @Override
                public void notifyBroadcast(String did, boolean isSet) {
                    handler.post(() -> ebee_notifyBroadcast(did, isSet));
                }

                // This and the next three notifications are forwarded only when the DID matches
                // the selected gateway. eBEE_gateway is read when the task runs, not when the
                // event arrives.
                @Override
                public void notifyRemoteKetGroup(String did, Integer[] groupId) {
                    handler.post(() -> {
                        if (did.equals(eBEE_gateway.mDID)) {
                            ebee_notifyRemoteKetGroup(did, groupId);
                        }
                    });
                }

                @Override
                public void notifyError(String did) {
                    handler.post(() -> {
                        if (did.equals(eBEE_gateway.mDID)) {
                            ebee_notifyError(did);
                        }
                    });
                }

                @Override
                public void notifyMicReady(String did) {
                    handler.post(() -> {
                        if (did.equals(eBEE_gateway.mDID)) {
                            ebee_notifyMicReady(did);
                        }
                    });
                }

                @Override
                public void notifyOTAList(String did, ArrayList currentList, ArrayList newList) {
                    handler.post(() -> {
                        if (did.equals(eBEE_gateway.mDID)) {
                            ebee_notifyOTAList(did, currentList, newList);
                        }
                    });
                }

                @Override
                public void notifyOTA(String did, int parts, int progress) {
                    handler.post(() -> ebee_notifyOTA(did, parts, progress));
                }

                @Override
                public void notifyNodeGetMotion(String did, NodeItem nodeItem) {
                    handler.post(() -> ebee_notifyNodeGetMotion(did, nodeItem));

                }

                @Override
                public void notifyChange(String did, int groupID, String source) {
                    handler.post(() -> ebee_notifyChange(did, groupID, source));
                }

                @Override
                public void notifyChange(String did, String groupID, String source) {
                    handler.post(() -> ebee_notifyChange(did, groupID, source));

                }

                @Override
                public void notifyChange(String did, boolean source) {
                    handler.post(() -> ebee_notifyChange(did, source));
                }

                @Override
                public void disconnect(String did, String state) {
                    handler.post(() -> ebee_disconnect(did, state));
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Does nothing by default; called on the handler thread after the map entry's mSocket has been
     * set.
     */
    protected void ebee_notifySocketConnect(String did) {}

    /**
     * Acts only for the selected gateway: entering pair mode shows the confirm dialog naming the
     * gateway, and leaving it dismisses that dialog. For other gateways only the shared list was
     * updated.
     */
    protected void ebee_notifyPairMode(String did, boolean isPairMode) {
        GatewayItem item = eBEE_gateway;
        if (item != null && did.equals(item.mDID)) {
            if (isPairMode) {
                showInPairModeConfig(String.format(this.getString(R.string.ebee_alert_in_pair_mode), eBEE_gateway.mName));
            } else {
                this.runOnUiThread(() -> dialogConfirm.dismiss());
            }
        }
    }

    /**
     * Acts only for the selected gateway: entering OTA mode shows a message that leads to the OTA
     * screen, and leaving it dismisses the message dialog.
     */
    protected void ebee_notifyOTAMode(String did, boolean isOTAMode) {
        GatewayItem item = eBEE_gateway;
        if (item != null && did.equals(item.mDID)) {
            if (isOTAMode) {
                showOTAMode(String.format(this.getString(R.string.ebee_alert_ota), eBEE_gateway.mName));
            } else {
                this.runOnUiThread(() -> dialogMessage.dismiss());
            }
        }
    }

    /**
     * The hooks that follow do nothing by default. Each runs on the handler thread with no lock
     * held.
     */
    protected void ebee_notifyNodeChange(String did, ArrayList nodeItems) {}

    protected void ebee_notifyPairNode(String did, ArrayList<NodeItem> nodeItems) {}

    protected void ebee_notifyGroupChange(String did, ArrayList nodeGroups) {}

    protected void ebee_notifyGroupListChange(String did, ArrayList nodeGroupItems) {}

    protected void ebee_notifyGroupMemberChange(String did, ArrayList nodeItems) {}

    protected void ebee_notifyGroupAdd(String did, int id) {}

    protected void ebee_notifyGroupDel(String did) {}

    protected void ebee_notifyGroupEdit(String did, ArrayList<GroupItem> groupItems) {}

    protected void ebee_notifyChangeName(String did) {}

    protected void ebee_notifyTriggerListen(String did, int id) {}

    protected void ebee_notifyGetSnapshot(String did, Bitmap bmp) {}

    protected void ebee_notifyBroadcast(String did, boolean isSet) {}

    protected void ebee_notifyRemoteKetGroup(String did, Integer[] groupId) {}

    protected void ebee_notifyError(String did) {}

    protected void ebee_notifyMicReady(String did) {}

    protected void ebee_notifyOTAList(String did, ArrayList currentList, ArrayList openHardwareList) {}

    /**
     * Has a default body that keeps mIsOTAMode in the shared list in step with the reported
     * progress; it holds the write lock for the whole update.
     */
    protected void ebee_notifyOTA(String did, int parts, int progress) {
        lock();
        GatewayItem item = BltcHomeActivity.mGatewayMap.get(did);
        if (item != null) {
            // a progress above 100 ends OTA mode
            if (progress > 100) {
                item.mIsOTAMode = false;
            } else if (progress <= 100) {
                item.mIsOTAMode = true;
            }
            // Writing back to both the list slot and the map keeps the two views consistent;
            // mPosition must be a valid index into mGatewayItems.
            BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
            BltcHomeActivity.mGatewayMap.put(item.mDID, item);
        }
        unlock();
    }

    protected void ebee_notifyNodeGetMotion(String did, NodeItem nodeItem) {}

    protected void ebee_notifyChange(String did, int groupID, String source) {}

    protected void ebee_notifyChange(String did, String groupID, String source) {}

    protected void ebee_notifyChange(String did, boolean source) {}

    /**
     * Builds a new callback bound to this instance and stores it in the static field, and onStart
     * installs it on the connection. Most handlers repost to the handler, update the gateway's
     * flags under the write lock, and call an ebee_p2p_ hook while still holding it.
     */
    protected void setOnConnectCallBack() {
        connectCallBack = new BltcConnectP2P.OnConnectCallBack() {
            @Override
            public void p2p_connecting(String did) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "p2p_connecting: " + did);
                // A gateway that starts connecting is reset to not linked, no socket, not full and
                // mWifi 0 before the hook runs.
                handler.post(() -> {
                    lock();
                    if (BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem item = BltcHomeActivity.mGatewayMap.get(did);
                        if (item != null) {
                            item.mP2PConnect = false;
                            item.mSocket = false;
                            item.mIsFull = false;
                            item.mWifi = 0;
                            BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
                            BltcHomeActivity.mGatewayMap.put(item.mDID, item);
                            ebee_p2p_connecting(item.mDID, item.mPosition);
                        }
                    }
                    unlock();
                });
            }

            @Override
            public void p2p_connect_error(String did) {
                handler.post(() -> {
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "p2p_connect_error: " + did);
                    lock();
                    if (BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem item = BltcHomeActivity.mGatewayMap.get(did);
                        if (item != null) {
                            item.mP2PConnect = false;
                            item.mSocket = false;
                            // Each failure path in this callback sets mWifi to 2; mIsFull is left
                            // as it was.
                            item.mWifi = 2;
                            BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
                            BltcHomeActivity.mGatewayMap.put(item.mDID, item);
                            // The disconnect dialog appears only on non-home screens and only for
                            // the selected gateway, but the hook below still runs for every known
                            // gateway.
                            if (eBEE_gateway != null) {
                                if (_activity != BltcHomeActivity.get_BltcHomeActivityInstance()) {
                                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "Bltc_eBEEActivity did: " + eBEE_gateway.mDID);
                                    if (eBEE_gateway.mDID.equals(did)) {
                                        showDisconnectConfirm();
                                    }
                                }
                            }
                            ebee_p2p_connect_error(item.mDID, item.mPosition);
                        }
                    }
                    unlock();
                });
            }

            @Override
            public void p2p_connect_error_wait(String did) {
                // Handled the same way as p2p_connect_error; only the hook called differs.
                handler.post(() -> {
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "p2p_connect_error_wait: " + did);
                    lock();
                    if (BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem item = BltcHomeActivity.mGatewayMap.get(did);
                        if (item != null) {
                            item.mP2PConnect = false;
                            item.mSocket = false;
                            item.mWifi = 2;
                            BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
                            BltcHomeActivity.mGatewayMap.put(item.mDID, item);
                            if (eBEE_gateway != null) {
                                if (_activity != BltcHomeActivity.get_BltcHomeActivityInstance()) {
                                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "did: " + eBEE_gateway.mDID);
                                    if (eBEE_gateway.mDID.equals(did)) {
                                        showDisconnectConfirm();
                                    }
                                }
                            }
                            ebee_p2p_connect_error_wait(item.mDID, item.mPosition);
                        }
                    }
                    unlock();
                });
            }

            @Override
            public void p2p_connect_full(String did) {
                handler.post(() -> {
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "p2p_connect_full: " + did);
                    lock();
                    if (BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem item = BltcHomeActivity.mGatewayMap.get(did);
                        if (item != null) {
                            item.mP2PConnect = false;
                            item.mSocket = false;
                            // Only this path sets mIsFull, and ebee_p2p_connect_exist later reads
                            // it to choose mWifi 2 rather than 0.
                            item.mIsFull = true;
                            item.mWifi = 2;
                            BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
                            BltcHomeActivity.mGatewayMap.put(item.mDID, item);
                            ebee_p2p_connect_full(item.mDID, item.mPosition);
                        }
                    }
                    unlock();
                });
            }

            @Override
            public void p2p_disconnect(String did) {
                handler.post(() -> {
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "p2p_disconnect: " + did);
                    lock();
                    if (BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem gatewayItem = BltcHomeActivity.mGatewayMap.get(did);
                        if (gatewayItem != null) {
                            // A position of -1 cannot index mGatewayItems, so such an entry is
                            // only dropped from the map, and no hook runs.
                            if (gatewayItem.mPosition != -1) {
                                gatewayItem.mP2PConnect = false;
                                gatewayItem.mSocket = false;
                                gatewayItem.mWifi = 2;
                                BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                                BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "gateway: " + gatewayItem.toString());
                                ebee_p2p_disconnect(gatewayItem.mDID, gatewayItem.mPosition);
                            } else {
                                BltcHomeActivity.mGatewayMap.remove(gatewayItem.mDID);
                            }
                        }
                    }
                    unlock();
                });
            }

            @Override
            public void p2p_init(boolean isSuccessful) {
                // Runs on the caller's thread rather than being reposted, and only logs a
                // successful init; no state changes.
                if (isSuccessful) {
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "p2p_init");
                }
            }

            @Override
            public void p2p_open_port(P2P_Port port) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "open port");
                // Port and socket events are reposted without taking the lock here, because the
                // hooks they reach take it themselves.
                handler.post(() -> ebee_p2p_open_port(port));
            }

            @Override
            public void p2p_open_socket(P2P_Port port) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "open socket");
                handler.post(() -> ebee_p2p_open_socket(port));
            }

            @Override
            public void p2p_close_port(P2P_Port port) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "close port");
                // Goes to ebee_p2p_clock_port, which clears the socket ports and may retry.
                handler.post(() -> ebee_p2p_clock_port(port));

            }

            @Override
            public void p2p_resume(P2P_Port port) {
                handler.post(() -> {
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "resume: " + port.did);
                    ebee_p2p_resume(port);
                });

            }

            @Override
            public void p2p_pause(String did) {
                // Like a connect error, but mWifi is left unchanged; the selected gateway still
                // raises the disconnect dialog on non-home screens.
                handler.post(() -> {
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "pause: " + did);
                    lock();
                    if (BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem item = BltcHomeActivity.mGatewayMap.get(did);
                        if (item != null) {
                            item.mP2PConnect = false;
                            item.mSocket = false;
                            BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
                            BltcHomeActivity.mGatewayMap.put(item.mDID, item);
                            if (eBEE_gateway != null) {
                                if (_activity != BltcHomeActivity.get_BltcHomeActivityInstance()) {
                                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "did: " + eBEE_gateway.mDID);
                                    if (eBEE_gateway.mDID.equals(item.mDID)) {
                                        showDisconnectConfirm();
                                    }
                                }
                            }
                            ebee_p2p_pause(item.mDID, item.mPosition);

                        }
                    }
                    unlock();
                });
            }

            @Override
            public void p2p_unreg(GatewayItem gatewayItem) {
                // These are reposted with no lock; ebee_p2p_unreg and the two connection-state
                // hooks lock for themselves.
                handler.post(() -> ebee_p2p_unreg(gatewayItem));
            }

            @Override
            public void p2p_pwd_error(String did) {
                handler.post(() -> ebee_p2p_pwd_error(did));

            }

            @Override
            public void p2p_connect_exist(String did, boolean isConnect) {
                handler.post(() -> ebee_p2p_connect_exist(did, isConnect));

            }

            @Override
            public void p2p_local(String did, boolean isConnect) {
                handler.post(() -> ebee_p2p_local(did, isConnect));

            }
        };
    }

    /**
     * The hooks in this group are called from the connect callback with the write lock held, so
     * they can read the shared list and map directly.
     */
    protected void ebee_p2p_connecting(String did, int position) {}

    protected void ebee_p2p_connect_error(String did, int position) {}

    protected void ebee_p2p_connect_error_wait(String did, int position) {}

    protected void ebee_p2p_connect_full(String did, int position) {}

    /**
     * By default shows the disconnect dialog when the lost gateway is the selected one; it is
     * called with the write lock held.
     */
    protected void ebee_p2p_disconnect(String did, int position) {
        GatewayItem item = eBEE_gateway;
        if (item != null && did.equals(item.mDID)) {
            showDisconnectConfirm();
        }
    }

    protected void ebee_p2p_init(boolean isSuccessful) {}

    /**
     * Skipped on the home screen. It reloads eBEE_gateway from the list at eBEE_position,
     * redirects to the OTA screen if that gateway is updating, and returns to home if the list is
     * null or empty. After unlocking, if the application was in the background, it may show the
     * disconnect dialog and then asks the connection to reconnect the selected gateway.
     */
    protected void isBackstage() {
        if (this != BltcHomeActivity.get_BltcHomeActivityInstance()) {
            lock();
            if (eBEE_position >= 0) {
                if (BltcHomeActivity.mGatewayItems != null && BltcHomeActivity.mGatewayItems.size() > 0) {
                    // eBEE_position must be below the list size; for example, position 2 with
                    // three gateways selects the third.
                    eBEE_gateway = BltcHomeActivity.mGatewayItems.get(eBEE_position);
                    if (eBEE_gateway.mIsOTAMode) {
                        // Compares simple class names so the OTA screen does not start itself
                        // again; the POSITION extra tells it which gateway to update.
                        if (!(_activity.getClass().getSimpleName().equals("BltcLightMeshOTAActivity"))) {
                            Intent intent = new Intent(this, BltcLightMeshOTAActivity.class);
                            intent.putExtra("POSITION", eBEE_position);
                            startActivity(intent);
                        }
                    }
                } else {
                    if (!(this.getClass().getSimpleName().equals("BltcHomeActivity"))) {
                        Intent intent = new Intent(this, BltcHomeActivity.class);
                        // SINGLE_TOP reuses a home instance already on top instead of stacking
                        // another one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                }
            }
            // The lock is released before any dialog is shown or a connect is requested, so those
            // calls do not run under it.
            unlock();
            if (eBEEApplication.isBackstage) {
                if (eBEEApplication.runDisconnect) {
                    if (eBEE_gateway != null) {
                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "did: " + eBEE_gateway.mDID);
                        if (eBEE_gateway.mDID.equals(eBEE_gateway.mDID)) {
                            showDisconnectConfirm();
                        }
                    }
                }
                if (eBEE_gateway != null) {
                    // The reconnect is requested whether or not a dialog was shown.
                    eBEEApplication.connectP2P.set_p2p_connect(eBEE_gateway.mDID);
                }

            }
        }
    }

    /**
     * For the selected gateway on a non-home screen, dismisses any disconnect message first, then
     * records the ports on whichever gateway matches the DID.
     */
    protected void ebee_p2p_open_port(P2P_Port port) {
        if (eBEE_gateway != null) {
            if (this != BltcHomeActivity.get_BltcHomeActivityInstance()) {
                if (eBEE_gateway.mDID.equals(port.did)) {
                    this.runOnUiThread(() -> {
                        dialogMessage.dismiss();
                    });
                }
            }
        }
        setGatewayPort(port);
    }

    /**
     * Stores only the socket's send and listen ports and reconnects the item's socket to them on
     * the local host; the other ports are left untouched.
     */
    protected void ebee_p2p_open_socket(P2P_Port port) {
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem item = BltcHomeActivity.mGatewayMap.get(port.did);
            if (item != null) {
                item.mSendPort = port.send;
                item.mListenerPort = port.listen;
                item.socketConnect.reConnect("127.0.0.1", item.mSendPort, item.mListenerPort);
                BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
                BltcHomeActivity.mGatewayMap.put(item.mDID, item);
            }
        }
        unlock();
    }

    /**
     * Clears the socket ports and uses up one retry; while retries remain it asks the connection
     * to reopen the socket port. For example, mSocketRetry 3 becomes 2 and reopens, while 1
     * becomes 0 and stops.
     */
    protected void ebee_p2p_clock_port(P2P_Port port) {
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem item = BltcHomeActivity.mGatewayMap.get(port.did);
            if (item != null) {
                item.mSendPort = 0;
                item.mListenerPort = 0;
                item.mSocketRetry--;
                BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
                BltcHomeActivity.mGatewayMap.put(item.mDID, item);
                if (item.mSocketRetry != 0) {
                    eBEEApplication.connectP2P.open_socket_port(port.did);
                }
            }
        }
        unlock();
    }

    /**
     * Dismisses the disconnect message for the selected gateway, then, under the write lock, marks
     * the gateway linked with mWifi 1, reconnects its socket and stores the new P2P id.
     */
    protected void ebee_p2p_resume(P2P_Port port) {
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "resume: " + port.did);
        if (this != BltcHomeActivity.get_BltcHomeActivityInstance()) {
            if (eBEE_gateway != null && eBEE_gateway.mDID.equals(port.did)) {
                this.runOnUiThread(() -> {
                    dialogMessage.dismiss();
                });
            }
        }
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem item = BltcHomeActivity.mGatewayMap.get(port.did);
            if (item != null) {
                item.mP2PConnect = true;
                item.mWifi = 1;
                // Unlike setGatewayPort, connect_socket is called directly here, so it runs while
                // the lock is held.
                item.connect_socket();
                item.mP2PID = port.p2pId;
                BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
                BltcHomeActivity.mGatewayMap.put(item.mDID, item);
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "Bltc_eBEEActivity : " + BltcHomeActivity.mGatewayItems.get(item.mPosition).toString());
            }
        }
        unlock();
    }

    protected void ebee_p2p_pause(String did, int position) {}

    /**
     * Removes the gateway from the pending-delete list and map when that list is non-empty, then
     * deletes its stored record. The whole sequence, including the database call, runs under the
     * write lock.
     */
    protected void ebee_p2p_unreg(GatewayItem gatewayItem) {
        lock();
        if (BltcHomeActivity.mGatewayDeleteItems.size() > 0) {
            // List removal uses GatewayItem equality; map removal by DID returns null when the key
            // is absent, which the log then shows.
            BltcHomeActivity.mGatewayDeleteItems.remove(gatewayItem);
            GatewayItem removeItem = BltcHomeActivity.mGatewayDeleteMap.remove(gatewayItem.mDID);
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "remove: " + (removeItem != null ? removeItem.mMac : null));
        }
        // putGatewayItemToJSON returns the DBItem passed to delete, and that value replaces the
        // dbItem field.
        dbItem = dbItem.putGatewayItemToJSON(gatewayItem);
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), dbItem.toString());
        boolean isDelete = eBEEDB.delete(dbItem);
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "delete: " + isDelete);
        unlock();
    }

    protected void ebee_p2p_pwd_error(String did) {}

    /**
     * Copies every port and the P2P id from the event into the matching gateway and marks it
     * linked. It opens the web API at once and the socket on a later handler turn, then lets
     * ebee_open_port refresh the selected gateway. Unknown DIDs are ignored.
     */
    protected void setGatewayPort(P2P_Port port) {
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem item = BltcHomeActivity.mGatewayMap.get(port.did);
            if (item != null) {
                item.mP2PID = port.p2pId;
                item.mLocalPort = port.local;
                item.mDownloadPort = port.download;
                item.mSendPort = port.send;
                item.mListenerPort = port.listen;
                item.mRTSPPort = port.rtsp;
                item.mMicPort = port.mic;
                item.mP2PConnect = true;
                item.mWifi = 1;
                // Because it is posted, connect_socket runs after this method returns and the lock
                // is released, with all the ports already stored.
                handler.post(() -> {
                    item.connect_socket();
                });
                item.connect_webapi();
                BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
                BltcHomeActivity.mGatewayMap.put(item.mDID, item);
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "eBEE_position: " + eBEE_position);
                // Called under the write lock, so refreshing eBEE_gateway cannot interleave with
                // other updates to the list.
                ebee_open_port(port);
            }
        }
        unlock();
    }

    /**
     * Points eBEE_gateway at the map's entry for the same DID, so later reads of the selected
     * gateway see the ports just stored; any other DID leaves it as is.
     */
    protected void ebee_open_port(P2P_Port port) {
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "ebee_open_port port: " + port.did);
        if (BltcHomeActivity.mGatewayMap.get(port.did) != null) {
            if (eBEE_gateway != null) {
                if (eBEE_gateway.mDID.equals(port.did)) {
                    eBEE_gateway = BltcHomeActivity.mGatewayMap.get(port.did);
                }
            }
        }
    }

    /**
     * A true isP2P sets mP2PConnect and mWifi 1. Otherwise the link and socket flags are cleared,
     * and mWifi becomes 2 if the gateway was marked full, else 0; for example, mIsFull true and
     * isP2P false gives 2.
     */
    protected void ebee_p2p_connect_exist(String did, boolean isP2P) {
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem item = BltcHomeActivity.mGatewayMap.get(did);
            if (item != null) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "p2p_connect: " + isP2P);
                if (isP2P) {
                    item.mP2PConnect = true;
                    item.mWifi = 1;
                } else {
                    item.mP2PConnect = false;
                    item.mSocket = false;

                    if (item.mIsFull) {
                        item.mWifi = 2;
                    } else {
                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "ebee_p2p_connect_exist p2p connect false");
                        item.mWifi = 0;
                    }
                }
                BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
                BltcHomeActivity.mGatewayMap.put(item.mDID, item);
            }
        }
        unlock();
    }

    /**
     * Same as ebee_p2p_connect_exist, except that a lost link always sets mWifi 2 whatever mIsFull
     * holds.
     */
    protected void ebee_p2p_local(String did, boolean isP2P) {
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem item = BltcHomeActivity.mGatewayMap.get(did);
            if (item != null) {
                if (isP2P) {
                    item.mP2PConnect = true;
                    item.mWifi = 1;
                } else {
                    item.mP2PConnect = false;
                    item.mSocket = false;
                    item.mWifi = 2;
                }
                BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
                BltcHomeActivity.mGatewayMap.put(item.mDID, item);
            }
        }
        unlock();
    }

    /**
     * Acts only on non-home screens and only for the selected gateway. On "Close connect" a
     * gateway still linked over P2P reconnects its socket with the stored send and listen ports.
     * On "Timeout" or "Timeout check" the socket port is closed instead.
     */
    protected void ebee_disconnect(String did, String state) {
        if (this != BltcHomeActivity.get_BltcHomeActivityInstance()) {
            if (eBEE_gateway != null) {
                if (eBEE_gateway.mDID.equals(did)) {
                    // States are compared as exact strings, and any other value is ignored.
                    if (state.equals("Close connect")) {
                        if (eBEE_gateway.mP2PConnect) {
                            ShowMessenge.DbgLog(this.getClass().getSimpleName(), did + " " + "reconnect");
                            if (eBEE_gateway.socketConnect != null) {
                                eBEE_gateway.socketConnect.reConnect("127.0.0.1", eBEE_gateway.mSendPort, eBEE_gateway.mListenerPort);
                            }
                        } else {
                            ShowMessenge.DbgLog(this.getClass().getSimpleName(), did + " " + "socket connect close");
                        }
                    } else if (state.equals("Timeout")) {
                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), did + " " + "close_socket_port");
                        eBEEApplication.connectP2P.close_socket_port(did);
                    } else if (state.equals("Timeout check")) {
                        if (eBEE_gateway != null) {
                            ShowMessenge.DbgLog(this.getClass().getSimpleName(), did + " " + "TIMEOUT_CHECK reconnect");
                            eBEEApplication.connectP2P.close_socket_port(did);
                        }
                    }
                }
            }
        }
    }

    /**
     * Not shown on the gateway setting or QR share screens, or when no gateway is selected. The
     * shared message dialog is reconfigured on each call, and both its button and cancel return to
     * home with CLEAR_TOP and SINGLE_TOP. It is shown only if the activity is not finishing and
     * the dialog is not already up, so repeated events don't stack it.
     */
    private void showDisconnectConfirm() {
        if (_activity != BltcGatewaySettingActivity.getGatewaySettingActivity() &&
                _activity != BltcQRCodeShareActivity.getActivity() &&
                eBEE_gateway != null) {
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "activity: " + this.getClass().getSimpleName());
            dialogMessage.setTitle(this.getString(R.string.ebee_alert_target_offline_title));
            dialogMessage.setMessage(String.format(this.getString(R.string.ebee_alert_disconnect), eBEE_gateway.mName));
            dialogMessage.setButtonName(this.getResources().getString(R.string.button_home));
            dialogMessage.setOnButtonClickListener(view -> {
                this.runOnUiThread(() -> {
                    Intent intent = new Intent(_activity, BltcHomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    dialogMessage.dismiss();
                });
            });
            dialogMessage.setOnCancelListener(dialog -> {
                Intent intent = new Intent(_activity, BltcHomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                dialogMessage.dismiss();
            });
            if (!isFinishing() && !dialogMessage.isShowing()) {
                this.runOnUiThread(() -> dialogMessage.show());
            }
        }
    }

    /**
     * Confirming asks the selected gateway's socket, when present, to exit pair mode; either
     * button closes the dialog.
     */
    protected void showInPairModeConfig(String title) {
        dialogConfirm.setTitle(this.getResources().getString(R.string.ebee_warning_title));
        dialogConfirm.setButtonName(this.getResources().getString(R.string.ebee_alert_pair_mode_confirm),
                this.getResources().getString(R.string.button_cancel));
        dialogConfirm.setMessage(title);
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                if (eBEE_gateway != null) {
                    if (eBEE_gateway.socketConnect != null) {
                        eBEE_gateway.socketConnect.exitPairMode();
                    }
                }
                // Bltc_eBEEActivity.this is needed because inside the anonymous listener, this
                // refers to the listener.
                Bltc_eBEEActivity.this.runOnUiThread(() -> dialogConfirm.dismiss());
            }

            @Override
            public void onNegativeButtonClick(View view) {
                Bltc_eBEEActivity.this.runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        if (!isFinishing()) {
            this.runOnUiThread(() -> dialogConfirm.show());
        }
    }

    /**
     * Uses the same message dialog as the disconnect alert and replaces its title, text and
     * listeners; acknowledging or cancelling both lead to the OTA screen for the current position.
     */
    private void showOTAMode(String title) {
        dialogMessage.setTitle(this.getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(title);
        dialogMessage.setButtonName(this.getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(view -> {
            this.runOnUiThread(() -> dialogMessage.dismiss());
            // The dismiss is posted to the UI thread, while goActivity starts the OTA screen right
            // away.
            this.goActivity(BltcLightMeshOTAActivity.class);
        });
        dialogMessage.setOnCancelListener(dialog -> {
            this.runOnUiThread(() -> dialogMessage.dismiss());
            this.goActivity(BltcLightMeshOTAActivity.class);
        });
        if (!isFinishing()) {
            this.runOnUiThread(() -> dialogMessage.show());
        }
    }

    /**
     * Opens cls with CLEAR_TOP and SINGLE_TOP, so an instance already in the stack is brought
     * forward rather than duplicated, and passes eBEE_position as the POSITION extra.
     */
    protected void goActivity(Class cls) {
        Intent intent = new Intent(this, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
    }
}
