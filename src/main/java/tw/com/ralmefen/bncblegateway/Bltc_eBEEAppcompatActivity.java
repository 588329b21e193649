/*
 * Base activity that receives peer-to-peer connection events and gateway events and replays each
 * one on the main thread through a Handler. Before calling an overridable ebee_* hook, it often
 * updates the flags and ports of the matching gateway. The shared state is the static selected
 * gateway and position, plus BltcHomeActivity's mGatewayItems list and mGatewayMap map, and
 * changes to them are made under the write half of the static gateway_lock. onCreate builds the
 * handler, dialogs and database helper, onStart installs a fresh connect callback, and onResume
 * registers the network listener and the gateway callback. Subclasses override the hooks, and some
 * base hooks carry default behaviour such as the offline dialog, socket rebinding and database
 * deletion.
 */
package tw.com.ralmefen.bncblegateway;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.P2PConnect.BltcConnectP2P;
import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.UI.BltcDialogConfirm;
import tw.com.ralmefen.bncblegateway.UI.BltcDialogMessage;
import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.OnGatewayCallBack;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Base activity that relays P2P and gateway callbacks to its subclasses.
 * */
public class Bltc_eBEEAppcompatActivity extends AppCompatActivity {

    /**
     * Created in onCreate on the main thread. Every callback posts through it, so hooks run on the
     * main thread and in the order the events were posted.
     */
    private Handler handler = null;
    /**
     * Protected so subclasses can reuse the confirm dialog, which showInPairModeConfig configures
     * before showing it.
     */
    protected BltcDialogConfirm dialogConfirm;
    /**
     * A single message dialog shared by the offline and OTA prompts. Each setup overwrites the
     * title, text and listener left by the previous one. It is dismissed when a port opens or
     * resumes for the selected gateway.
     */
    private BltcDialogMessage dialogMessage;

    /**
     * Used inside lambdas to build Intents, and in p2p_pause to tell whether this activity is the
     * home activity instance.
     */
    protected Activity _activity;
    private EBEEDB eBEEDB = null;
    private DBItem dbItem = null;
    /**
     * Static index of the selected gateway in BltcHomeActivity.mGatewayItems, shared by every
     * subclass. A value below 0 means no selection, so onStart leaves eBEE_gateway alone.
     */
    public static int eBEE_position = -1;
    /**
     * Static gateway that every activity of this base class treats as current. Offline dialogs are
     * shown only for events whose DID matches its mDID.
     */
    public static GatewayItem eBEE_gateway;

    /**
     * Static, and replaced by each onStart, so P2P events reach whichever activity started most
     * recently through that activity's handler and dialogs.
     */
    public static BltcConnectP2P.OnConnectCallBack connectCallBack;
    /**
     * Static so all instances contend on one lock while they change the home activity's shared
     * list and map.
     */
    public static final ReadWriteLock gateway_lock = new ReentrantReadWriteLock();
    private final Lock read_lock = gateway_lock.readLock();
    private final Lock write_lock = gateway_lock.writeLock();

    private void readLock() {
        read_lock.lock();
    }

    private void readUnlock() {
        read_lock.unlock();
    }

    /**
     * Takes the write lock. Because ReentrantReadWriteLock is reentrant, a method already holding
     * it can call a hook that locks again on the same thread, as setGatewayPort does when reached
     * from a locked caller. Every lock() needs a matching unlock(), or threads waiting on
     * gateway_lock stay blocked.
     */
    private void lock() {
        write_lock.lock();
    }

