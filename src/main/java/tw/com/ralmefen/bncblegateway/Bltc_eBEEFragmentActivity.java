/*
 * Base activity for screens that work with one selected gateway. It keeps the shared gateway list
 * and map in step with events from the P2P connection layer and from the gateway, and offers
 * ebee_* hooks, empty or with default logic, for subclasses to override. onStart picks the current
 * gateway from the shared list by the static eBEE_position, then rebuilds the connection callback
 * and registers it with the application's shared BltcConnectP2P; onResume registers a network
 * listener and a gateway callback. Except p2p_init, which only logs, each callback posts its work
 * to a Handler made in onCreate on the main thread, so state changes and hooks run there in
 * arrival order. Writers take the write side of a process-wide lock, change the item found by DID
 * and store it back in both the list and the map. When the current gateway drops, a message dialog
 * leads back to the home screen.
 */
package tw.com.ralmefen.bncblegateway;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.zenribex.sdk.FisheyeSDK;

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
import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.OnGatewayCallBack;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

import static tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity.get_BltcHomeActivityInstance;
import static tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity.mGatewayDeleteItems;
import static tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity.mGatewayDeleteMap;
import static tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity.mGatewayItems;
import static tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity.mGatewayMap;
import static tw.com.ralmefen.bncblegateway.eBEEApplication.isBackstage;
import static tw.com.ralmefen.bncblegateway.eBEEApplication.runDisconnect;

public class Bltc_eBEEFragmentActivity extends FragmentActivity {
    /**
     * Index into mGatewayItems of the gateway this screen works on, shared by every activity of
     * this type; -1 means none is chosen, and onStart only loads a gateway when it is 0 or more.
     */
    public static int eBEE_position = -1;
    /**
     * Gateway shared by all subclasses as the current one; DID comparisons against it decide which
     * events show dialogs or reach the DID-filtered hooks.
     */
    public static GatewayItem eBEE_gateway;
    /**
     * Shared callback slot; each call to setOnConnectCallBack overwrites it with a callback bound
     * to the calling activity's handler and dialog.
     */
    public static BltcConnectP2P.OnConnectCallBack connectCallBack;

    /**
     * Static, so one lock covers every instance; the write side guards changes to the shared
     * gateway list and map made by the handlers below.
     */
    public static final ReadWriteLock gateway_lock = new ReentrantReadWriteLock();

    // ui
    protected Activity _activity;
    protected BltcDialogConfirm dialogConfirm;
    private BltcDialogMessage dialogMessage;

    private Handler handler = null;
    private EBEEDB eBEEDB = null;
    private DBItem dbItem = null;

    /**
     * Read and write views of the shared lock; the write lock is reentrant, which lets
     * setGatewayPort call ebee_open_port while already holding it.
     */
    private final Lock read_lock = gateway_lock.readLock();
    private final Lock write_lock = gateway_lock.writeLock();

    /**
     * Takes the shared read lock; each call must be matched by readUnlock on the same thread.
     */
    private void readLock() { read_lock.lock(); }

    private void readUnlock() { read_lock.unlock(); }

    /**
     * Takes the shared write lock; every method below that changes gateway entries calls this
     * first and unlock at the end.
     */
    private void lock() { write_lock.lock(); }

    private void unlock() { write_lock.unlock(); }



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the SDK reports it is not initialized, the home screen is started; onCreate still
        // runs to the end, so the fields below are set up either way.
        if(!FisheyeSDK.isInitialize())
            goActivity(BltcHomeActivity.class);

        ShowMessenge.DbgLog(getClass().getSimpleName(), "onCreate activity: " + getClass().getSimpleName());

        // Kept so dialogs and lambdas can refer to the activity, and so p2p_pause can compare this
        // instance with the home activity.
        _activity = this;
        dialogConfirm = new BltcDialogConfirm(this);
        dialogMessage = new BltcDialogMessage(_activity);

        // Handler() binds to the looper of the creating thread, here the main thread, so every
        // runnable posted to it runs on the UI thread.
        if(handler == null)
            handler = new Handler();

        if(eBEEDB == null)
            eBEEDB = new EBEEDB(this);

        if(dbItem == null)
            dbItem = new DBItem();

