/*
 * Keeps P2P connections to a list of gateways, each keyed by its DID, through the ebeeNetGW
 * library, and passes that library's status events back to the app through OnConnectCallBack.
 * Callers hand in the list and a position range, and each item in range whose mP2PRun flag is
 * false gets a local or a remote connect, chosen from eBEEApplication.LOCAL and from whether
 * eBEEApplication.SSID equals the item's mMac. Once a connection is up, the listener opens a fixed
 * set of gateway ports and gathers the local ports it gets back into one P2P_Port per DID. It
 * reports that P2P_Port once P2P_Port.checkAllPortOpen accepts it. Gateways in delete_gateway_map
 * take their own path: only port 80 is opened, an unbinding request goes through WebAPIUnreg, and
 * its callback closes the connection and drops the entry. The list and maps are static and guarded
 * by one shared reentrant lock, while most event work is posted to the Handler made in the
 * constructor.
 */
package tw.com.ralmefen.bncblegateway.P2PConnect;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.httpDigest.WebAPIUnreg;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;
import tw.com.ralmefen.libebeenetgw.ebeeNetGW;

/**
 * One instance drives the shared static state, so building a second instance replaces the gateway
 * list and both maps that every instance sees.
 */
public class BltcConnectP2P {

    /**
     * Holds the DIDs that have seen a PORTCLOSED event. Once a DID is here, later PORTOPENED
     * events for it go to socket_open_port instead of open_port.
     */
    private HashMap<String, GatewayItem> socket_map;
    /**
     * Created in the constructor, so every posted runnable runs on the thread that built this
     * object, in the order it was posted.
     */
    private Handler handler;
    /**
     * A fresh item from the constructor whose only use here is its ismIsDelete check in open_port
     * and socket_open_port.
     */
    private GatewayItem gatewayItem;
    /**
     * Holds the items that the position ranges index into. Connect requests and the status
     * listener both look items up here by position or by DID.
     */
    private static ArrayList<GatewayItem> gateways;
    /**
     * gateway_map maps each DID to its item and is only added to or overwritten, except in
     * set_delete_gateway. delete_gateway_map holds gateways being unbound, which get the reduced
     * port set and the unreg path.
     */
    private static HashMap<String, GatewayItem> gateway_map, delete_gateway_map;
    /**
     * Static, so the last listener set through any instance receives events for all of them.
     */
    private static OnConnectCallBack connectCallBack;
    /**
     * One reentrant lock shared by all instances. Methods that already hold it can still call
     * getPostionByDID, which takes it again.
     */
    private static final ReentrantLock p2p_connect_lock = new ReentrantLock();
    /**
     * 1000 * 6 gives 6000 ms. Neither this value nor connect_check_time is read anywhere in this
     * class.
     */
    public static final int run_disconnect_time = 1000 * 6;             //執行多久要中斷
    public static final int connect_check_time = 1000;                  //連線check間格時間
    /**
     * first_position and last_position form an inclusive index range into gateways. For example,
     * first 3 with count 4 gives last 6.
     */
    private int first_position;                                         //第一筆
    private int last_position;                                          //最後的
    /**
     * Maps each DID to the P2P_Port that records the local port handed back for each target port.
     * Entries are removed whenever the connection is treated as gone.
     */
    private HashMap<String, P2P_Port> p2p_port_map;
    /**
     * Built by p2p_ebeeNetGwListener and handed to ebeeNetGW.ebeeNetInit. It is static, so the
     * newest instance's listener replaces the earlier one.
     */
    private static ebeeNetGW.ebeeNetGwListener ebeeNetGwListener;

    /**
     * These constants are target ports on the gateway side. The PORTOPENED event reports the
     * matching local port as loc_port.
     */
    private static final int socket_listen_port = 5050;                 //偵聽的port
    private static final int socket_send_port = 5051;                   //發送的port
    private static final int socket_mic_port = 5052;                    //mic的port
    private static final int web_api_download_port = 80;               //download port
    private static final int rtsp_port = 43794;

    /**
     * The listener must be built before ebeeNetInit, because ebeeNetInit takes it as its argument.
     * new Handler() binds to the current thread's Looper, so this needs a thread that has one,
     * such as the main thread.
     */
    public BltcConnectP2P(){
        gateways = new ArrayList<>();
        gateway_map = new HashMap<>();
        socket_map = new HashMap<>();
        gatewayItem = new GatewayItem();
        first_position = -1;
        p2p_ebeeNetGwListener();
        ebeeNetGW.ebeeNetInit(ebeeNetGwListener);
        handler = new Handler();
        p2p_port_map = new HashMap<>();
        delete_gateway_map = new HashMap<>();
    }

    /**
     * Re-initialises the library and clears every item's mP2PRun, so the next range request or
     * check reconnects them all. It also re-indexes each item in gateway_map.
     */
    public void NetInit(){
        ebeeNetGW.ebeeNetInit(ebeeNetGwListener);
        lock();
        if (gateways.size() > 0){
            for (int i = 0;i < gateways.size();i++){
                gateways.get(i).mP2PRun = false;
                gateway_map.put(gateways.get(i).mDID, gateways.get(i));
            }
        }
        unlock();
    }

    /**
     * Writes the static field, so the listener is shared by all instances.
     */
    public void setOnConnectCallBack(OnConnectCallBack connectCallBack){
        BltcConnectP2P.connectCallBack = connectCallBack;
    }

    /**
     * Public so callers can take the shared lock, while unlock stays private to this class.
     */
    public void lock(){
        p2p_connect_lock.lock();
    }

    private void unlock(){
        p2p_connect_lock.unlock();
    }