    private void unlock() {
        write_lock.unlock();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShowMessenge.DbgLog(getClass().getSimpleName(), "onCreate activity: " + getClass().getSimpleName());
        _activity = this;
        dialogConfirm = new BltcDialogConfirm(this);
        dialogMessage = new BltcDialogMessage(this);
        // onCreate runs on the main thread, so the Handler binds to the main looper, and posted
        // hooks can touch views directly.
        if (handler == null) {
            handler = new Handler();
        }

        // Database helper used only by ebee_p2p_unreg to delete a gateway's stored row.
        if (eBEEDB == null) {
            eBEEDB = new EBEEDB(this);
        }

        // Reused holder that ebee_p2p_unreg refills from each unregistered gateway before the
        // delete.
        if (dbItem == null) {
            dbItem = new DBItem();
        }

        // eBEE_gateway is static, so only the first activity creates this empty placeholder. Later
        // activities keep the selected gateway, and onResume always has an object to attach the
        // gateway callback to.
        if (eBEE_gateway == null) {
            eBEE_gateway = new GatewayItem();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ShowMessenge.DbgLog(getClass().getSimpleName(), "onStart activity: " + getClass().getSimpleName());
        // When a gateway is selected, eBEE_gateway is refreshed to the object currently stored at
        // that index in the home list. For example, eBEE_position 2 picks the third item. If the
        // list is null or empty, the app goes back to home instead.
        if (eBEE_position >= 0) {
            if (BltcHomeActivity.mGatewayItems != null && BltcHomeActivity.mGatewayItems.size() > 0) {
                eBEE_gateway = BltcHomeActivity.mGatewayItems.get(eBEE_position);
            } else {
                Intent intent = new Intent(this, BltcHomeActivity.class);
                // SINGLE_TOP reuses the home activity if it is already at the top, rather than
                // stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
        // When the application reports it came back from the background with runDisconnect set,
        // the offline dialog is shown. A P2P connection to the current gateway's DID is then
        // requested again.
        if (eBEEApplication.isBackstage) {
            if (eBEEApplication.runDisconnect) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "did: " + eBEE_gateway.mDID);
                if (eBEE_gateway != null && eBEE_gateway.mDID.equals(eBEE_gateway.mDID)) {
                    showDisconnectConfirm();
                }
            }

            if (eBEE_gateway != null) {
                eBEEApplication.connectP2P.set_p2p_connect(eBEE_gateway.mDID);
            }
        }

        // The application-wide P2P connector is created only once. Both branches rebuild
        // connectCallBack so it captures this activity, and clear the old callback with null
        // before installing the new one, so events go to this activity rather than the one that
        // registered before.
        if (eBEEApplication.connectP2P == null) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "connectP2P");
            eBEEApplication.connectP2P = new BltcConnectP2P();
            ShowMessenge.DbgLog(getClass().getSimpleName(), "connectP2p == null connectCallBack");
            setOnConnectCallBack();
            eBEEApplication.connectP2P.setOnConnectCallBack(null);
            eBEEApplication.connectP2P.setOnConnectCallBack(connectCallBack);

        } else {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "connectP2p != null connectCallBack");
            setOnConnectCallBack();
            eBEEApplication.connectP2P.setOnConnectCallBack(null);
            eBEEApplication.connectP2P.setOnConnectCallBack(connectCallBack);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // runDisconnect is read by onStart, which runs before onResume, so clearing it here limits
        // the offline prompt to the first start after the flag was set.
        eBEEApplication.runDisconnect = false;
        // After network access returns, the P2P connection to the current gateway is requested
        // again. A gateway with an empty DID is skipped, and a loss of network is only logged.
        eBEEApplication.setOnNetworkConnectListener(new OnNetworkConnectListener() {
            @Override
            public void isNetworkConnect(boolean status) {
                if (status) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "network connect");
                    if (eBEE_gateway != null &&
                    !eBEE_gateway.mDID.isEmpty()) {
                        eBEEApplication.connectP2P.set_p2p_connect(eBEE_gateway.mDID);
                    }
                } else {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "network disconnect");
                }
            }
        });
        // Attached to the current gateway object only. Each callback forwards to its hook through
        // handler.post, so the hook runs on the main thread whatever thread the gateway reports
        // from.
        eBEE_gateway.setOnGatewayCallBack(new OnGatewayCallBack() {
            @Override
            public void notifyNodeChange(String did, ArrayList node_id) {
                handler.post(() -> ebee_notifyNodeChange(did, node_id));
            }

            @Override
            public void notifyPairNode(String did, ArrayList<NodeItem> nodes) {
                handler.post(() -> ebee_notifyPairNode(did, nodes));
            }
            @Override
            public void notifyGroupChange(String did, ArrayList group_id) {
                handler.post(() -> ebee_notifyGroupChange(did, group_id));
            }

            @Override
            public void notifyGroupListChange(String did, ArrayList group_id) {
                handler.post(() -> ebee_notifyGroupListChange(did, group_id));
            }

            @Override
            public void notifyGroupMemberChange(String did, ArrayList group_id) {
                handler.post(() -> ebee_notifyGroupMemberChange(did, group_id));
            }

            @Override
            public void notifyGroupAdd(String did, int group_id) {
                handler.post(() -> ebee_notifyGroupAdd(did, group_id));
            }

            @Override
            public void notifyGroupDel(String did) {
                handler.post(() -> ebee_notifyGroupDel(did));
            }

            @Override
            public void notifyGroupEdit(String did, ArrayList<GroupItem> gruopValues) {
                handler.post(() -> ebee_notifyGroupEdit(did, gruopValues));
            }

            @Override
            public void notifyChange(String did, int node_id, String attributes) {
                handler.post(() -> ebee_notifyChange(did, node_id, attributes));
            }
            @Override
            public void notifyChange(String did, String type, String values) {
                handler.post(() -> ebee_notifyChange(did, type, values));
            }

            @Override
            public void notifyChange(String did, boolean jobIsFinish) {
                handler.post(() -> ebee_notifyChange(did, jobIsFinish));
            }

            @Override
            public void notifyTriggerListen(String did, int node_id) {
                handler.post(() -> ebee_notifyTriggerListen(did, node_id));
            }

            @Override
            public void notifyChangeName(String did) {
                handler.post(() -> ebee_notifyChangeName(did));
            }

            @Override
            public void disconnect(String did, String reason) {
                handler.post(() -> ebee_disconnect(did, reason));
            }

            @Override
            public void notifyGetSnapshot(String did, Bitmap bitmap) {
                handler.post(() -> ebee_notifyGetSnapshot(did, bitmap));
            }

            @Override
            public void notifyPairMode(String did, boolean isPairMode) {
                handler.post(() -> ebee_notifyPairMode(did, isPairMode));
            }

            @Override
            public void notifyBroadcast(String did, boolean doBroadcast) {
                handler.post(() -> ebee_notifyBroadcast(did, doBroadcast));
            }

            @Override
            public void notifyRemoteKetGroup(String did, Integer[] groupId) {
                handler.post(() -> {
                    // The DID is compared when the runnable runs, not when the event arrives, so
                    // an event is dropped if the selection changed in between. The other callbacks
                    // pass the DID through unfiltered for the subclass to check.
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
            public void notifyOTAList(String did, ArrayList die, ArrayList node) {
                handler.post(() -> {
                    if (did.equals(eBEE_gateway.mDID)) {
                        ebee_notifyOTAList(did, die, node);
                    }
                });
            }

            @Override
            public void notifyOTA(String did, int id, int percentage) {
                handler.post(() -> ebee_notifyOTA(did, id, percentage));
            }

            @Override
            public void notifyOTAMode(String did, boolean OTAMode) {
                handler.post(() -> ebee_notifyOTAMode(did, OTAMode));
            }

            @Override
            public void notifyNodeGetMotion(String did, NodeItem nodeItem) {
                handler.post(() -> ebee_notifyNodeGetMotion(did, nodeItem));
            }

            @Override
            public void notifySocketConnect(String did) {
                // Two posts are queued in order: the first sets the socket flag under the write
                // lock and the second calls the hook. The handler runs them first in, first out,
                // so the hook sees the updated flag.
                ShowMessenge.DbgLog(getClass().getSimpleName(), did + " notifySocketConnect");
                handler.post(() -> {
                    lock();
                    if (BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem item = BltcHomeActivity.mGatewayMap.get(did);
                        if (item != null) {
                            item.mSocket = true;
                            // eBEE_gateway may be a different object from the map entry, for
                            // example the placeholder from onCreate, so its flag is set
                            // separately.
                            if (eBEE_gateway != null && eBEE_gateway.mDID.equals(did)) {
                                eBEE_gateway.mSocket = true;
                            }
                            // The item is written back at its own mPosition and under its DID, so
                            // the list slot and the map key both refer to the same object
                            // afterwards.
                            BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
                            BltcHomeActivity.mGatewayMap.put(item.mDID, item);
                        }
                    }
                    unlock();
                });

                handler.post(() -> ebee_notifySocketConnect(did));
            }
        });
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
     * Builds the P2P callback. Events that change state find the gateway by DID in the home map,
     * set its flags under the write lock, and call the matching hook while the lock is still held.
     * mWifi is set to 0 while connecting, 1 once connected, and 2 after a disconnect, error or
     * full report.
     */
    protected void setOnConnectCallBack() {
        connectCallBack = new BltcConnectP2P.OnConnectCallBack() {
            @Override
            public void p2p_connecting(String did) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_connecting: " + did);
                handler.post(() -> {
                    lock();
                    if (BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem item = BltcHomeActivity.mGatewayMap.get(did);
                        if (item != null) {
                            // A new attempt clears every flag, including mIsFull, which only
                            // p2p_connect_full sets.
                            item.mP2PConnect = false;
                            item.mSocket = false;
                            item.mIsFull = false;
                            item.mWifi = 0;
                            BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
                            BltcHomeActivity.mGatewayMap.put(item.mDID, item);
                            // The second argument the hooks receive is the gateway's list
                            // position, although the hook parameters are named count or status.
                            ebee_p2p_connecting(item.mDID, item.mPosition);
                        }
                    }
                    unlock();
                });
            }

            @Override
            public void p2p_disconnect(String did) {
                handler.post(() -> {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_disconnect: " + did);
                    lock();
                    if (BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem item = BltcHomeActivity.mGatewayMap.get(did);
                        if (item != null) {
                            item.mP2PConnect = false;
                            item.mSocket = false;
                            item.mWifi = 2;
                            BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
                            BltcHomeActivity.mGatewayMap.put(item.mDID, item);
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "gateway: " + item.toString());
                            ebee_p2p_disconnect(item.mDID, item.mPosition);
                        }
                    }
                    unlock();
                });
            }

            @Override
            public void p2p_connect_error(String did) {
                handler.post(() -> {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "disconnect: " + did);
                    lock();
                    if (BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem item = BltcHomeActivity.mGatewayMap.get(did);
                        if (item != null) {
                            item.mP2PConnect = false;
                            item.mSocket = false;
                            item.mWifi = 2;
                            BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
                            BltcHomeActivity.mGatewayMap.put(item.mDID, item);
                            // An error for the selected gateway shows the offline dialog first,
                            // and the subclass hook is then called for any gateway.
                            if (eBEE_gateway != null) {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "did: " + eBEE_gateway.mDID);
                                if (eBEE_gateway.mDID.equals(did)) {
                                    showDisconnectConfirm();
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
                handler.post(() -> {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "disconnect: " + did);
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
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "did: " + eBEE_gateway.mDID);
                                if (eBEE_gateway.mDID.equals(did)) {
                                    // Same handling as p2p_connect_error, but it ends in the
                                    // separate wait hook, so subclasses can react differently.
                                    showDisconnectConfirm();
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
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_connect_full: " + did);
                    lock();
                    if (BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem item = BltcHomeActivity.mGatewayMap.get(did);
                        if (item != null) {
                            item.mP2PConnect = false;
                            item.mSocket = false;
                            // Marks that the gateway refused the connection as full. The flag
                            // stays set until the next p2p_connecting.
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
            public void p2p_open_port(P2P_Port port) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "open port");
                handler.post(() -> {
                    // Closes the offline dialog when the port for the selected gateway opens. This
                    // already runs on the main thread, so runOnUiThread runs the dismissal at
                    // once.
                    if (eBEE_gateway.mDID.equals(port.did)) {
                        runOnUiThread(() -> {
                            dialogMessage.dismiss();
                        });
                    }

                    ebee_p2p_open_port(port);
                });
            }

            @Override
            public void p2p_open_socket(P2P_Port port) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "open socket");
                handler.post(() -> ebee_p2p_open_socket(port));
            }

            @Override
            public void p2p_close_port(P2P_Port port) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "close port");
                // Closing a port is handled by ebee_p2p_clock_port, which may request the socket
                // port again.
                handler.post(() -> ebee_p2p_clock_port(port));
            }

            @Override
            public void p2p_resume(P2P_Port port) {
                handler.post(() -> {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "resume: " + port.did);
                    ebee_p2p_resume(port);
                });
            }

            @Override
            public void p2p_pause(String did) {
                handler.post(() -> {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "pause: " + did);
                    lock();
                    if (BltcHomeActivity.mGatewayMap != null) {
                        GatewayItem item = BltcHomeActivity.mGatewayMap.get(did);
                        if (item != null) {
                            item.mP2PConnect = false;
                            item.mSocket = false;
                            BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
                            BltcHomeActivity.mGatewayMap.put(item.mDID, item);
                            // The offline dialog is not shown when the paused event is handled by
                            // the home activity itself.
                            if (eBEE_gateway != null && _activity != BltcHomeActivity.get_BltcHomeActivityInstance()) {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "did: " + eBEE_gateway.mDID);
                                if (eBEE_gateway.mDID.equals(item.mDID)) {
                                    showDisconnectConfirm();
                                }
                            }

                            ebee_p2p_pause(item.mDID, item.mPosition);
                        }
                    }
                    unlock();
                });
            }

            @Override
            public void p2p_init(boolean status) {
                // Only success is logged, but the hook gets both outcomes.
                if (status) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_init");
                }
                handler.post(() -> ebee_p2p_init(status));
            }

            @Override
            public void p2p_unreg(GatewayItem item) {
                handler.post(() -> {
                    ebee_p2p_unreg(item);
                });
                //從gatewayItem刪除並刪除db資料
            }

            @Override
            public void p2p_pwd_error(String did) {
                handler.post(() -> {
                    ebee_p2p_pwd_error(did);
                });
            }

            @Override
            public void p2p_connect_exist(String did, boolean status) {
                handler.post(() -> ebee_p2p_connect_exist(did, status));
            }

            @Override
            public void p2p_local(String did, boolean status) {
                handler.post(() -> ebee_p2p_local(did, status));
            }
        };
    }

    /**
     * Empty hooks below are extension points. Overriding one that has a body without calling super
     * drops the base behaviour.
     */
    protected void ebee_p2p_init(boolean status) {

    }

    protected void ebee_p2p_connecting(String did, int count) {

    }

    /**
     * By default a disconnect of the selected gateway shows the offline dialog. Other gateways are
     * ignored here.
     */
    protected void ebee_p2p_disconnect(String did, int status) {
        if (eBEE_gateway != null && did.equals(eBEE_gateway.mDID)) {
            showDisconnectConfirm();
        }
    }

    protected void ebee_p2p_connect_error(String did, int count) {

    }

    protected void ebee_p2p_connect_error_wait(String did, int count) {

    }

    protected void ebee_p2p_connect_full(String did, int count) {

    }

    /**
     * Opening a port records all ports on the gateway through setGatewayPort.
     */
    protected void ebee_p2p_open_port(P2P_Port port) {
        setGatewayPort(port);
    }

    /**
     * Stores the new send and listen ports and reconnects the gateway's socket to the local host
     * on them, then writes the item back to the list and map.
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
     * Clears both ports and uses up one socket retry, requesting the socket port again while
     * retries remain. For example, mSocketRetry 2 becomes 1 and reopens, then 1 becomes 0 and
     * stops.
     */
    protected void ebee_p2p_clock_port(P2P_Port port) {
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem item = BltcHomeActivity.mGatewayMap.get(port.did);
            if (item != null) {
                item.mSendPort = 0;
                item.mListenerPort = 0;
                item.mSocketRetry -= 1;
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
     * Resume closes the offline dialog for the selected gateway, then marks the matching item
     * connected, reconnects its socket and records the P2P id carried by the port.
     */
    protected void ebee_p2p_resume(P2P_Port port) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "resume: " + port.did);
        if (eBEE_gateway != null && eBEE_gateway.mDID.equals(port.did)) {
            runOnUiThread(() -> {
                dialogMessage.dismiss();
            });
        }

        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem item = BltcHomeActivity.mGatewayMap.get(port.did);
            if (item != null) {
                item.mP2PConnect = true;
                item.mWifi = 1;
                item.connect_socket();
                item.mP2PID = port.p2pId;
                BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
                BltcHomeActivity.mGatewayMap.put(item.mDID, item);
                ShowMessenge.DbgLog(getClass().getSimpleName(), "Bltc_eBEEAppcompatActivity: " + BltcHomeActivity.mGatewayItems.get(item.mPosition).toString());
            }
        }
        unlock();
    }

    /**
     * Reports whether an existing connection is alive. True marks it connected with mWifi 1, and
     * false clears both connection flags and sets mWifi to 0.
     */
    protected void ebee_p2p_connect_exist(String did, boolean status) {
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem item = BltcHomeActivity.mGatewayMap.get(did);
            if (item != null) {
                if (status) {
                    item.mP2PConnect = true;
                    item.mWifi = 1;
                } else {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_p2p_connect_exist p2p connect false");
                    item.mP2PConnect = false;
                    item.mSocket = false;
                    item.mWifi = 0;
                }
                BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
                BltcHomeActivity.mGatewayMap.put(item.mDID, item);
            }
        }
        unlock();
    }

    /**
     * Same shape as ebee_p2p_connect_exist, except that a false status sets mWifi to 2 instead of
     * 0.
     */
    protected void ebee_p2p_local(String did, boolean status) {
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem item = BltcHomeActivity.mGatewayMap.get(did);
            if (item != null) {
                if (status) {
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

    protected void ebee_p2p_pwd_error(String did) {

    }

    protected void ebee_p2p_pause(String did, int count) {

    }

    /**
     * Unregistering removes the gateway from the pending-delete list and map when any are pending.
     * It then deletes its database row, which is built from the item by putGatewayItemToJSON, and
     * logs the result.
     */
    protected void ebee_p2p_unreg(GatewayItem item) {
        lock();
        if (BltcHomeActivity.mGatewayDeleteItems.size() > 0) {
            BltcHomeActivity.mGatewayDeleteItems.remove(item);
            GatewayItem del = BltcHomeActivity.mGatewayDeleteMap.remove(item.mDID);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "remove: " + (del != null ? del.mMac : null));
        }

        // dbItem is replaced by the return value, which is the object the delete receives.
        dbItem = dbItem.putGatewayItemToJSON(item);
        ShowMessenge.DbgLog(getClass().getSimpleName(), dbItem.toString());
        boolean del = eBEEDB.delete(dbItem);
        ShowMessenge.DbgLog(getClass().getSimpleName(), "delete: " + del);
        unlock();
    }

    /**
     * Reacts only to the selected gateway, and dispatches on the reason text. "Close connect"
     * reconnects the local socket when P2P is still up and otherwise only logs. "Timeout" and
     * "Timeout check" both close the socket port. Any other reason is ignored.
     */
    protected void ebee_disconnect(String did, String reason) {
        if (eBEE_gateway != null && eBEE_gateway.mDID.equals(did)) {
            if (reason.equals("Close connect")) {
                if (eBEE_gateway.mP2PConnect) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), did + " reconnect");
                    // The socket is reconnected on the loopback address with the ports last stored
                    // on the gateway.
                    if (eBEE_gateway.socketConnect != null){
                        eBEE_gateway.socketConnect.reConnect("127.0.0.1", eBEE_gateway.mSendPort, eBEE_gateway.mListenerPort);
                    }
                } else {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), did + " socket connect close");
                }
            } else if (reason.equals("Timeout")) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), did + " close_socket_port");
                eBEEApplication.connectP2P.close_socket_port(did);
            } else if (reason.equals("Timeout check") && eBEE_gateway != null) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), did + " TIMEOUT_CHECK reconnect");
                eBEEApplication.connectP2P.close_socket_port(did);
            }
        }
    }

    protected void ebee_notifyChangeName(String did) {

    }

    protected void ebee_notifyChange(String did, int id, String attribute) {

    }

    protected void ebee_notifyChange(String did, String id, String attributes) {

    }

    protected void ebee_notifyChange(String did, boolean jobIsFinish) {

    }

    protected void ebee_notifyNodeChange(String did, ArrayList node_id) {

    }

    protected void ebee_notifyPairNode(String did, ArrayList<NodeItem> nodes) {

    }

    protected void ebee_notifyGroupChange(String did, ArrayList group_id) {

    }

    protected void ebee_notifyGroupListChange(String did, ArrayList group_id) {

    }

    protected void ebee_notifyGroupMemberChange(String did, ArrayList group_id) {

    }

    protected void ebee_notifyGroupAdd(String did, int group_id) {

    }

    protected void ebee_notifyGroupDel(String did) {

    }

    protected void ebee_notifyGroupEdit(String did, ArrayList<GroupItem> gruopValues) {

    }

    protected void ebee_notifyTriggerListen(String did, int triggerType) {

    }

    protected void ebee_notifyGetSnapshot(String did, Bitmap bitmap) {

    }

    /**
     * Stores the pair-mode flag on the map item, and also on eBEE_gateway when the DIDs match,
     * because the two may be separate objects.
     */
    protected void ebee_notifyPairMode(String did, boolean isPairMode) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyPairMode in pair mode: " + isPairMode);
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem item = BltcHomeActivity.mGatewayMap.get(did);
            if (item != null) {
                item.mIsPairMode = isPairMode;
                if (eBEE_gateway != null && eBEE_gateway.mDID.equals(did)) {
                    eBEE_gateway.mIsPairMode = isPairMode;
                }
                BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
                BltcHomeActivity.mGatewayMap.put(item.mDID, item);
            }
        }
        unlock();
    }

    /**
     * Uses percentage to switch OTA mode: above 100 clears it, and any value up to 100 sets it.
     * For example, 100 sets mIsOTAMode to true and 101 sets it to false. Unlike the other
     * handlers, there is no null test of mGatewayMap here.
     */
    protected void ebee_notifyOTA(String did, int id, int percentage) {
        lock();
        GatewayItem item = BltcHomeActivity.mGatewayMap.get(did);
        if (item != null) {
            if (percentage > 100) {
                item.mIsOTAMode = false;
            } else if (percentage <= 100) {
                item.mIsOTAMode = true;
            }
            BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
            BltcHomeActivity.mGatewayMap.put(item.mDID, item);
        }
        unlock();
    }

    protected void ebee_notifyOTAList(String did, ArrayList die, ArrayList node) {

    }

    /**
     * Same pattern as ebee_notifyPairMode, applied to the OTA-mode flag.
     */
    protected void ebee_notifyOTAMode(String did, boolean isOTAMode) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyOTAMode in ota mode: " + isOTAMode);
        lock();
        if (BltcHomeActivity.mGatewayMap != null) {
            GatewayItem item = BltcHomeActivity.mGatewayMap.get(did);
            if (item != null) {
                item.mIsOTAMode = isOTAMode;
                if (eBEE_gateway != null && eBEE_gateway.mDID.equals(did)) {
                    eBEE_gateway.mIsOTAMode = isOTAMode;
                }
                BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
                BltcHomeActivity.mGatewayMap.put(item.mDID, item);
            }
        }
        unlock();
    }

    protected void ebee_notifyBroadcast(String did, boolean doBroadcast) {

    }

    protected void ebee_notifyRemoteKetGroup(String did, Integer[] groupId) {

    }

    protected void ebee_notifyError(String did) {

    }

    protected void ebee_notifyNodeGetMotion(String did, NodeItem nodeItem) {

    }

    protected void ebee_notifySocketConnect(String did) {

    }

    protected void ebee_notifyMicReady(String did) {

    }

    /**
     * p2p返回
    * */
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
                // Posting delays the socket connect until the current message finishes. When
                // reached from p2p_open_port, that is after the lock is released and the list and
                // map are updated, while connect_webapi runs at once.
                handler.post(() -> item.connect_socket());
                item.connect_webapi();
                BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
                BltcHomeActivity.mGatewayMap.put(item.mDID, item);

                ShowMessenge.DbgLog(getClass().getSimpleName(), "eBEE_position: " + eBEE_position);
                // Called while the write lock is held, so overrides run under it too.
                ebee_open_port(port);
            }
        }
        unlock();
    }

    /**
     * When the opened port belongs to the selected gateway, eBEE_gateway is pointed at the map's
     * object, so later flag updates on the map entry are seen through it.
     */
    protected void ebee_open_port(P2P_Port port) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_open_port port: " + port.did);
        if (BltcHomeActivity.mGatewayMap.get(port.did) != null && eBEE_gateway != null) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "eBEE_gateway: " + eBEE_gateway.mDID);
            if (eBEE_gateway.mDID.equals(port.did)) {
                eBEE_gateway = BltcHomeActivity.mGatewayMap.get(port.did);
            }
        }
    }

    /**
     * Positive button asks the selected gateway's socket to leave pair mode, and both buttons
     * close the dialog.
     */
    protected void showInPairModeConfig(String message) {
        dialogConfirm.setTitle(getResources().getString(R.string.ebee_warning_title));
        dialogConfirm.setButtonName(getResources().getString(R.string.ebee_alert_pair_mode_confirm)
                , getResources().getString(R.string.button_cancel));
        dialogConfirm.setMessage(message);
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
                    eBEE_gateway.socketConnect.exitPairMode();
                }
                runOnUiThread(() -> dialogConfirm.dismiss());
            }

            @Override
            public void onNegativeButtonClick(View v) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        // Skips showing a dialog from an activity that is finishing, where a window can no longer
        // be attached.
        if (!isFinishing()) {
            runOnUiThread(() -> {
                dialogConfirm.show();
            });
        }
    }

    /**
     * Both the button and cancelling return to the home activity. CLEAR_TOP removes activities
     * above it and SINGLE_TOP reuses its running instance. The gateway's name is formatted into
     * the message.
     */
    protected void showDisconnectConfirm() {
        if (eBEE_gateway != null) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "activity: " + this.getClass().getSimpleName());
            dialogMessage.setTitle(getString(R.string.ebee_alert_target_offline_title));
            dialogMessage.setMessage(String.format(getString(R.string.ebee_alert_disconnect), eBEE_gateway.mName));
            dialogMessage.setButtonName(getResources().getString(R.string.button_home));
            dialogMessage.setOnButtonClickListener(v -> {
                runOnUiThread(() -> {
                    Intent intent = new Intent(_activity, BltcHomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    dialogMessage.dismiss();
                });
            });
            dialogMessage.setOnCancelListener(v -> {
                Intent intent = new Intent(_activity, BltcHomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                dialogMessage.dismiss();
            });
            if (!isFinishing()) {
                runOnUiThread(() -> dialogMessage.show());
            }
        }
    }

    /**
     * Information-only dialog whose single button just dismisses it, using the shared
     * dialogMessage instance.
     */
    private void showOTAMode(String message) {
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(message);
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(v -> {
            runOnUiThread(() -> dialogMessage.dismiss());
        });
        if (!isFinishing()) {
            runOnUiThread(() -> dialogMessage.show());
        }
    }
}