        // Static and created only when missing, so a gateway chosen by an earlier screen survives;
        // otherwise an empty item stands in so that onResume's unchecked setOnGatewayCallBack has
        // an object.
        if(eBEE_gateway == null)
            eBEE_gateway = new GatewayItem();
    }

    /**
     * Hook run by the network listener registered in onResume when the network reports
     * disconnected; empty by default.
     */
    protected void ebee_network_disconnect() {  }

    @Override
    protected void onStart() {
        super.onStart();

        ShowMessenge.DbgLog(getClass().getSimpleName(), "onStart activity: " + getClass().getSimpleName());

        // With a valid position the current gateway is reloaded from the shared list. With a
        // position but an empty or null list, the home screen is brought up instead and
        // eBEE_gateway keeps its earlier value.
        if(eBEE_position >= 0) {
            if(mGatewayItems != null && mGatewayItems.size() > 0)
                eBEE_gateway = mGatewayItems.get(eBEE_position);
            else {
                Intent intent = new Intent(this, BltcHomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }

        // When the app returns from the background and runDisconnect is set, the disconnect dialog
        // is shown for the current gateway; a P2P connect for its DID is then requested in both
        // cases.
        if(isBackstage)
        {
            if(runDisconnect)
            {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "did: " + eBEE_gateway.mDID);
                if(eBEE_gateway != null && eBEE_gateway.mDID.equals(eBEE_gateway.mDID))
                    showDisconnectConfirm();
            }

            eBEEApplication.connectP2P.set_p2p_connect(eBEE_gateway.mDID);
        }//end if(isBackstage)

        // Both branches end the same way: a new callback bound to this activity is built, the old
        // one is cleared and the new one is set, so the most recently started screen receives P2P
        // events.
        if(eBEEApplication.connectP2P == null)
        {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "connectP2P");
            eBEEApplication.connectP2P = new BltcConnectP2P();
            ShowMessenge.DbgLog(getClass().getSimpleName(), "connectP2p == null connectCallBack");
            setOnConnectCallBack();
            eBEEApplication.connectP2P.setOnConnectCallBack(null);
            eBEEApplication.connectP2P.setOnConnectCallBack(connectCallBack);
        }
        else
        {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "connectP2p != null connectCallBack");
            setOnConnectCallBack();
            eBEEApplication.connectP2P.setOnConnectCallBack(null);
            eBEEApplication.connectP2P.setOnConnectCallBack(connectCallBack);
        }//end else
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every resume, so the background check in onStart only acts on a flag set
        // after this point.
        runDisconnect = false;
        eBEEApplication.setOnNetworkConnectListener(new OnNetworkConnectListener() {
            @Override
            public void isNetworkConnect(boolean isConnect) {
                // A restored network triggers a new P2P connect for the current gateway; a lost
                // one is passed to the ebee_network_disconnect hook.
                if(isConnect) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "Bltc_eBEEFragmentActivity network connect");
                    if(eBEE_gateway != null)
                        eBEEApplication.connectP2P.set_p2p_connect(eBEE_gateway.mDID);
                }
                else
                {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "Bltc_eBEEFragmentActivity network disconnect");
                    ebee_network_disconnect();
                }//end else
            }
        });

        // gateway events are forwarded to the handler thread
        eBEE_gateway.setOnGatewayCallBack(new OnGatewayCallBack() {
            @Override
            public void notifyNodeChange(String did, ArrayList nodeAction) {
                // Payloads are captured by the lambda and the hook runs later on the handler's
                // thread, never inside the caller's call stack.
                handler.post(() -> ebee_notifyNodeChange( did, nodeAction));
            }

            @Override
            public void notifyPairNode(String did, ArrayList<NodeItem> nodeItem) {
                handler.post(() -> ebee_notifyPairNode( did, nodeItem));
            }

            @Override
            public void notifyGroupChange(String did, ArrayList groupAction) {
                handler.post(() -> ebee_notifyGroupChange( did, groupAction));
            }

            @Override
            public void notifyGroupListChange(String did, ArrayList groupItems) {
                handler.post(() -> ebee_notifyGroupListChange( did, groupItems));
            }

            @Override
            public void notifyGroupMemberChange(String did, ArrayList memberItems) {
                handler.post(() -> ebee_notifyGroupMemberChange( did, memberItems));
            }

            @Override
            public void notifyGroupAdd(String did, int fisheye_id) {
                handler.post(() -> ebee_notifyGroupAdd( did, fisheye_id));
            }

            @Override
            public void notifyGroupDel(String did) {
                handler.post(() -> ebee_notifyGroupDel( did));
            }

            @Override
            public void notifyGroupEdit(String did, ArrayList<GroupItem> groupItems) {
                handler.post(() -> ebee_notifyGroupEdit( did, groupItems));
            }

            @Override
            public void notifyChange(String did, int type, String data) {
                handler.post(() -> ebee_notifyChange(did, type, data));
            }

            @Override
            public void notifyChange(String did, String command, String data) {
                handler.post(() -> ebee_notifyChange(did, command, data));
            }

            @Override
            public void notifyChange(String did, boolean action) {
                handler.post(() -> ebee_notifyChange(did, action));
            }

            @Override
            public void notifyTriggerListen(String action, int fisheye_id) {
                handler.post(() -> ebee_notifyTriggerListen(action, fisheye_id));
            }

            @Override
            public void notifyChangeName(String did) {
                handler.post(() -> ebee_notifyChangeName(did));
            }

            @Override
            public void disconnect(String did, String msg) {
                handler.post(() -> ebee_disconnect(did, msg));
            }

            @Override
            public void notifyGetSnapshot(String did, Bitmap bitmap) {
                handler.post(() -> ebee_notifyGetSnapshot(did, bitmap));
            }

            @Override
            public void notifyPairMode(String did, boolean inPairMode) {
                handler.post(() -> ebee_notifyPairMode(did, inPairMode));
            }

            @Override
            public void notifyBroadcast(String did, boolean action ) {
                handler.post(() -> ebee_notifyBroadcast(did, action));
            }

            @Override
            public void notifyRemoteKetGroup(String did, Integer[] settings) {
                handler.post(() -> {
                    // The DID check runs inside the posted runnable, so it is made against
                    // eBEE_gateway as it is when the runnable executes. Only this callback and the
                    // three after it filter this way; the other hooks get events for any DID.
                    if(did.equals(eBEE_gateway.mDID))
                        ebee_notifyRemoteKetGroup(did, settings);
                 });
            }

            @Override
            public void notifyError(String did) {
                handler.post(() -> {
                    if(did.equals(eBEE_gateway.mDID))
                        ebee_notifyError(did);
                });
            }

            @Override
            public void notifyMicReady(String did) {
                handler.post(() -> {
                    if(did.equals(eBEE_gateway.mDID))
                        ebee_notifyMicReady(did);
                });
            }

            @Override
            public void notifyOTAList(String did, ArrayList otaList, ArrayList ota_project_version) {
                handler.post(() -> {
                    if(did.equals(eBEE_gateway.mDID))
                        ebee_notifyOTAList(did, otaList, ota_project_version);
                });
            }

            @Override
            public void notifyOTA(String did, int total, int state) {
                handler.post(() -> ebee_notifyOTA(did, total, state));
            }

            @Override
            public void notifyOTAMode(String did, boolean in_ota_mode) {
                handler.post(() -> ebee_notifyOTAMode(did, in_ota_mode));
            }

            @Override
            public void notifyNodeGetMotion(String did, NodeItem node) {
                handler.post(() -> ebee_notifyNodeGetMotion(did, node));
            }

            @Override
            public void notifySocketConnect(String did) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), did + " notifySocketConnect");

                // Two runnables are posted in order; the handler runs them first in, first out, so
                // the map update below is done before ebee_notifySocketConnect sees the entry.
                handler.post(() ->  {
                    lock();
                    if (mGatewayMap != null) {
                        GatewayItem gatewayItem = mGatewayMap.get(did);
                        if (gatewayItem != null) {
                            gatewayItem.mSocket = true;

                            // eBEE_gateway is set separately because it need not be the same
                            // object as the map entry, for example the empty item made in
                            // onCreate.
                            if (eBEE_gateway != null && eBEE_gateway.mDID.equals(did))
                                eBEE_gateway.mSocket = true;

                            // Storing the item back at its mPosition in the list and under its DID
                            // in the map keeps both views pointing at this object; the same
                            // write-back follows every change below.
                            mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                            mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                        }//end if(gatewayItem != null)
                    }//end if(mGatewayMap != null)
                    unlock();
                });

                handler.post(() -> ebee_notifySocketConnect(did) );
            }
        });

    }

    /**
     * Default hooks for gateway events; each is called on the handler's thread and does nothing
     * unless a subclass overrides it.
     */
    protected void ebee_notifySocketConnect(String did) {  }

    protected void ebee_notifyNodeChange(String did, ArrayList nodeItems) {  }

    protected void ebee_notifyPairNode(String did, ArrayList<NodeItem> nodeItem) {  }

    protected void ebee_notifyGroupChange(String did, ArrayList groupItems) {  }

    protected void ebee_notifyGroupListChange(String did, ArrayList groupItems) {
    }
    protected void ebee_notifyGroupMemberChange(String did, ArrayList memberItems) {
    }
    protected void ebee_notifyGroupAdd(String did, int fisheye_id) {  }

    protected void ebee_notifyGroupDel(String did) {  }

    protected void ebee_notifyGroupEdit(String did, ArrayList<GroupItem> groupItems) {  }

    /**
     * Two overloads share this name; one carries an int type, the other a key and a value string.
     */
    protected void ebee_notifyChange(String did, int type, String data) {  }

    protected void ebee_notifyChange(String did, String key, String value) {  }

    protected void ebee_notifyChange(String did, boolean isOnline) {
    }

    /**
     * The callback that calls this passes its action string as the first argument.
     */
    protected void ebee_notifyTriggerListen(String did, int fisheye_id) {
    }

    protected void ebee_notifyChangeName(String did) {
    }

    /**
     * Only acts for the current gateway and picks a step by the message text. "Close connect"
     * reconnects the socket over loopback with the stored send and listen ports when P2P is still
     * up; "Timeout" and "Timeout check" both ask the P2P layer to close the socket port.
     */
    protected void ebee_disconnect(String did, String msg) {
        if(eBEE_gateway != null && eBEE_gateway.mDID.equals(did)) {
            // Any other message, or a DID other than the current gateway's, is ignored.
            if(msg.equals("Close connect")) {
                if(eBEE_gateway.mP2PConnect) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), did + " reconnect");
                    if(eBEE_gateway.socketConnect != null)
                        eBEE_gateway.socketConnect.reConnect("127.0.0.1", eBEE_gateway.mSendPort, eBEE_gateway.mListenerPort);
                }
                else {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), did + " socket connect close");
                }//end else
            }
            else if(msg.equals("Timeout")) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), did + " close_socket_port");
                eBEEApplication.connectP2P.close_socket_port(did);
            }
            else if(msg.equals("Timeout check") && eBEE_gateway != null) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), did + " TIMEOUT_CHECK reconnect");
                eBEEApplication.connectP2P.close_socket_port(did);
            }
        }//end if(eBEE_gateway != null)
    }

    /**
     * Sets the pair-mode flag on the map entry and, when it is the current gateway, on
     * eBEE_gateway too; unknown DIDs or a null map leave everything as it was.
     */
    protected void ebee_notifyPairMode(String did, boolean inPairMode) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyPairMode in pair mode: " + inPairMode);
        lock();
        if(mGatewayMap != null)
        {
            GatewayItem gatewayItem = mGatewayMap.get(did);
            if(gatewayItem != null)
            {
                gatewayItem.mIsPairMode = inPairMode;
                if(eBEE_gateway != null && eBEE_gateway.mDID.equals(did))
                    eBEE_gateway.mIsPairMode = inPairMode;

                mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                mGatewayMap.put(gatewayItem.mDID, gatewayItem);
            }//end if(gatewayItem != null)
        }//end if(mGatewayMap != null)
        unlock();
    }

    /**
     * Derives the OTA flag from the progress state: a state of 100 keeps OTA mode on, 101 turns it
     * off. Only the map and list entry change here; eBEE_gateway is not touched.
     */
    protected void ebee_notifyOTA(String did, int total, int state) {
        lock();
        GatewayItem gatewayItem = mGatewayMap.get(did);
        if(gatewayItem != null)
        {
            // a state above 100 means the update has finished
            if(state > 100)
                gatewayItem.mIsOTAMode = false;
            else
                gatewayItem.mIsOTAMode = true;

            mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
            mGatewayMap.put(gatewayItem.mDID, gatewayItem);
        }//end if(gatewayItem != null)
        unlock();
    }

    /**
     * Same pattern as ebee_notifyPairMode, for the OTA-mode flag.
     */
    protected void ebee_notifyOTAMode(String did, boolean in_ota_mode) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyOTAMode in ota mode: " + in_ota_mode);
        lock();
        if(mGatewayMap != null)
        {
            GatewayItem gatewayItem = mGatewayMap.get(did);
            if(gatewayItem != null)
            {
                gatewayItem.mIsOTAMode = in_ota_mode;
                if(eBEE_gateway != null && eBEE_gateway.mDID.equals(did))
                    eBEE_gateway.mIsOTAMode = in_ota_mode;

                mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                mGatewayMap.put(gatewayItem.mDID, gatewayItem);
            }//end if(gatewayItem != null)
        }//end if(mGatewayMap != null)
        unlock();
    }

    protected void ebee_notifyBroadcast(String did, boolean action) {  }

    /**
     * Reached only for the current gateway's DID because of the check in the gateway callback.
     */
    protected void ebee_notifyRemoteKetGroup(String did, Integer[] keys) {  }

    protected void ebee_notifyError(String did) {  }

    protected void ebee_notifyOTAList(String did, ArrayList otaList, ArrayList ota_project_version) {  }

    protected void ebee_notifyMicReady(String did) {  }

    protected void ebee_notifyNodeGetMotion(String did, NodeItem node) {  }

    protected void ebee_notifyGetSnapshot(String did, Bitmap bitmap) {  }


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
     * Builds a new callback that closes over this activity's handler, dialog and hooks and stores
     * it in the static connectCallBack; onStart then hands it to the shared BltcConnectP2P.
     */
    protected void setOnConnectCallBack() {
        connectCallBack = new BltcConnectP2P.OnConnectCallBack() {
            @Override
            public void p2p_open_port(P2P_Port port) {
                handler.post(() -> {
                    // A port opened for the current gateway dismisses any message dialog, such as
                    // the disconnect notice, before the port data is stored.
                    if(eBEE_gateway.mDID.equals(port.did))
                        runOnUiThread(() -> dialogMessage.dismiss());

                    ebee_p2p_open_port(port);
                });
            }

            @Override
            public void p2p_open_socket(P2P_Port port) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "open socket");
                handler.post(() ->  ebee_p2p_open_socket(port));
            }

            @Override
            public void p2p_close_port(P2P_Port port) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "close port");
                // Port closure goes to ebee_p2p_clock_port, which runs the socket-port retry
                // logic.
                handler.post(() ->  ebee_p2p_clock_port(port));
            }

            @Override
            public void p2p_resume(P2P_Port port) {
                handler.post(() -> {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "resume: " + port.did);
                    ebee_p2p_resume(port);
                });
            }

            @Override
            public void p2p_connect_error(String did) {
                // The whole update, the dialog and the subclass hook run under the write lock, so
                // an override of ebee_p2p_connect_error runs with the lock held.
                handler.post(() -> {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "disconnect: " + did);

                    lock();
                    if(mGatewayMap != null)
                    {
                        GatewayItem gatewayItem = mGatewayMap.get(did);
                        if(gatewayItem != null)
                        {
                            gatewayItem.mP2PConnect = false;
                            gatewayItem.mSocket = false;
                            // Failure paths here set mWifi to 2, successful ones set it to 1 and
                            // p2p_connecting sets it to 0.
                            gatewayItem.mWifi = 2;
                            mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                            mGatewayMap.put(gatewayItem.mDID, gatewayItem);

                            if(eBEE_gateway != null)
                            {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "did: " + eBEE_gateway.mDID);
                                if(eBEE_gateway.mDID.equals(did))
                                    showDisconnectConfirm();
                            }//end if(eBEE_gateway != null)

                            ebee_p2p_connect_error(gatewayItem.mDID, gatewayItem.mPosition);
                        }//end if(gatewayItem != null)
                    }//end if(mGatewayMap != null)
                    unlock();
                });
            }

            @Override
            public void p2p_connect_error_wait(String did) {
                // Same handling as p2p_connect_error; only the hook called at the end differs.
                handler.post(() -> {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "disconnect: " + did);

                    lock();
                    if(mGatewayMap != null)
                    {
                        GatewayItem gatewayItem = mGatewayMap.get(did);
                        if(gatewayItem != null)
                        {
                            gatewayItem.mP2PConnect = false;
                            gatewayItem.mSocket = false;
                            gatewayItem.mWifi = 2;
                            mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                            mGatewayMap.put(gatewayItem.mDID, gatewayItem);

                            if(eBEE_gateway != null)
                            {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "did: " + eBEE_gateway.mDID);
                                if(eBEE_gateway.mDID.equals(did))
                                    showDisconnectConfirm();
                            }//end if(eBEE_gateway != null)

                            ebee_p2p_connect_error_wait(gatewayItem.mDID, gatewayItem.mPosition);
                        }//end if(gatewayItem != null)
                    }//end if(mGatewayMap != null)
                    unlock();
                });
            }

            @Override
            public void p2p_connect_exist(String did, boolean WifiOnline) {
                handler.post(() -> ebee_p2p_connect_exist( did, WifiOnline));
            }

            @Override
            public void p2p_pause(String did) {
                handler.post(() -> {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "pause: " + did);
                    // Unlike the error handlers, pause leaves mWifi unchanged.
                    lock();
                    if(mGatewayMap != null)
                    {
                        GatewayItem gatewayItem = mGatewayMap.get(did);
                        if(gatewayItem != null)
                        {
                            gatewayItem.mP2PConnect = false;
                            gatewayItem.mSocket = false;
                            mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                            mGatewayMap.put(gatewayItem.mDID, gatewayItem);

                            // The dialog is skipped when this instance is the home activity, so
                            // pausing a gateway while on the home screen does not open the
                            // disconnect notice.
                            if (eBEE_gateway != null && _activity != get_BltcHomeActivityInstance()) {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "did: " + eBEE_gateway.mDID);
                                if(eBEE_gateway.mDID.equals(gatewayItem.mDID))
                                    showDisconnectConfirm();
                            }//end if(eBEE_gateway != null)

                            ebee_p2p_pause(gatewayItem.mDID, gatewayItem.mPosition);
                        }//end if(gatewayItem != null)
                    }//end if(mGatewayMap != null)
                    unlock();

                });

            }//end p2p_pause(String did)

            @Override
            public void p2p_unreg(GatewayItem gatewayItem) {
                handler.post(() -> ebee_p2p_unreg(gatewayItem));
            }

            @Override
            public void p2p_init(boolean status) {
                // Only logs on success; nothing is posted to the handler.
                if(status)
                {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_init");
                }
            }

            @Override
            public void p2p_disconnect(String did) {
                // No dialog is shown here directly; the default ebee_p2p_disconnect shows it, so
                // an override that does not call super removes that dialog.
                handler.post(() -> {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_disconnect: " + did);
                    lock();
                    if(mGatewayMap != null)
                    {
                        GatewayItem gatewayItem = mGatewayMap.get(did);
                        if(gatewayItem != null)
                        {
                            gatewayItem.mP2PConnect = false;
                            gatewayItem.mSocket = false;
                            gatewayItem.mWifi = 2;
                            mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                            mGatewayMap.put(gatewayItem.mDID, gatewayItem);

                            ShowMessenge.DbgLog(getClass().getSimpleName(), "gateway: " + gatewayItem.toString());
                            ebee_p2p_disconnect(gatewayItem.mDID, gatewayItem.mPosition);
                        }//end if(gatewayItem != null)
                    }//end if(mGatewayMap != null)
                    unlock();
                });
            }

            @Override
            public void p2p_connecting(String did) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_connecting: " + did);
                handler.post(() -> {
                    lock();
                    if (mGatewayMap != null) {
                        GatewayItem gatewayItem = mGatewayMap.get(did);
                        if (gatewayItem != null) {
                            // A new connection attempt clears the connected, socket and full flags
                            // and sets mWifi to 0 before the hook runs.
                            gatewayItem.mP2PConnect = false;
                            gatewayItem.mSocket = false;
                            gatewayItem.mIsFull = false;
                            gatewayItem.mWifi = 0;
                            mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                            mGatewayMap.put(gatewayItem.mDID, gatewayItem);

                            ebee_p2p_connecting(gatewayItem.mDID, gatewayItem.mPosition);
                        }//end if(gatewayItem != null)
                    }//end if(mGatewayMap != null)
                    unlock();
                });
            }

            @Override
            public void p2p_pwd_error(String did) {
                handler.post(() -> ebee_p2p_pwd_error(did));
            }

            @Override
            public void p2p_connect_full(String did) {
                handler.post(() -> {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p_connect_full: " + did);
                    lock();
                    if(mGatewayMap != null)
                    {
                        GatewayItem gatewayItem = mGatewayMap.get(did);
                        if(gatewayItem != null)
                        {
                            gatewayItem.mP2PConnect = false;
                            gatewayItem.mSocket = false;
                            gatewayItem.mWifi = 2;
                            // mIsFull is set only here and cleared only in p2p_connecting.
                            gatewayItem.mIsFull = true;
                            mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                            mGatewayMap.put(gatewayItem.mDID, gatewayItem);

                            ebee_p2p_connect_full(gatewayItem.mDID, gatewayItem.mPosition);
                        }//end if(gatewayItem != null)
                    }//end if(mGatewayMap != null)
                    unlock();
                });
            }

            @Override
            public void p2p_local(String did, boolean status) {
                handler.post(() -> ebee_p2p_local(did, status));
            }
        };

    }

    /**
     * A true status marks the gateway connected with mWifi 1 and leaves mSocket as it was; false
     * clears both connection flags and sets mWifi 2.
     */
    protected void ebee_p2p_local(String did, boolean status) {
        lock();
        if (mGatewayMap != null) {
            GatewayItem gatewayItem = mGatewayMap.get(did);
            if (gatewayItem != null) {
                if (status) {
                    gatewayItem.mP2PConnect = true;
                    gatewayItem.mWifi = 1;
                }//end if(status)
                else {
                    gatewayItem.mP2PConnect = false;
                    gatewayItem.mSocket = false;
                    gatewayItem.mWifi = 2;
                }//end else

                mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                mGatewayMap.put(gatewayItem.mDID, gatewayItem);
            }//end if(gatewayItem != null)
        }//end if(mGatewayMap != null)
        unlock();
    }

    protected void ebee_p2p_connect_full(String did, int position) {
    }

    protected void ebee_p2p_init(boolean status) {
    }

    protected void ebee_p2p_pwd_error(String did) {
    }

    /**
     * Drops the gateway from the pending-delete list and map only when the list is not empty, then
     * deletes its database record under the write lock.
     */
    protected void ebee_p2p_unreg(GatewayItem gatewayItem) {
        lock();
        if(mGatewayDeleteItems.size() > 0) {
            mGatewayDeleteItems.remove(gatewayItem);

            GatewayItem deleteItem = mGatewayDeleteMap.remove(gatewayItem.mDID);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "remove: " + (deleteItem != null ? deleteItem.mMac : null));
        }//end if(mGatewayDeleteItems.size() > 0)

        // The returned DBItem replaces the field, so the next delete starts from this object
        // rather than the one made in onCreate.
        dbItem = dbItem.putGatewayItemToJSON(gatewayItem);
        ShowMessenge.DbgLog(getClass().getSimpleName(), dbItem.toString());
        boolean status = eBEEDB.delete(dbItem);
        ShowMessenge.DbgLog(getClass().getSimpleName(), "delete: " + status);
        unlock();
    }

    protected void ebee_p2p_pause(String did, int position) {
    }

    protected void ebee_p2p_connect_error_wait(String did, int position) {
    }

    protected void ebee_p2p_connect_error(String did, int position) {
    }

    /**
     * Same shape as ebee_p2p_local, but an offline result sets mWifi to 0 instead of 2.
     */
    protected void ebee_p2p_connect_exist(String did, boolean IsOnline) {
        lock();
        if (mGatewayMap != null) {
            GatewayItem gatewayItem = mGatewayMap.get(did);
            if (gatewayItem != null) {
                if (IsOnline) {
                    gatewayItem.mP2PConnect = true;
                    gatewayItem.mWifi = 1;
                }//end if(IsOnline)
                else {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_p2p_connect_exist p2p connect false");
                    gatewayItem.mP2PConnect = false;
                    gatewayItem.mSocket = false;
                    gatewayItem.mWifi = 0;
                }//end else

                mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                mGatewayMap.put(gatewayItem.mDID, gatewayItem);
            }//end if(gatewayItem != null)
        }//end if(mGatewayMap != null)
        unlock();
    }

    /**
     * Default reaction to a P2P disconnect: the offline dialog appears only when the DID is the
     * current gateway's.
     */
    protected void ebee_p2p_disconnect(String did, int position) {
        if(eBEE_gateway != null && did.equals(eBEE_gateway.mDID)) {
            showDisconnectConfirm();
        }//end if(eBEE_gateway != null)
    }

    protected void ebee_p2p_connecting(String did, int position) {
    }

    /**
     * Copies every port from the P2P result into the entry, marks it connected, starts the socket
     * and web API, stores it back and lets ebee_open_port refresh the current gateway.
     */
    protected void setGatewayPort(P2P_Port port) {
        lock();
        if(mGatewayMap != null)
        {
            GatewayItem gatewayItem = mGatewayMap.get(port.did);
            if(gatewayItem != null)
            {
                gatewayItem.mP2PID = port.p2pId;
                gatewayItem.mLocalPort = port.local;
                gatewayItem.mDownloadPort = port.download;
                gatewayItem.mSendPort = port.send;
                gatewayItem.mListenerPort = port.listen;
                gatewayItem.mRTSPPort = port.rtsp;
                gatewayItem.mMicPort = port.mic;
                gatewayItem.mP2PConnect = true;
                gatewayItem.mWifi = 1;
                // connect_socket is posted, so it runs after this method returns and the write
                // lock is released; connect_webapi runs at once, still under the lock.
                handler.post(gatewayItem::connect_socket);
                gatewayItem.connect_webapi();
                mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                mGatewayMap.put(gatewayItem.mDID, gatewayItem);

                ShowMessenge.DbgLog(getClass().getSimpleName(), "eBEE_position: " + eBEE_position);
                // ebee_open_port takes the write lock again; this works only because the lock is
                // reentrant on this thread.
                ebee_open_port(port);
            }//end if(gatewayItem != null)
        }//end if(mGatewayMap != null)
        unlock();
    }

    /**
     * If the opened port belongs to the current gateway, eBEE_gateway is replaced by the map entry
     * so later reads see the new ports and flags.
     */
    protected void ebee_open_port(P2P_Port port) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_open_port port: " + port.did);
        lock();
        if(mGatewayMap.get(port.did) != null) {
            if (eBEE_gateway != null) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "eBEE_gateway: " + eBEE_gateway.mDID);
                if (eBEE_gateway.mDID.equals(port.did))
                    eBEE_gateway = mGatewayMap.get(port.did);
            }//end if(eBEE_gateway != null)
        }//end if(mGatewayMap.get(port.did) != null)
        unlock();
    }

    /**
     * Clears the socket ports, spends one retry and asks for a new socket port while retries
     * remain: starting from 3, the count goes to 2 and a port is requested; starting from 1, it
     * goes to 0 and no request is made.
     */
    protected void ebee_p2p_clock_port(P2P_Port port) {
        lock();
        if(mGatewayMap != null)
        {
            GatewayItem gatewayItem = mGatewayMap.get(port.did);
            if(gatewayItem != null) {
                gatewayItem.mSendPort = 0;
                gatewayItem.mListenerPort = 0;
                gatewayItem.mSocketRetry--;
                mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                mGatewayMap.put(gatewayItem.mDID, gatewayItem);

                // reopen the socket port while retries remain
                if(gatewayItem.mSocketRetry != 0)
                    eBEEApplication.connectP2P.open_socket_port(port.did);
            }//end if(gatewayItem != null)
        }//end if(mGatewayMap != null)
        unlock();
    }

    /**
     * Stores the new send and listen ports, then reconnects the existing socket over loopback with
     * them.
     */
    protected void ebee_p2p_open_socket(P2P_Port port) {
        lock();
        if(mGatewayMap != null)
        {
            GatewayItem gatewayItem = mGatewayMap.get(port.did);
            if(gatewayItem != null) {
                gatewayItem.mSendPort = port.send;
                gatewayItem.mListenerPort = port.listen;
                gatewayItem.socketConnect.reConnect("127.0.0.1", gatewayItem.mSendPort, gatewayItem.mListenerPort);
                mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                mGatewayMap.put(gatewayItem.mDID, gatewayItem);
            }//end if(gatewayItem != null)
        }//end if(mGatewayMap != null)
        unlock();
    }

    /**
     * Default action for an opened port; subclasses that override it must call setGatewayPort
     * themselves or the ports are never stored.
     */
    protected void ebee_p2p_open_port(P2P_Port port) {
        setGatewayPort(port);
    }

    /**
     * A resumed connection keeps the stored ports: only the connected flags and the P2P ID change,
     * and the socket is connected at once under the lock rather than posted.
     */
    protected void ebee_p2p_resume(P2P_Port port) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "resume: " + port.did);

        // runOnUiThread runs the dismiss at once, because handler runnables already execute on the
        // main thread.
        if(eBEE_gateway != null && eBEE_gateway.mDID.equals(port.did))
            runOnUiThread(() -> dialogMessage.dismiss());

        lock();
        if(mGatewayMap != null)
        {
            GatewayItem gatewayItem = mGatewayMap.get(port.did);
            if(gatewayItem != null)
            {
                gatewayItem.mP2PConnect = true;
                gatewayItem.mWifi = 1;
                gatewayItem.connect_socket();
                gatewayItem.mP2PID = port.p2pId;
                mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                mGatewayMap.put(gatewayItem.mDID, gatewayItem);

                ShowMessenge.DbgLog(getClass().getSimpleName(), "Bltc_eBEEFragmentActivity: " + mGatewayItems.get(gatewayItem.mPosition).toString());
            }//end if(gatewayItem != null)
        }//end if(mGatewayMap != null)
        unlock();
    }

    //*************************************************************************************************************************
    // UI Block
    //*************************************************************************************************************************

    //************************
    //showInPairModeConfig
    //************************
    protected void showInPairModeConfig(final String msg) {
        // Confirm dialog for a gateway in pair mode: the positive button asks the current
        // gateway's socket to leave pair mode, and both buttons close the dialog.
        dialogConfirm.setTitle(getResources().getString(R.string.ebee_warning_title));
        dialogConfirm.setButtonName(getResources().getString(R.string.ebee_alert_pair_mode_confirm), getResources().getString(R.string.button_cancel));
        dialogConfirm.setMessage(msg);
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {

            @Override
            public void onPositiveButtonClick(View view) {
                // With no current gateway or no socket, confirming only closes the dialog.
                if(eBEE_gateway != null) {
                    if(eBEE_gateway.socketConnect != null)
                        eBEE_gateway.socketConnect.exitPairMode();
                }

                runOnUiThread(() -> dialogConfirm.dismiss());
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        // Shown through runOnUiThread so callers on other threads can use it.
        runOnUiThread(() ->  dialogConfirm.show());
    }// end showInPairModeConfig

    //************************
    //showDisconnectConfirm
    //************************
    private void showDisconnectConfirm() {
        // Does nothing without a current gateway; the message names eBEE_gateway's mName,
        // whichever gateway raised the event.
        if(eBEE_gateway != null) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "activity: " + getClass().getSimpleName());
            dialogMessage.setTitle(_activity.getString(R.string.ebee_alert_target_offline_title));
            dialogMessage.setMessage(String.format(_activity.getString(R.string.ebee_alert_disconnect), eBEE_gateway.mName));
            dialogMessage.setButtonName(_activity.getResources().getString(R.string.button_home));
            // Button and cancel both return to the home screen. CLEAR_TOP with SINGLE_TOP closes
            // the activities above an existing home instance and hands the intent to that instance
            // instead of creating a new one.
            dialogMessage.setOnButtonClickListener(view -> {
                runOnUiThread(() -> {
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
            // Skipped while the activity is finishing, so no dialog is opened for a screen that is
            // closing.
            if(!isFinishing())
                runOnUiThread(() ->  dialogMessage.show());
        }//end if(eBEE_gateway != null)
    }

    /**
     * Reuses the same dialogMessage as showDisconnectConfirm and replaces its title, text and
     * listener, so whichever method runs last decides what that dialog shows.
     */
    private void showOTAMode(String msg)
    {
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(msg);
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(view -> {
            runOnUiThread(() -> dialogMessage.dismiss());
        });
        if(!isFinishing())
            runOnUiThread(() ->  dialogMessage.show());
    }//end showOTAMode(String msg)

    //*************************************************************************************************************************
    // Function Block
    //*************************************************************************************************************************

    //************************
    //Activity goActivity
    //************************
    protected void goActivity(Class ebeeFragmentActivity) {
        // Starts the given activity with CLEAR_TOP and SINGLE_TOP, passing the current
        // eBEE_position as the "POSITION" extra.
        Intent intent = new Intent(this, ebeeFragmentActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
    }//end Activity goActivity

    //************************
    //Activity goBack
    //************************
    protected void goBack() {
        // Only finishes this activity; the shared gateway state and registered callbacks stay as
        // they are.
        finish();
    }

} //end class