    //設定要連線的設備
    public void set_p2p_gateways(ArrayList<GatewayItem> gateways, int first_position, int count){
        lock();
        // Carries mP2PRun over from the old list to any new item with the same DID, so connections
        // already started are not requested again by start_p2p_connect.
        if (this.gateways.size() > 0){
            for (int i = 0;i < gateways.size();i++){
                for (int j = 0;j < this.gateways.size();j++){
                    if (gateways.get(i).mDID.equals(this.gateways.get(j).mDID)){
                        gateways.get(i).mP2PRun = this.gateways.get(j).mP2PRun;
                        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), gateways.get(i).mDID + " run: " + gateways.get(i).mP2PRun);
                    }
                }
            }
        }
        // The incoming list replaces the stored one. Items that dropped out of the list keep their
        // gateway_map entries.
        this.gateways.clear();
        this.gateways.addAll(gateways);
        for (GatewayItem gateway : gateways) {
            gateway_map.put(gateway.mDID, gateway);
        }
        this.first_position = first_position;
        // last_position is inclusive. With count 0 it sits one below first_position, and the call
        // below is skipped.
        this.last_position = this.first_position + count - 1;
        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "first_position: " + this.first_position + ", last_position: " + this.last_position);
        unlock();
        // The lock is released first and start_p2p_connect takes it again. first_position + count
        // - 1 must lie inside the new list, or get(i) throws.
        if (count > 0)
            start_p2p_connect();
    }

    //開始連線設備
    private void start_p2p_connect(){
        // Walks the inclusive range set by set_p2p_gateways and starts a connect for each item not
        // already marked running.
        lock();
        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "first_position: " + first_position + ", last_position: " + last_position + ", gateways.size: " + gateways.size());
        for (int i = this.first_position;i <= this.last_position;i++){
            ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "did: " + gateways.get(i).mDID + ", run: " + gateways.get(i).mP2PRun);
            // mP2PRun means a connect request was issued. It is cleared by NetInit,
            // all_disconnect, set_gateway_disconnect and by any status event for the DID.
            if (!gateways.get(i).mP2PRun){
                ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "did: " + gateways.get(i).mDID + ", username: " + gateways.get(i).getP2PUserName());
                // In local mode only gateways whose mMac equals the current SSID are reached.
                // Others are reported through p2p_local(did, false), and nothing at all happens
                // while the SSID is empty.
                if (eBEEApplication.LOCAL){
                    if (!eBEEApplication.SSID.equals("")){
                        if (eBEEApplication.SSID.equals(gateways.get(i).mMac)){
                            ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "LOCAL: " + eBEEApplication.LOCAL);
                            ebeeNetGW.ebeeNetConnectLoc(gateways.get(i).mDID, gateways.get(i).getP2PUserName(), gateways.get(i).mPassword);
                            if (connectCallBack != null){
                                // p2p_connecting is reported only while mP2PConnect is false.
                                // mP2PConnect is set once open_port or socket_open_port sees the
                                // needed ports open.
                                if (!gateways.get(i).mP2PConnect)
                                    connectCallBack.p2p_connecting(gateways.get(i).mDID);
                            }
                        } else {
                            if (connectCallBack != null){
                                connectCallBack.p2p_local(gateways.get(i).mDID, false);
                            }
                        }
                    }
                } else {
                    // With no SSID the connect always goes remote. With an SSID equal to the
                    // item's mMac the code turns on LOCAL for the whole app, so later items in
                    // this loop take the local branch.
                    if (eBEEApplication.SSID.equals("")){
                        ebeeNetGW.ebeeNetConnect(gateways.get(i).mDID, gateways.get(i).getP2PUserName(), gateways.get(i).mPassword);
                    } else {
                        if (eBEEApplication.SSID.equals(gateways.get(i).mMac)){
                            eBEEApplication.LOCAL = true;
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "LOCAL: " + eBEEApplication.LOCAL);
                            ebeeNetGW.ebeeNetConnectLoc(gateways.get(i).mDID, gateways.get(i).getP2PUserName(), gateways.get(i).mPassword);
                        } else {
                            ebeeNetGW.ebeeNetConnect(gateways.get(i).mDID, gateways.get(i).getP2PUserName(), gateways.get(i).mPassword);
                        }

                    }
                    if (connectCallBack != null){
                        if (!gateways.get(i).mP2PConnect)
                            connectCallBack.p2p_connecting(gateways.get(i).mDID);
                    }
                }
            // The flag is set even when the local branch skipped the item, so it will not be tried
            // again here until the flag is cleared.
            gateways.get(i).mP2PRun = true;
            }
        }
        unlock();
    }

    //連線一支設備
    public void set_p2p_connect(final String did){
        // The lock covers only the posting. The runnable runs later on the handler thread without
        // taking the lock.
        lock();
        handler.post(() -> {
            GatewayItem gatewayItem = gateway_map.get(did);
            if (gatewayItem != null){
                // A DID not in gateway_map, or one already marked running, is ignored.
                if (!gatewayItem.mP2PRun){
                    gatewayItem.mP2PRun = true;
                    gateway_map.put(did, gatewayItem);
                    // Unlike start_p2p_connect, this does not test for an empty SSID. In local
                    // mode any mismatch, including an empty SSID, reports p2p_local, and only
                    // while mP2PConnect is false.
                    if (eBEEApplication.LOCAL){
                        if (eBEEApplication.SSID.equals(gatewayItem.mMac)){
                            ebeeNetGW.ebeeNetConnectLoc(gatewayItem.mDID, gatewayItem.getP2PUserName(), gatewayItem.mPassword);
                            if (connectCallBack != null){
                                if (!gatewayItem.mP2PConnect)
                                    connectCallBack.p2p_connecting(gatewayItem.mDID);
                            }
                        } else {
                            if (connectCallBack != null){
                                if (!gatewayItem.mP2PConnect)
                                    connectCallBack.p2p_local(gatewayItem.mDID, false);
                            }
                        }
                    } else {
                        // Remote mode switches the app to LOCAL on an SSID match, the same as in
                        // start_p2p_connect.
                        if (eBEEApplication.SSID.equals(gatewayItem.mMac)){
                            eBEEApplication.LOCAL = true;
                            ebeeNetGW.ebeeNetConnectLoc(gatewayItem.mDID, gatewayItem.getP2PUserName(), gatewayItem.mPassword);
                        } else {
                            ebeeNetGW.ebeeNetConnect(gatewayItem.mDID, gatewayItem.getP2PUserName(), gatewayItem.mPassword);
                        }
                        if (connectCallBack != null){
                            if (!gatewayItem.mP2PConnect)
                                connectCallBack.p2p_connecting(gatewayItem.mDID);
                        }
                    }
                }
            }
        });
        unlock();
    }

    //連線刪除的設備
    public void set_delete_p2p_gateways(ArrayList<GatewayItem> gateways, int first_position, int last_position){
        lock();
        // Every given item is recorded for the unbinding path, even one already running. Items not
        // yet running get a remote connect only, never a local one.
        for (int i = 0;i < gateways.size();i++){
            delete_gateway_map.put(gateways.get(i).mDID, gateways.get(i));
            if (!gateways.get(i).mP2PRun){
                ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "delete did: " + gateways.get(i).mDID + ", username: " + gateways.get(i).getP2PUserName());
                ebeeNetGW.ebeeNetConnect(gateways.get(i).mDID, gateways.get(i).getP2PUserName(), gateways.get(i).mPassword);
                gateways.get(i).mP2PRun = true;
            }
        }
        unlock();
    }

    //延遲後重新連線刪除的設備
    public void set_delete_p2p_connect(final String did){
        // Retries a deleted gateway's remote connect after 60 000 ms. If set_rejoin_delete_gateway
        // has removed the DID by then, nothing is sent.
        handler.postDelayed(() -> {
            lock();
            GatewayItem gatewayItem = delete_gateway_map.get(did);
            if (gatewayItem != null){
                ebeeNetGW.ebeeNetConnect(gatewayItem.mDID, gatewayItem.getP2PUserName(), gatewayItem.mPassword);
            }
            unlock();
        }, 1000 * 60);
    }

    //刪除一台設備
    public void set_delete_gateway(GatewayItem gatewayItem){
        lock();
        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "set_delete_gateway");
        // ArrayList.remove(Object) drops the first item equal to this one by GatewayItem.equals.
        // The map entries go by DID, and delete_gateway_map is left as it is.
        gateways.remove(gatewayItem);
        gateway_map.remove(gatewayItem.mDID);
        p2p_port_map.remove(gatewayItem.mDID);
        unlock();
    }

    //有重新加入的設備
    public void set_rejoin_delete_gateway(GatewayItem gatewayItem){
        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "set_rejoin_delete_gateway");
        lock();
        // Taking the DID out of delete_gateway_map moves its later status events back to the
        // normal path and cancels a pending delayed retry.
        delete_gateway_map.remove(gatewayItem.mDID);
        unlock();
    }

    //全部離現設備
    public void all_disconnect(){
        lock();
        // Each listed gateway is disconnected by its mP2PID, and its port record and running flag
        // are cleared.
        for (int i = 0;i < gateways.size();i++){
            ebeeNetGW.ebeeNetDisconnect(gateways.get(i).mP2PID);
            p2p_port_map.remove(gateways.get(i).mDID);
            gateways.get(i).mP2PRun = false;
        }
        unlock();

        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "delete_gateway_map: " + delete_gateway_map.toString() + ", size: " + delete_gateway_map.size());
        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "all disconnect");
        // Deleted gateways only have their port record and flag reset here. No disconnect call is
        // made for them. The lock is released between the two loops.
        lock();
        for (Map.Entry<String, GatewayItem> view : delete_gateway_map.entrySet()){
            ShowMessenge.DbgLogAssert(getClass().getSimpleName(),view.getKey());
            GatewayItem gateway = view.getValue();
            p2p_port_map.remove(gateway.mDID);
            gateway.mP2PRun = false;
            view.setValue(gateway);
        }
        unlock();
    }

    //全部暫停
    public void all_pause(){
        // Unlike all_disconnect, the main list keeps its mP2PRun flags. Only deleted gateways are
        // reset, so that all_connect reconnects them.
        ebeeNetGW.ebeeNetPause();
        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "delete_gateway_map: " + delete_gateway_map.toString() + ", size: " + delete_gateway_map.size());
        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "all disconnect");
        lock();
        for (Map.Entry<String, GatewayItem> view : delete_gateway_map.entrySet()){
            ShowMessenge.DbgLogAssert(getClass().getSimpleName(),view.getKey());
            GatewayItem gateway = view.getValue();
            p2p_port_map.remove(gateway.mDID);
            gateway.mP2PRun = false;
            view.setValue(gateway);
        }
        unlock();
    }

    //全部連線
    public void all_connect(){
        // Runs without the lock and uses getUserName rather than getP2PUserName. Every connect
        // here is remote, whatever the SSID.
        for (int i = 0;i < gateways.size();i++){
            if (!gateways.get(i).mP2PRun){
                ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "did: " + gateways.get(i).mDID + ", username: " + gateways.get(i).getUserName());
                ebeeNetGW.ebeeNetConnect(gateways.get(i).mDID, gateways.get(i).getUserName(), gateways.get(i).mPassword);
                gateways.get(i).mP2PRun = true;
            }
        }
        // Iterates over a copy of the entries, and every deleted gateway is reconnected whether or
        // not it is marked running. setValue still writes through, because the copied entries are
        // the map's own entry objects.
        for (Map.Entry view : new ArrayList<>(delete_gateway_map.entrySet())){
            ShowMessenge.DbgLogAssert(getClass().getSimpleName(), (String) view.getKey());
            ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "view: " + ((GatewayItem) view.getValue()).mDID);
            GatewayItem gatewayItem = (GatewayItem) view.getValue();
            ebeeNetGW.ebeeNetConnect(gatewayItem.mDID, gatewayItem.getUserName(), gatewayItem.mPassword);
            gatewayItem.mP2PRun = true;
            view.setValue(gatewayItem);
        }
    }

    //設備離線
    public void set_gateway_disconnect(int position){
        // position must be a valid index into gateways, or get throws.
        lock();
        GatewayItem gatewayItem = gateways.get(position);
        gatewayItem.mP2PRun = false;
        gateway_map.put(gatewayItem.mDID, gatewayItem);
        p2p_port_map.remove(gatewayItem.mDID);
        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "disconnect: " + gatewayItem.mDID);
        // The disconnect is posted so it runs on the handler thread after this method returns. It
        // reads mP2PID from the captured item at that time.
        handler.post(() -> ebeeNetGW.ebeeNetDisconnect(gatewayItem.mP2PID));
        unlock();
    }

    //更新設備清單並連線範圍內尚未連線的設備
    public void p2p_connect_check_start(ArrayList<GatewayItem> list, int first_position, int last_position, String did){
        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "p2p_connect_check_start");
        lock();
        // Same merge as set_p2p_gateways, except that last_position is passed directly as an
        // inclusive index rather than worked out from a count.
        if (gateways.size() > 0){
            for (int i = 0;i < list.size();i++){
                for (int j = 0;j < gateways.size();j++){
                    if (list.get(i).mDID.equals(gateways.get(j).mDID)){
                        list.get(i).mP2PRun = gateways.get(j).mP2PRun;
                        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), list.get(i).mDID + " run: " + list.get(i).mP2PRun);
                    }
                }
            }
        }
        gateways.clear();
        gateways.addAll(list);
        for (GatewayItem gateway : list) {
            gateway_map.put(gateway.mDID, gateway);
        }
        // For example, first 0 and last 2 visits positions 0, 1 and 2. All three must exist in
        // list.
        for (int i = first_position;i <= last_position;i++){
            // Skips the DID the caller named, gateways flagged with a wrong password by the AUTH
            // handler, and ones already running.
            if (!gateways.get(i).mDID.equals(did) && !gateways.get(i).mPasswordError && !gateways.get(i).mP2PRun){
                if (eBEEApplication.LOCAL){
                    if (!eBEEApplication.SSID.equals("")){
                        if (eBEEApplication.SSID.equals(gateways.get(i).mMac)){
                            ebeeNetGW.ebeeNetConnectLoc(gateways.get(i).mDID, gateways.get(i).getP2PUserName(), gateways.get(i).mPassword);
                            if (connectCallBack != null){
                                if (!gateways.get(i).mP2PConnect)
                                    connectCallBack.p2p_connecting(gateways.get(i).mDID);
                            }
                        } else {
                            if (connectCallBack != null){
                                connectCallBack.p2p_local(gateways.get(i).mDID, false);
                            }
                        }
                    }
                } else {
                    ShowMessenge.DbgLogAssert(getClass().getSimpleName(), "did: " + gateways.get(i).mDID + ", username: " + gateways.get(i).getUserName());
                    if (eBEEApplication.SSID.equals("")){
                        ebeeNetGW.ebeeNetConnect(gateways.get(i).mDID, gateways.get(i).getP2PUserName(), gateways.get(i).mPassword);
                    } else {
                        // Unlike start_p2p_connect, an SSID match here connects locally but leaves
                        // eBEEApplication.LOCAL unchanged.
                        if (eBEEApplication.SSID.equals(gateways.get(i).mMac)){
                            ebeeNetGW.ebeeNetConnectLoc(gateways.get(i).mDID, gateways.get(i).getP2PUserName(), gateways.get(i).mPassword);
                        } else {
                            ebeeNetGW.ebeeNetConnect(gateways.get(i).mDID, gateways.get(i).getP2PUserName(), gateways.get(i).mPassword);
                        }
                    }
                    if (connectCallBack != null){
                        if (!gateways.get(i).mP2PConnect)
                            connectCallBack.p2p_connecting(gateways.get(i).mDID);
                    }
                }
                // Marked running even when the local branch skipped the item, the same as in
                // start_p2p_connect.
                gateways.get(i).mP2PRun = true;
            }
        }
        unlock();
    }

    //網路事件
    private void p2p_ebeeNetGwListener(){
        // Each event arrives with the DID and, where relevant, the connection id cid, channel ch
        // and target and local ports. Most cases post their work, so it runs on the handler thread
        // after this method returns 0.
        ebeeNetGwListener = new ebeeNetGW.ebeeNetGwListener(){
            @Override
            public int oneBEENetStatusChanged(int status, String did, int cid, int ch, int target_port, int loc_port) {
                // Any status event for a listed DID clears its running flag, so the next range
                // request or check may issue a new connect. This runnable is posted before each
                // case's own runnable, so it runs first.
                handler.post(() -> {
                    lock();
                    int position = getPostionByDID(did);
                    if (position != -1){
                        gateways.get(position).mP2PRun = false;
                    }
                    unlock();
                });
                switch(status){
                    case ebeeNetGW.eBEENetStatus_INIT_OK://當P2P 初始化成功時呼叫
                        ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(), "eBEENetStatus_INIT_OK");
                        handler.post(() -> {
                            if (connectCallBack != null)
                                connectCallBack.p2p_init(true);
                        });
                        break;
                    case ebeeNetGW.eBEENetStatus_INIT_ERR://當P2P 初始化失敗時呼叫
                        ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(), "eBEENetStatus_INIT_ERR");
                        handler.post(() -> {
                            if (connectCallBack != null)
                                connectCallBack.p2p_init(false);
                        });
                        break;
                    case ebeeNetGW.eBEENetStatus_DEINIT_OK://當P2P 不使用時呼叫
                        ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(), "eBEENetStatus_DEINIT_OK");
                        break;
                    case ebeeNetGW.eBEENetStatus_CONNECTED_P2P://當P2P 連線成功時呼叫
                        ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(), "eBEENetStatus_CONNECTED_P2P DID=" + did + " CID=" + cid);
                        // A normal gateway gets six channel openings: port 80 on channels 1 and 2,
                        // 5050, 5051 and 5052 on channel 1, and the RTSP port on channel 3. A
                        // deleted gateway gets only port 80 on channel 1, which is what
                        // delete_open_port waits for.
                        handler.post(() -> {
                            if (!delete_gateway_map.containsKey(did)){
                                ebeeNetGW.ebeeNetPortOpen(cid, 1, web_api_download_port, 1);//80, 本地通道
                                ebeeNetGW.ebeeNetPortOpen(cid, 2, web_api_download_port, 1);//80, 下載通道
                                ebeeNetGW.ebeeNetPortOpen(cid, 1, socket_listen_port, 0);//5050, 本地通道
                                ebeeNetGW.ebeeNetPortOpen(cid, 1, socket_send_port, 0);//5051, 本地通道
                                ebeeNetGW.ebeeNetPortOpen(cid, 1, socket_mic_port, 0);//5052, 本地通道
                                ebeeNetGW.ebeeNetPortOpen(cid, 3, rtsp_port, 2);//43794, rtsp通道
                            } else {
                                ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(), "delete_gateway_map");
                                ebeeNetGW.ebeeNetPortOpen(cid, 1, web_api_download_port, 1);//80, 本地通道
                            }
                        });
                        break;
                    case ebeeNetGW.eBEENetStatus_CONNECTED_RLY://當不在同一區網，透過Server連線成功時呼叫
                        ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(), "eBEENetStatus_CONNECTED_RLY DID=" + did + " CID=" + cid);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Same channel set as the P2P case, for a connection that goes
                                // through the server.
                                if (!delete_gateway_map.containsKey(did)){
                                    ebeeNetGW.ebeeNetPortOpen(cid, 1, web_api_download_port, 1);//80, 本地通道
                                    ebeeNetGW.ebeeNetPortOpen(cid, 2, web_api_download_port, 1);//80, 下載通道
                                    ebeeNetGW.ebeeNetPortOpen(cid, 1, socket_listen_port, 0);//5050, 本地通道
                                    ebeeNetGW.ebeeNetPortOpen(cid, 1, socket_send_port, 0);//5051, 本地通道
                                    ebeeNetGW.ebeeNetPortOpen(cid, 1, socket_mic_port, 0);//5052, 本地通道
                                    ebeeNetGW.ebeeNetPortOpen(cid, 3, rtsp_port, 2);//43794, rtsp通道
                                } else {
                                    ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(), "delete_gateway_map");
                                    ebeeNetGW.ebeeNetPortOpen(cid, 1, web_api_download_port, 1);//80, 本地通道
                                }

                            }
                        });
                        break;
                    case ebeeNetGW.eBEENetStatus_CONNECT_PAUSE://當連線已暫停時呼叫
                        ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(), "eBEENetStatus_CONNECT_PAUSE DID=" + did);
                        // Pauses of deleted gateways are not reported.
                        handler.post(() -> {
                            if (!delete_gateway_map.containsKey(did)){
                                if (connectCallBack != null){
                                    connectCallBack.p2p_pause(did);
                                }
                            }
                        });
                        break;
                    case ebeeNetGW.eBEENetStatus_CONNECT_RESUME://連線透過埠重新連線時會呼叫
                        ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(), "eBEENetStatus_CONNECT_RESUME DID=" + did + " CID=" + cid);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A deleted gateway that resumes goes straight to unreg with the
                                // new cid.
                                if (!delete_gateway_map.containsKey(did)){
                                    //判斷是否有設定過P2P通道，如果有則重新連線
                                    if (connectCallBack != null) {
                                        try {
                                            //P2P port
                                            P2P_Port p2p_port = p2p_port_map.get(did);
                                            if (p2p_port != null) {
                                                p2p_port.p2pId = cid;
                                                p2p_port_map.put(did, p2p_port);
                                            }
                                            // With no ports recorded for the DID, this toString
                                            // call throws, and the catch below skips p2p_resume.
                                            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "p2p_port_map: " + p2p_port_map.get(did).toString());
                                            connectCallBack.p2p_resume(p2p_port_map.get(did));
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    // The resumed connection id is used for the unbinding request
                                    // and the later disconnect.
                                    unreg(did, cid);
                                }
                            }
                        });
                        break;
                    case ebeeNetGW.eBEENetStatus_CONNECT_ERR_FULL://當連線已滿時呼叫
                        ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(), "eBEENetStatus_CONNECT_ERR_FULL DID=" + did);
                        handler.post(() -> {
                            // While eBEEApplication.isBackstage is true the event is dropped: no
                            // callback and no retry. For deleted gateways the else branch
                            // schedules the 60-second retry instead.
                            if (!eBEEApplication.isBackstage) {
                                if (!delete_gateway_map.containsKey(did)) {
                                    if (connectCallBack != null)
                                        connectCallBack.p2p_connect_full(did);
                                } else {
                                    set_delete_p2p_connect(did);
                                }
                            }
                        });
                        break;
                    case ebeeNetGW.eBEENetStatus_CONNECT_ERR_AUTH://當連線認證失敗時呼叫
                        ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(), "eBEENetStatus_CONNECT_ERR_AUTH DID=" + did);
                        handler.post(() -> {
                            if (!eBEEApplication.isBackstage) {
                                if (!delete_gateway_map.containsKey(did)) {
                                    if (connectCallBack != null){
                                        connectCallBack.p2p_pwd_error(did);
                                        // The password flag is set only when a listener is
                                        // present. That flag is what makes p2p_connect_check_start
                                        // skip this gateway.
                                        int position = getPostionByDID(did);
                                        if (position != -1){
                                            gateways.get(position).mPasswordError = true;
                                            gateway_map.put(did, gateways.get(position));
                                        }
                                    }
                                } else {
                                    set_delete_p2p_connect(did);
                                }
                            }
                        });
                        break;
                    case ebeeNetGW.eBEENetStatus_CONNECT_ERR_EXIST://當連線已存在或連線控制代碼已存在時呼叫
                        ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(), "eBEENetStatus_CONNECT_ERR_EXIST DID=" + did);
                        handler.post(() -> {
                            if (!eBEEApplication.isBackstage) {
                                if (!delete_gateway_map.containsKey(did)) {
                                    if (connectCallBack != null) {
                                        // Reports the gateway's current mP2PConnect. Nothing is
                                        // reported if the DID is no longer in the list.
                                        int position = getPostionByDID(did);
                                        if (position != -1) {
                                            connectCallBack.p2p_connect_exist(did, gateways.get(position).mP2PConnect);
                                        }
                                    }
                                } else {
                                    set_delete_p2p_connect(did);
                                }
                            }
                        });
                        break;
                    case ebeeNetGW.eBEENetStatus_CONNECT_ERR_OFFLINE://當設備未登入Server時呼叫
                        ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(), "eBEENetStatus_CONNECT_ERR_OFFLINE DID=" + did);
                        handler.post(() -> {
                            if (!eBEEApplication.isBackstage) {
                                // Same pattern as the other error events: report for normal
                                // gateways, 60-second retry for deleted ones, and nothing while in
                                // the background.
                                if (!delete_gateway_map.containsKey(did)) {
                                    if (connectCallBack != null) {
                                        connectCallBack.p2p_connect_error_wait(did);
                                    }
                                } else {
                                    set_delete_p2p_connect(did);
                                }
                            }
                        });
                        break;
                    case ebeeNetGW.eBEENetStatus_CONNECT_ERR://連線失敗時呼叫
                        ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(), "eBEENetStatus_CONNECT_ERR DID=" + did);
                        handler.post(() -> {
                            if (!eBEEApplication.isBackstage) {
                                if (!delete_gateway_map.containsKey(did)) {
                                    if (connectCallBack != null)
                                        connectCallBack.p2p_connect_error(did);
                                } else {
                                    set_delete_p2p_connect(did);
                                }
                            }
                        });
                        break;
                    case ebeeNetGW.eBEENetStatus_DISCONNECTED://連線已中斷時呼叫
                        ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(), "eBEENetStatus_DISCONNECTED DID=" + did);
                        handler.post(() -> {
                            // Forgets the port record, so a later connection builds a new
                            // P2P_Port. Unlike the error cases, this runs in the background too.
                            if (!delete_gateway_map.containsKey(did)){
                                if (p2p_port_map != null)
                                    p2p_port_map.remove(did);
                                if (connectCallBack != null)
                                    connectCallBack.p2p_disconnect(did);
                            } else {
                                set_delete_p2p_connect(did);
                            }
                        });
                        break;
                    case ebeeNetGW.eBEENetStatus_PORTOPENED://連線通道已開啟時呼叫
                        ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(), "eBEENetStatus_PORTOPENED DID=" + did + " CID=" + cid + " CH=" + ch + " TAR_PORT=" + target_port + " LOC_PORT=" + loc_port);
                        handler.post(() -> {
                            // Routes the opened port by state: deleted gateways go to
                            // delete_open_port, DIDs that have had a socket port closed go to
                            // socket_open_port, and all others go to open_port.
                            if (!delete_gateway_map.containsKey(did)){
                                if (!socket_map.containsKey(did)){
                                    open_port(did, cid, ch, target_port, loc_port);
                                } else {
                                    //socket port已開啟
                                    socket_open_port(did, cid, ch, target_port, loc_port);
                                }
                            } else {
                                delete_open_port(did, cid, ch, target_port, loc_port);
                            }
                        });
                        break;
                    case ebeeNetGW.eBEENetStatus_PORTOPEN_ERR://連線通道開啟失敗時呼叫
                        ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(), "eBEENetStatus_PORTOPEN_ERR DID=" + did + " CID=" + cid + " TAR_PORT=" + target_port);
                        break;
                    case ebeeNetGW.eBEENetStatus_PORTCLOSED://連線通道已關閉時呼叫
                        ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(), "eBEENetStatus_PORTCLOSED DID=" + did + " CID=" + cid + " CH=" + ch + " LOC_PORT=" + loc_port);
                        handler.post(() -> {
                            if (!delete_gateway_map.containsKey(did)){
                                // Clears whichever of mSendPort or mListenerPort equals the closed
                                // local port, checking mSendPort first.
                                GatewayItem gateway = gateway_map.get(did);
                                if (gateway != null){
                                    // When loc_port matches neither field, both stay as they were.
                                    if (gateway.mSendPort == loc_port){
                                        gateway.mSendPort = 0;
                                    } else if (gateway.mListenerPort == loc_port){
                                        gateway.mListenerPort = 0;
                                    }
                                    // Puts the same updated item into gateway_map, gateways and
                                    // socket_map under the lock. Its presence in socket_map sends
                                    // later openings through socket_open_port.
                                    lock();
                                    P2P_Port p2p_port = p2p_port_map.get(did);
                                    if (p2p_port != null) {
                                        p2p_port.socketPortClose();
                                        p2p_port_map.put(did, p2p_port);
                                    }
                                    gateway_map.put(did, gateway);
                                    int position = getPostionByDID(did);
                                    if (position != -1)
                                        gateways.set(position, gateway);
                                    socket_map.put(did, gateway);
                                    unlock();
                                    // p2p_close_port fires only once both socket ports are zero,
                                    // and only if a port record exists for the DID.
                                    if (gateway.mListenerPort == 0 && gateway.mSendPort == 0){
                                        if (connectCallBack != null && p2p_port != null)
                                            connectCallBack.p2p_close_port(p2p_port);
                                    }
                                }
                            }
                        });
                        break;
                    case ebeeNetGW.eBEENetStatus_CONNECTED_RESUME_P2P://當P2P 重新於同一區網連線成功時呼叫
                        ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(), "eBEENetStatus_CONNECTED_RESUME_P2P DID=" + did + " CID=" + cid);
                        break;
                    case ebeeNetGW.eBEENetStatus_CONNECTED_RESUME_RLY://當P2P 透過Server重新連線成功時呼叫
                        ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(), "eBEENetStatus_CONNECTED_RESUME_RLY DID=" + did + " CID=" + cid);
                        break;
                }
                //更新新的設備
                handler.post(() -> {
                    int position = getPostionByDID(did);
                    if (position != -1){
                        GatewayItem gatewayItem = gateways.get(position);
                        gateways.set(position, gatewayItem);
                    }
                });
                return 0;
            }
        };
    }

    /**
     * Records one opened channel in the DID's P2P_Port, creating one with this cid if none exists.
     * It is called once per PORTOPENED event, so the record fills up over several calls.
     */
    private void open_port(String did, int cid, int ch, int target_port, int loc_port){
        P2P_Port p2p_port;
        if (!p2p_port_map.containsKey(did)){
            p2p_port = new P2P_Port();
            p2p_port.did = did;
            p2p_port.p2pId = cid;
        } else {
            p2p_port = p2p_port_map.get(did);
        }
        if (p2p_port != null) {
            // Target port 80 is split by channel: channel 1 fills local and channel 2 fills
            // download. Any other channel, or an unlisted target port, leaves the record
            // unchanged.
            switch (target_port) {
                case web_api_download_port://80
                    if (ch == 1)
                        p2p_port.local = loc_port;
                    else if (ch == 2)
                        p2p_port.download = loc_port;
                    break;
                case socket_listen_port://5050
                    p2p_port.listen = loc_port;
                    break;
                case socket_send_port://5051
                    p2p_port.send = loc_port;
                    break;
                case socket_mic_port://5052
                    p2p_port.mic = loc_port;
                    break;
                case rtsp_port://43794
                    p2p_port.rtsp = loc_port;
                    break;
            }

            p2p_port_map.put(did, p2p_port);
            // Each PORTOPENED event after checkAllPortOpen first accepts the record reports
            // p2p_open_port again.
            if (p2p_port.checkAllPortOpen()) {
                // The delete test runs on the instance's own gatewayItem field with the DID as its
                // argument.
                if (!gatewayItem.ismIsDelete(did)) {
                    if (connectCallBack != null)
                        connectCallBack.p2p_open_port(p2p_port);
                }
                lock();
                // Setting mP2PConnect stops later connect attempts from reporting p2p_connecting
                // for this DID. mWifi is set to 1 at the same time.
                int position = getPostionByDID(did);
                if (position != -1){
                    gateways.get(position).mP2PConnect = true;
                    gateways.get(position).mWifi = 1;
                }
                unlock();
            }
        }
    }

    /**
     * Like open_port, but only the 5050 and 5051 ports are recorded, and readiness is judged by
     * checkSocketPortOpen.
     */
    private void socket_open_port(String did, int cid, int ch, int target_port, int loc_port){
        P2P_Port p2p_port;
        if (!p2p_port_map.containsKey(did)){
            p2p_port = new P2P_Port();
            p2p_port.did = did;
            p2p_port.p2pId = cid;
        } else {
            p2p_port = p2p_port_map.get(did);
        }
        if (p2p_port != null) {
            switch (target_port) {
                case socket_listen_port://5050
                    p2p_port.listen = loc_port;
                    break;
                case socket_send_port://5051
                    p2p_port.send = loc_port;
                    break;
            }
            p2p_port_map.put(did, p2p_port);
            // Once checkSocketPortOpen accepts the record, p2p_open_socket reports it, and each
            // event after that reports it again.
            if (p2p_port.checkSocketPortOpen()) {
                if (!gatewayItem.ismIsDelete(did)) {
                    if (connectCallBack != null)
                        connectCallBack.p2p_open_socket(p2p_port);
                }
                lock();
                int position = getPostionByDID(did);
                if (position != -1) {
                    gateways.get(position).mP2PConnect = true;
                    gateways.get(position).mWifi = 1;
                }
                unlock();
            }
        }
    }

    /**
     * Only port 80 on channel 1 matters for a deleted gateway. Other openings for it are ignored.
     */
    private void delete_open_port(final String did, int cid, int ch, int target_port, int loc_port){
        if (target_port == web_api_download_port && ch == 1) {
            //開啟80 port
            lock();
            // Stores the connection id and local port on the deleted item, since the unbinding
            // request and the later disconnect use them.
            final GatewayItem gatewayItem = delete_gateway_map.get(did);
            if (gatewayItem != null) {
                gatewayItem.mP2PID = cid;
                gatewayItem.mLocalPort = loc_port;
                delete_gateway_map.put(gatewayItem.mDID, gatewayItem);
                // The callback given to WebAPIUnreg takes the lock itself. It disconnects by the
                // stored mP2PID, drops the DID from delete_gateway_map and reports p2p_unreg.
                WebAPIUnreg webAPIUnreg = new WebAPIUnreg(gatewayItem);
                webAPIUnreg.setUnregCallBack(new WebAPIUnreg.unregCallBack() {
                    @Override
                    public void callBack(GatewayItem gateway) {
                        lock();
                        // Looks the item up again by DID, so a gateway already removed, for
                        // example by set_rejoin_delete_gateway, is not disconnected or reported.
                        GatewayItem unreg_gatewayItem = delete_gateway_map.get(gateway.mDID);
                        if (unreg_gatewayItem != null){
                            ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(),"callback did: " + unreg_gatewayItem.mDID + ", cid: " + unreg_gatewayItem.mP2PID);
                            //關閉p2p
                            ebeeNetGW.ebeeNetDisconnect(unreg_gatewayItem.mP2PID);
                            //刪除gateway
                            delete_gateway_map.remove(unreg_gatewayItem.mDID);
                            ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(), "delete_gateway_map: " + delete_gateway_map.size());
                            if (connectCallBack != null)
                                connectCallBack.p2p_unreg(unreg_gatewayItem);
                        }
                        unlock();
                    }
                });
            }
            unlock();
        }
    }

    //解除綁定的動作
    private void unreg(String did, int cid){
        // Starts unbinding for a deleted gateway that has resumed. It does nothing when the DID is
        // no longer in delete_gateway_map.
        ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(), "unreg DID=" + did);
        lock();
        final GatewayItem gatewayItem = delete_gateway_map.get(did);
        if (gatewayItem != null) {
            // Only the connection id is updated here. Unlike delete_open_port, mLocalPort is left
            // as it was.
            gatewayItem.mP2PID = cid;
            // The lock is released before WebAPIUnreg is built, and the else branch releases it
            // too, so each path unlocks exactly once.
            unlock();
            WebAPIUnreg webAPIUnreg = new WebAPIUnreg(gatewayItem);
            webAPIUnreg.setUnregCallBack(new WebAPIUnreg.unregCallBack() {
                @Override
                public void callBack(GatewayItem gateway) {
                    // This callback uses the gateway it is given and does not check
                    // delete_gateway_map first, unlike the one in delete_open_port.
                    lock();
                    ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(),"callback did: " + gateway.mDID + ", cid: " + gateway.mP2PID);
                    //關閉P2P
                    ebeeNetGW.ebeeNetDisconnect(gateway.mP2PID);
                    //刪除gateway
                    delete_gateway_map.remove(gateway.mDID);
                    ShowMessenge.DbgLogAssert(this.getClass().getSimpleName(), "delete_gateway_map: " + delete_gateway_map.size());
                    if (connectCallBack != null)
                        connectCallBack.p2p_unreg(gateway);
                    unlock();
                }
            });
        } else {
            unlock();
        }
    }

    /**
     * Returns the index of the first item whose mDID equals did, or -1. A null did never matches,
     * because equals(null) is false.
     */
    private int getPostionByDID(String did){
        lock();
        int position = -1;
        // Takes the shared lock itself, so this is safe both from posted runnables and from
        // methods that already hold the lock, since the lock is reentrant.
        if (gateways != null){
            for (int i = 0;i < gateways.size();i++){
                if (gateways.get(i).mDID.equals(did)){
                    position = i;
                    break;
                }
            }
        }
        unlock();
        return position;
    }

    //開socket port
    public void open_socket_port(String did){
        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), did + " open_socket_port");
        lock();
        // A DID not in gateway_map is ignored.
        final GatewayItem gatewayItem = gateway_map.get(did);
        if (gatewayItem != null){
            // Reopens the two socket ports after 8000 ms. mP2PID is read when the runnable runs,
            // not when it is posted.
            handler.postDelayed(() -> {
                ebeeNetGW.ebeeNetPortOpen(gatewayItem.mP2PID, 1, socket_listen_port, 0);
                ebeeNetGW.ebeeNetPortOpen(gatewayItem.mP2PID, 1, socket_send_port, 0);
            }, 1000 * 8);
        }
        unlock();
    }

    //關閉socket port
    public void close_socket_port(String did){
        ShowMessenge.DbgLogAssert(getClass().getSimpleName(), did + " close_socket_port");
        lock();
        // Closes by the stored local ports. The PORTCLOSED events that follow zero those fields
        // and may report p2p_close_port.
        final GatewayItem gatewayItem = gateway_map.get(did);
        if (gatewayItem != null){
            ShowMessenge.DbgLogAssert(getClass().getSimpleName(), did + " ebeeNetPortClose");
            // Sending port first, then listening port. A field already at zero is still passed to
            // the close call.
            ebeeNetGW.ebeeNetPortClose(gatewayItem.mP2PID, gatewayItem.mSendPort);
            ebeeNetGW.ebeeNetPortClose(gatewayItem.mP2PID, gatewayItem.mListenerPort);
        }
        unlock();
    }

    /**
     * Every method except p2p_unreg is called on the handler thread, from posted work. p2p_unreg
     * is called from WebAPIUnreg's callback.
     */
    public interface OnConnectCallBack{                                                         //連線狀態
        void p2p_init(boolean ok);                                                              //初始化
        /**
         * Sent only while the item's mP2PConnect is false.
         */
        void p2p_connecting(String did);                                                        //連線中
        /**
         * The boolean is the gateway's mP2PConnect at the time of the event.
         */
        void p2p_connect_exist(String did, boolean connect);                                    //連線已存在
        /**
         * Sent for non-deleted gateways while in the foreground. The gateway is also flagged with
         * mPasswordError.
         */
        void p2p_pwd_error(String did);                                                         //密碼錯誤
        /**
         * Sent with false when local mode is on and the gateway's mMac does not match the current
         * SSID.
         */
        void p2p_local(String did, boolean connect);                                            //在區網裡面
        void p2p_pause(String did);                                                             //暫停
        /**
         * Receives the stored P2P_Port with its p2pId updated to the resumed connection id.
         */
        void p2p_resume(P2P_Port p2p_port);                                                     //重新連線
        void p2p_connect_full(String did);                                                      //連線已滿
        void p2p_disconnect(String did);                                                        //離線
        void p2p_connect_error(String did);                                                     //連線錯誤
        void p2p_connect_error_wait(String did);                                                //連線待確認錯誤
        /**
         * p2p_open_port follows checkAllPortOpen, and p2p_open_socket follows checkSocketPortOpen
         * once a DID has had a socket port closed.
         */
        void p2p_open_port(P2P_Port p2p_port);                                                  //開啟port
        void p2p_open_socket(P2P_Port p2p_port);                                                //開啟socket
        /**
         * Sent once both mSendPort and mListenerPort are zero.
         */
        void p2p_close_port(P2P_Port p2p_port);                                                 //關閉port
        /**
         * Sent after the unbinding callback has disconnected the gateway and removed it from
         * delete_gateway_map.
         */
        void p2p_unreg(GatewayItem gatewayItem);                                                //解除綁定
    }
}
