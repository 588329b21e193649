/*
 * Holds the live state of one gateway device and connects that state to a data-bound list row.
 * connect_socket opens the voice port and installs a socket listener; its events update the power,
 * Wi-Fi, event, record, SD and light fields and are then passed on, tagged with mDID, to one
 * static OnGatewayCallBack. connect_webapi and connect_webapiSDFormat do the same for HTTP
 * replies. The set* methods and setGatewaySelf turn those fields into @Bindable values and raise
 * property changes, so they must run after the fields change for the row to redraw. The DID
 * lookups read and write the static gateway list and map kept by BltcHomeActivity.
 */
package tw.com.ralmefen.bncblegateway.model;

import android.databinding.BaseObservable;
import android.databinding.Bindable;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Socket.OnSocketConnectCallback;
import tw.com.ralmefen.bncblegateway.Socket.SocketConnect;
import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;
import tw.com.ralmefen.bncblegateway.ebeenetserver.ebeeVoiceService;
import tw.com.ralmefen.bncblegateway.httpDigest.OnWebAPIDigestCallBack;
import tw.com.ralmefen.bncblegateway.httpDigest.WebAPIDigest;
import tw.com.ralmefen.bncblegateway.httpDigest.WebAPISDFormat;

public class GatewayItem extends BaseObservable {
    public int mId = 255;
    public String mName;
    public String mMac;
    public String mDID;
    public int mP2PID;
    public String mHostAddress = "--";
    public boolean mIsShowRemove;
    public boolean mIsFull;
    public boolean mPushNotification = false;
    public boolean mEventLight = false;
    /**
     * Starts equal to NIGHT_OFF, while the auto time defaults to 7:00 and mNightLux starts equal
     * to NIGHT_LUX_LOW.
     */
    public int mNight = 0;
    public int mNightAutoH = 7,mNightAutoM = 0;
    public int   mNightLux = 3;

    public String mVersion;
    public String mHWVER;
    public String mBLEGWVER,mBLEFWVER;

    public String mBLEUID;

    public Runnable mGatewayRecycleRunnable = null;
    public Runnable mGatewayPauseDisconnect = null;
    public int mRecyclePoint = -1;
    public int mCheckPoint= 10;
    public String mP2PServer = "127.0.0.1:";
    /**
     * Set true by the socket onConnected callback; the icon setters show a live state only while
     * this, mP2PConnect and the absence of a password error all hold.
     */
    public boolean mSocket = false;
    /**
     * The socket callbacks and every icon setter check this flag before they trust socket data;
     * nothing in this class assigns it.
     */
    public boolean mP2PConnect = false;
    /**
     * Each call to connect_socket replaces this with a new instance bound to this item.
     */
    public SocketConnect socketConnect;

    public int mSensitivity = 0;

    public static final int NIGHT_OFF = 0;
    public static final int NIGHT_ON = 1;
    public static final int NIGHT_AUTO = 2;

    public static final int NIGHT_LUX_LOW = 3;
    public static final int NIGHT_LUX_MEDIUM = 5;
    public static final int NIGHT_LUX_HIGH = 8;

    public static final int GATEWAY_UNCONNECT = 0;
    public static final int GATEWAY_CONNECT = 1;
    public static final int GATEWAY_DISCONNECT = 2;

    public boolean mEventEnable = false;
    public boolean mNightLight = false;
    public boolean mEventLightON = false;

    public static final String Ip = "127.0.0.1";


    public static final String  EVENT_START = "EVENT_START";
    public static final String  EVENT_END = "EVENT_END";
    public static final String  SD_ERROR = "SD_ERROR";

    public static final int WIFI_DISCONNECT = 0;
    public static final int WIFI_CONNECT = 1;

    public static final int VIDEO_CLOSE = 0;
    public static final int VIDEO_FULL_TIME = 1;
    public static final int VIDEO_EVENT = 2;

    public static final int SENSITIVITY_LOW = 0;
    public static final int SENSITIVITY_MEDIUM = 1;
    public static final int SENSITIVITY_HIGH = 2;



    /**
     * The two transition values rank above plain on and off in setPower_resId, so an item caught
     * mid-switch shows the change icon whatever the light flags say.
     */
    public static final int POWER_OFF = 0;
    public static final int POWER_ON = 1;
    public static final int POWER_OFF_TO_ON = 2;
    public static final int POWER_ON_TO_OFF = 3;


    public static final String REC_START = "REC_START";
    public static final String REC_STOP = "REC_STOP";
    public static final String SD_MOUNT = "SD_MOUNT";
    public static final String SD_UNMOUNT = "SD_UNMOUNT";

    public static final int ALBUM = 0;
    public static final int CAPTURE = 1;

    /**
     * These codes, together with the WEBAPI, REC_STATUS, SD_STATUS, EVENT_CHANGE, NIGHT_CHANGE and
     * SOCKET_TIMEOUT values, share one number space (0 to 12, all distinct) as the type argument
     * of notifyChange, so a receiver can switch on a single int.
     */
    public static final int SOCKET_NOTIFY = 0;
    public static final int SOCKET_TIMER = 1;
    public static final int SOCKET_ADD = 2;

    public static final int EVENT_CHANGE = 10;
    public static final int NIGHT_CHANGE = 11;

    public static final int SOCKET_TIMEOUT = 12;
    public static final int REC_STATUS = 8;
    public static final int SD_STATUS = 9;
    public static final int WEBAPI_POSTCALLBACK = 3;//webapi
    public static final int WEBAPI_SD_POSTCALLBACK = 4;//webapi
    public static final int WEBAPI_GETCALLBACK = 5;//webapi
    public static final int WEBAPI_FAIL = 6;//webapi

    public static final int WEBAPI_SD_FAIL = 7;//webapi

    public int mViewMode = 0;
    public int mOrientation = 0;

    public String mUID = "UID";
    public boolean mVoice = false;
    public int mTip_Voice;
    public int mRTSPPort;
    public int mLocalPort;
    public int mSendPort;
    public int mDownloadPort;
    public int mListenerPort;
    public int mMicPort;
    /**
     * getType, getUserName and getP2PUserName split this on underscores. The default "-1" has no
     * underscore, so getType needs a real name to have been stored first.
     */
    public String mFriendlyName = "-1";
    public int mVideoStatus = 0;
    public int mPower;
    /**
     * Besides WIFI_DISCONNECT and WIFI_CONNECT, this can hold 2, which setPasswordErrorState
     * writes and setWifi_resId maps to the no-connection icon.
     */
    public int mWifi = 0;
    @Bindable
    public String did;
    @Bindable
    public String name;
    @Bindable
    public Bitmap view;
    @Bindable
    public int wifi_resId;
    @Bindable
    public int power_resId;
    @Bindable
    public int rec_resId;
    /**
     * The annotation covers all six booleans declared on the next line.
     */
    @Bindable
    public boolean event,is_show_remove,bt,event_visibility,rec_visibility,bt_visibility;
    @Bindable
    public View.OnClickListener onClickListener;
    @Bindable
    public View.OnLongClickListener onLongClickListener;
    /**
     * Each item owns its own voice service; the constructor registers its listener, and
     * connect_socket opens its port.
     */
    public ebeeVoiceService voiceServ = new ebeeVoiceService();
    public int mSelectPicture = 1;//0=Album，1=capture
    public String mPassword;
    public boolean mPasswordError=false;
    public boolean mIsDelete = false;
    public int mPosition = -1;
    public int mLen_H_Degree;
    public int mLen_V_Direct;
    /**
     * Starts as SD_MOUNT, so setRec_resId treats a new item as having a mounted card until a
     * status string arrives.
     */
    public String mSDStatus = SD_MOUNT;
    /**
     * Both stay "-1" until the socket reports an event or record string; setRec_resId picks no
     * record icon for "-1".
     */
    public String mEventStatus="-1";
    public String mRecordStatus="-1";
    public boolean mEventChange = false;
    /**
     * 0 selects the aggregate power path and hides the event, record and BT controls; any other
     * value, including the default -1, uses the first node's power and shows them.
     */
    public int mType = -1;

    public WebAPIDigest webAPIDigest;
    public WebAPISDFormat webAPISDFormat;



    /**
     * Static, so every GatewayItem shares one listener: setting it on any item replaces it for
     * all, and events from each item reach it told apart only by the DID argument.
     */
    private static OnGatewayCallBack onGatewayCallBack;
    public void setOnGatewayCallBack(OnGatewayCallBack _onGatewayCallBack){
        onGatewayCallBack = null;
        onGatewayCallBack = _onGatewayCallBack;
    }
    /**
     * The voice listener reads mDID when it fires, not when it is registered, so a DID set after
     * construction is still the one reported.
     */
    public GatewayItem() {
        voiceServ.setVoiceListener(() -> {
            if(onGatewayCallBack!=null){
                onGatewayCallBack.notifyMicReady(mDID);
            }
        });
    }

    /**
     * The mic port is opened before the socket object exists, so mMicPort must already be set.
     * Each call builds a fresh SocketConnect and listener; every listener method ends by
     * forwarding to the shared callback if one is set.
     */
    public void connect_socket(){
        ShowMessenge.DbgLog(this.getClass().getSimpleName(),mName +" connect socket");
        voiceServ.takl_open_port(this.mMicPort);
        socketConnect = new SocketConnect(this);
        socketConnect.set_SocketConnectInst(new OnSocketConnectCallback() {
            @Override
            public void notifyTriggerNode(ArrayList Nodes) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(),"GatewayItem socketnotify: "+mDID);
                // A non-zero type takes power and online state from the first node only; type 0
                // asks the socket for the combined power of all nodes.
                if(mType!=0) {
                    if (mP2PConnect && !mPasswordError && socketConnect != null &&
                            socketConnect.NODES != null) {
                        // Reads the first element of the list passed in, so this branch needs a
                        // non-empty Nodes list, while the null check above covers
                        // socketConnect.NODES.
                        if (((NodeItem) Nodes.get(0)).isPowerOn)
                            mPower = GatewayItem.POWER_ON;
                        else
                            mPower = GatewayItem.POWER_OFF;
                        // This path can raise mWifi to WIFI_CONNECT but never lowers it; an
                        // offline node leaves the previous value.
                        if (((NodeItem) Nodes.get(0)).isOnline)
                            mWifi = GatewayItem.WIFI_CONNECT;
                    }
                }
                else {
                    if (mP2PConnect && !mPasswordError && socketConnect != null &&
                            socketConnect.NODES != null) {
                        // Type 0 marks Wi-Fi connected whenever this guard passes, whatever the
                        // node states.
                        if (socketConnect.getAllPower())
                            mPower = GatewayItem.POWER_ON;
                        else
                            mPower = GatewayItem.POWER_OFF;
                        mWifi = GatewayItem.WIFI_CONNECT;
                    }

                }

                // The node list is forwarded even when the guard skipped the state update, for
                // example during a password error.
                if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifyNodeChange(mDID, Nodes);
                }
            }

            @Override
            public void notifyTriggerPairNode(ArrayList<NodeItem> nodeItemList) {
                if(onGatewayCallBack!=null){
                    onGatewayCallBack.notifyPairNode(mDID,nodeItemList);
                }
            }

            @Override
            public void notifyTriggerGroup(ArrayList Groups) {
                if(onGatewayCallBack!=null){
                    onGatewayCallBack.notifyGroupChange(mDID,Groups);
                }
            }

            @Override
            public void notifyTriggerGroupListChange(ArrayList mac_list) {
                if(onGatewayCallBack!=null){
                    onGatewayCallBack.notifyGroupListChange(mDID,mac_list);
                }
            }

            @Override
            public void notifyTriggerGroupMembers(ArrayList Members) {
                if(onGatewayCallBack!=null){
                    onGatewayCallBack.notifyGroupMemberChange(mDID,Members);
                }
            }

            @Override
            public void notifyGroupAdd(int groupID) {
                if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifyGroupAdd(mDID,groupID);
                }
            }

            @Override
            public void notifyGroupDel() {
                if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifyGroupDel(mDID);
                }
            }

            @Override
            public void notifyGroupEdit(ArrayList<GroupItem> groupItems) {
                if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifyGroupEdit(mDID,groupItems);
                }
            }

            // The timer list is not passed on; receivers get only the SOCKET_TIMER code with an
            // empty message and must read timers from the socket themselves.
            @Override
            public void notifyTriggerTimer(ArrayList Timers) {
                if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifyChange(mDID, SOCKET_TIMER,"");
                }
            }
            @Override
            public void notifyTrigger() {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "GatewayItem notifyTrigger");

                if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifyChange(mDID, SOCKET_NOTIFY,"");
                }
            }

            // The integer address travels as its decimal string, so 4660 arrives as "4660" with
            // the SOCKET_ADD code.
            @Override
            public void notifyTriggerAddLight(int Mac) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "GatewayItem notifyTriggerAddLight: "+Mac);
                if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifyChange(mDID, SOCKET_ADD,String.valueOf(Mac));
                }
            }

            // Recomputes mPower by the same type rule as node updates but leaves mWifi alone, and
            // reads socketConnect.NODES directly.
            @Override
            public void notifyTrigger(boolean isTrigger) {
                if (mP2PConnect && !mPasswordError) {
                    if (mType != 0) {
                        if ((socketConnect.NODES.get(0)).isPowerOn)
                            mPower = GatewayItem.POWER_ON;
                        else
                            mPower = GatewayItem.POWER_OFF;
                    }
                    else if(mType==0){
                        if (socketConnect.getAllPower())
                            mPower = GatewayItem.POWER_ON;
                        else
                            mPower = GatewayItem.POWER_OFF;
                    }
                }

                if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifyChange(mDID, isTrigger);
                }
            }

            // Same power refresh as the boolean trigger above, followed by forwarding the listen
            // type unchanged.
            @Override
            public void notifyTriggerListen(int listenType) {
                if (mP2PConnect && !mPasswordError) {
                    if (mType != 0) {
                        if ((socketConnect.NODES.get(0)).isPowerOn)
                            mPower = GatewayItem.POWER_ON;
                        else
                            mPower = GatewayItem.POWER_OFF;
                    }
                    else if(mType==0){
                        if (socketConnect.getAllPower())
                            mPower = GatewayItem.POWER_ON;
                        else
                            mPower = GatewayItem.POWER_OFF;
                    }
                }
                ShowMessenge.DbgLog(this.getClass().getSimpleName(),mDID +" notifyTriggerListen");
                if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifyTriggerListen(mDID, listenType);
                }
            }

            @Override
            public void notifyTriggerName() {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(),mDID +" notifyTriggerName");
                if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifyChangeName(mDID);
                }
            }

            @Override
            public void onConnected() {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), mDID +" socket connect");
                mSocket = true;

                if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifySocketConnect(mDID);
                }
            }
            // This method handles both connection faults and device status strings, matched by
            // exact, case-sensitive equality; a string that matches no group is logged and dropped
            // without any state change or forwarding.
            @Override
            public void onDisconnected(String disconnectType) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(),mDID + " alert "+disconnectType);
                // These strings are forwarded as disconnect reasons without touching any field of
                // this item.
                if (disconnectType.equals("Add Light Failed") || disconnectType.equals("Offline") ||
                        disconnectType.equals("Full") || disconnectType.equals("Not found device") ||
                        disconnectType.equals("Close connect")|| disconnectType.equals("Group Full") ||
                        disconnectType.equals("Timeout")|| disconnectType.equals("Command not complete")||
                        disconnectType.equals("Timeout check")) {
                    if(onGatewayCallBack!=null) {
                        onGatewayCallBack.disconnect(mDID,disconnectType);
                    }
                } else if (disconnectType.equals("EVENT_ENABLE") || disconnectType.equals("EVENT_DISABLE")) {
                    // mEventChange is only ever set here, never cleared, so once any enable or
                    // disable arrives it stays true. Both light flags reset because a change of
                    // event mode ends any active light.
                    mEventChange = true;
                    if (disconnectType.equals("EVENT_ENABLE"))
                        mEventEnable = true;
                    else
                        mEventEnable = false;
                    mEventLightON  = false;
                    mNightLight = false;

                    if(onGatewayCallBack!=null) {
                        onGatewayCallBack.notifyChange(mDID,EVENT_CHANGE,disconnectType);
                    }
                }
                else if (disconnectType.equals(EVENT_START) || disconnectType.equals(EVENT_END)) {
                    // Event start and end are forwarded under the REC_STATUS code, the same code
                    // as the record strings, so receivers must tell them apart by the message
                    // string.
                    if (disconnectType.equals(EVENT_END))
                        mEventLightON  = false;
                    mEventStatus = disconnectType;

                    if(onGatewayCallBack!=null) {
                        onGatewayCallBack.notifyChange(mDID,REC_STATUS,disconnectType);
                    }
                }
                else if (disconnectType.equals(REC_START) || disconnectType.equals(REC_STOP)) {
                    mRecordStatus = disconnectType;

                    if(onGatewayCallBack!=null) {
                        onGatewayCallBack.notifyChange(mDID,REC_STATUS,disconnectType);
                    }
                }
                else if (disconnectType.equals(SD_UNMOUNT) || disconnectType.equals(SD_MOUNT) || disconnectType.equals(SD_ERROR)) {
                    // SD_ERROR is stored as is; setRec_resId then counts it as not mounted and
                    // shows the SD error icon unless mVideoStatus is 0.
                    mSDStatus = disconnectType;

                    if(onGatewayCallBack!=null) {
                        onGatewayCallBack.notifyChange(mDID,SD_STATUS,disconnectType);
                    }
                }
                else if (disconnectType.equals("EVENT_NIGHT_LIGHT") || disconnectType.equals("MASTER_CHANGE") ||
                        disconnectType.equals("EVENT_ALERT_LIGHT")) {
                    // The three strings map to flags as follows: MASTER_CHANGE clears both,
                    // EVENT_NIGHT_LIGHT sets only mNightLight, EVENT_ALERT_LIGHT sets only
                    // mEventLightON, so at most one light flag is true afterwards.
                    if (disconnectType.equals("MASTER_CHANGE")) {
                        mNightLight = false;
                        mEventLightON = false;
                    }
                    else if (disconnectType.equals("EVENT_NIGHT_LIGHT")){
                        mNightLight = true;
                        mEventLightON = false;
                    }
                    else {
                        mNightLight = false;
                        mEventLightON = true;
                    }

                    if(onGatewayCallBack!=null) {
                        onGatewayCallBack.notifyChange(mDID,NIGHT_CHANGE, disconnectType);
                    }
                }

            }

            @Override
            public void notifyPairMode(boolean isPairMode) {
                // Kept on the item so the pair-mode state can be read later without waiting for
                // the next event.
                mIsPairMode = isPairMode;
                if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifyPairMode(mDID,isPairMode);
                }
            }

            @Override
            public void notifyBroadcast(boolean isBrocast) {

                if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifyBroadcast(mDID,isBrocast);
                }
            }

            @Override
            public void notifyRemoteKeyGroup(Integer[] group_ids) {

                if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifyRemoteKetGroup(mDID,group_ids);
                }

            }

            @Override
            public void notifyError() {

                if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifyError(mDID);
                }

            }

            @Override
            public void notifyOTAList(ArrayList otaList, ArrayList otaTypeList) {


                if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifyOTAList(mDID,otaList,otaTypeList);
                }

            }

            @Override
            public void notifyOTA(int type, int progress) {
                // Progress above 100 is taken as the end of the update: 100 still keeps mIsOTAMode
                // true, and 101 clears it. The two branches cover every int, so each call sets the
                // flag.
                if(progress>100){
                    mIsOTAMode = false;
                }
                else if(progress<=100){
                    mIsOTAMode = true;
                }
                if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifyOTA(mDID,type,progress);
                }
            }

            @Override
            public void notifyOTAMode(boolean isOTA) {
                if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifyOTAMode(mDID,isOTA);
                }
            }

            @Override
            public void notifyNodeGetMotion(NodeItem node) {
               if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifyNodeGetMotion(mDID,node);
               }

            }


        });

    }

    /**
     * The digest client is built from the friendly name and password held at call time; after
     * either changes, this must be called again to build a new client with the new values.
     */
    public void connect_webapi(){

        webAPIDigest  = new WebAPIDigest(mFriendlyName, mPassword);
        webAPIDigest.setOnWebAPIDigestCallBack(new OnWebAPIDigestCallBack(){

            @Override
            public void PostCallBack(String msg) {
                if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifyChange(mDID,WEBAPI_POSTCALLBACK,msg);
                }

            }

            // The keyed overload forwards the string key in place of a numeric code, using the
            // String form of notifyChange.
            @Override
            public void PostCallBack(String key, String msg) {
                if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifyChange(mDID,key,msg);
                }
            }

            @Override
            public void GetCallBack(String msg) {
                if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifyChange(mDID,WEBAPI_GETCALLBACK,msg);
                }

            }

            @Override
            public void GetSnapshot(Bitmap bp) {
                // The double negative means "no password error": snapshots are dropped while the
                // password is flagged wrong.
                if(!mPasswordError==true) {
                    if (onGatewayCallBack != null) {
                        onGatewayCallBack.notifyGetSnapshot(mDID,bp);
                    }
                }
            }

            @Override
            public void GetRecPhoto(String path,Bitmap bp){
                ShowMessenge.DbgLog(this.getClass().getSimpleName(),"GatewayItem fileName: " + path);
                if(!mPasswordError==true) {
                    if (onGatewayCallBack != null) {
                        // The file path is passed where other calls pass the DID, so the receiver
                        // gets the path as its first argument.
                        onGatewayCallBack.notifyGetSnapshot(path, bp);
                    }
                }
            }

            @Override
            public void Fail(String msg) {
                if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifyChange(mDID,WEBAPI_FAIL,msg);
                }
            }



        });
    }

    /**
     * Sends the format request right away with the given mode, then attaches the listener; only
     * post replies and failures are forwarded, under the SD-specific codes.
     */
    public void connect_webapiSDFormat(String user, String pwd, int mode){

        webAPISDFormat = new WebAPISDFormat(mPassword);
        webAPISDFormat.requestCommand(user,pwd,mode);

        webAPISDFormat.setOnWebAPIDigestCallBack(new OnWebAPIDigestCallBack(){

            @Override
            public void PostCallBack(String msg) {
                if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifyChange(mDID,WEBAPI_SD_POSTCALLBACK,msg);
                }

            }

            // Key, get, snapshot and photo replies are ignored for the SD format client.
            @Override
            public void PostCallBack(String key, String msg) {

            }

            @Override
            public void GetCallBack(String msg) {

            }

            @Override
            public void GetSnapshot(Bitmap bp) {

            }

            @Override
            public void GetRecPhoto(String path,Bitmap bp){

            }

            @Override
            public void Fail(String msg) {
                if(onGatewayCallBack!=null) {
                    onGatewayCallBack.notifyChange(mDID,WEBAPI_SD_FAIL,msg);
                }
            }



        });
    }

    /**
     * Refreshes every bound field from the current model state in one pass. Call it after changing
     * mWifi, mPower, mSDStatus and the related fields so the row matches the model.
     */
    public void setGatewaySelf() {
        setName();
        setWifi_resId();
        setEvent();
        setPower_resId();
        setRec_resId();
        setIs_show_remove();
        setBt();
        // The three visibility flags are plain assignments with no change notice, unlike the
        // setters called above.
        if(mType!=0){
            event_visibility = true;
            rec_visibility = true;
            bt_visibility = true;
        }
        else{
            event_visibility = false;
            rec_visibility = false;
            bt_visibility = false;
        }

    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        this.onLongClickListener = listener;

    }

    /**
     * Looks up the given DID in the shared map rather than checking this item; an unknown DID
     * reads as not deleted.
     */
    public boolean ismIsDelete(String did){
        GatewayItem item = BltcHomeActivity.mGatewayMap.get(did);
        if(item!=null){
            return item.mIsDelete;
        }
        return false;
    }

    /**
     * Returns false when the shared map is null or has no entry for the item's DID; otherwise it
     * replaces both the list slot and the map entry so the two stay in step.
     */
    public Boolean setGatewayItemByDID(GatewayItem item){
        if(BltcHomeActivity.mGatewayMap==null)
            return false;
        if(BltcHomeActivity.mGatewayMap.get(item.mDID)==null)
            return false;

        // item.mPosition must be a valid index into the shared list; the default -1 would make
        // List.set throw.
        BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
        BltcHomeActivity.mGatewayMap.put(item.mDID, item);
        return true;
    }

    /**
     * Writing 2 to mWifi makes setWifi_resId show the no-connection icon on both of its branches.
     */
    public void setPasswordErrorState(){
        mPasswordError = true;
        mWifi = 2;
    }

    /**
     * mWifi goes back to WIFI_CONNECT only when P2P is connected; otherwise it keeps its previous
     * value, such as the 2 from a password error.
     */
    public void setPasswordCorrect(){
        mPasswordError = false;
        if(mP2PConnect == true)
            mWifi = GatewayItem.WIFI_CONNECT;
    }

    /**
     * Builds a multi-line key: value dump that starts with a newline, one field per line.
     */
    @Override
    public String toString() {
        String str = "";
        str += "\n" + "mName: " + mName + "\n";
        str += "mType: " + mType + "\n";
        str += "mFriendlyName: " + mFriendlyName + "\n";
        str += "mPassword: " + mPassword + "\n";
        str += "mTimeZone: " + mTimeZone + "\n";
        str += "mIsDelete: " + mIsDelete + "\n";
        str += "mPosition: " + mPosition + "\n";
        str += "mPower: " + mPower + "\n";
        str += "mWifi: " + mWifi + "\n";
        str += "mMac: " + mMac + "\n";
        str += "mLocalPort: " + mLocalPort + "\n";
        str += "mRTSPPort: " + mRTSPPort + "\n";
        str += "mSendPort: " + mSendPort + "\n";
        str += "mDownloadPort: " + mDownloadPort + "\n";
        str += "mMicPort: " + mMicPort + "\n";
        str += "mListenerPort: " + mListenerPort + "\n";
        str += "mDID: " + mDID + "\n";
        str += "mP2PID: " + mP2PID + "\n";
        str += "mHostAddress: " + mHostAddress + "\n";
        str += "mVoice: " + mVoice + "\n";
        str += "mSelectPicture: " + mSelectPicture + "\n";
        str += "mVideoStatus: " + mVideoStatus + "\n";
        str += "mNight: " + mNight + "\n";
        str += "mNightLux: " + mNightLux + "\n";
        str += "mPushNotification: " + mPushNotification + "\n";
        str += "mEventLight: " + mEventLight + "\n";
        str += "mVersion: " + mVersion + "\n";
        str += "mHWVER: " + mHWVER + "\n";
        str += "mBLEGWVER: " + mBLEGWVER + "\n";
        str += "mBLEFWVER: " + mBLEFWVER + "\n";
        str += "mNightAutoH: " + mNightAutoH + "\n";
        str += "mNightAutoM: " + mNightAutoM + "\n";
        str += "mSDStatus: " + mSDStatus + "\n";
        str += "mEventStatus: " + mEventStatus + "\n";
        str += "mRecordStatus: " + mRecordStatus + "\n";
        str += "mEventChange: " + mEventChange + "\n";
        str += "mEventEnable: " + mEventEnable + "\n";
        str += "mNightLight: " + mNightLight + "\n";

        return str;
    }

    /**
     * Linear scan of the shared list that returns the first index whose DID equals the argument,
     * or -1 when none does. Every stored item needs a non-null mDID for equals to be called.
     */
    public int getPositionByDID(String did){
        int pos = -1;
        for(int i=0 ; i<BltcHomeActivity.mGatewayItems.size() ; i++){
            if(BltcHomeActivity.mGatewayItems.get(i).mDID.equals(did)){
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * Takes the second underscore-separated part of mFriendlyName and parses its second character
     * as a digit. For "cam_X3ab" the part is "X3ab", substring(1,2) is "3", and the result is 3.
     * If there is no underscore, the part is shorter than two characters or that character is not
     * a digit, it throws.
     */
    public int getType(){
        String[] tmp = mFriendlyName.split("_");
        int type = Integer.parseInt(tmp[1].substring(1, 2));
        return type;
    }

    /**
     * Returns the text before the first underscore with spaces turned into underscores: "my
     * cam_X3" gives "my_cam", while getP2PUserName gives "my cam".
     */
    public String getUserName(){
        String[] tmp = mFriendlyName.split("_");
        return tmp[0].replace(" ", "_");
    }

    public String getP2PUserName(){
        String[] tmp = mFriendlyName.split("_");
        return tmp[0];
    }

    /**
     * Joins the P2P user name, MAC, hardware version, type and DID as name//mac/hw/type/did; null
     * fields appear as the text "null".
     */
    public String provideStr(){
        String s = getP2PUserName() + "//" + mMac + "/" + mHWVER + "/" + mType + "/" + mDID;
        if (s.equals(""))
            s = null;
        return s;
    }

    /**
     * The mesh name is the first 8 characters of mBLEUID and getMeshPwd takes characters 8 to 15,
     * so mBLEUID must hold at least 16 characters. For "ABCDEFGH12345678" they give "ABCDEFGH" and
     * "12345678".
     */
    public String getMeshName() {

        String name = "";
        name = mBLEUID.substring(0, 8);
        return name;
    }

    public String getMeshPwd() {
        String pwd = "";
        pwd = mBLEUID.substring(8, 16);
        return pwd;
    }

    /**
     * Each setter stores the value in its bound field and then notifies that field's binding id,
     * so observers refresh only that property.
     */
    public void setDid(String did) {
        this.did = did;
        notifyPropertyChanged(25); // did
    }

    public void setName() {
        this.name = mName;
        notifyPropertyChanged(23); // name
    }

    public void setView(Bitmap view){
        this.view = view;
        notifyPropertyChanged(9); // view
    }

    /**
     * When the item is fully live, each of the three mWifi states has its own icon. Otherwise
     * disconnected and connected both show the plain icon and only 2 shows no connection. Any
     * other mWifi value leaves wifi_resId as it was.
     */
    public void setWifi_resId(){
        if(mPasswordError== false && mP2PConnect == true && mSocket == true) {
            switch (mWifi) {
                case WIFI_DISCONNECT:
                    wifi_resId = R.drawable.icon_wifi;
                    break;
                case WIFI_CONNECT:
                    wifi_resId = R.drawable.icon_wifi_connecting;
                    break;
                // 2 is the state written by setPasswordErrorState.
                case 2:
                    wifi_resId = R.drawable.icon_wifi_no_connected;
                    break;
            }
        }
        else{
            switch (mWifi) {
                case WIFI_DISCONNECT:
                    wifi_resId = R.drawable.icon_wifi;
                    break;
                case WIFI_CONNECT:
                    wifi_resId = R.drawable.icon_wifi;
                    break;
                case 2:
                    wifi_resId = R.drawable.icon_wifi_no_connected;
                    break;
            }
        }
        notifyPropertyChanged(14); // wifi_resId
    }

    /**
     * The event toggle is on only when events are enabled, Wi-Fi reads 1, the password is
     * accepted, P2P is up and the socket is connected; failing any one of these turns it off.
     */
    public void setEvent(){
        if(mEventEnable == true && mWifi==1 && mPasswordError==false && mP2PConnect == true && mSocket == true)
            event = true;
        else
            event = false;
        notifyPropertyChanged(13); // event
    }

    public void setRec_resId(){
        if(mP2PConnect == true && mWifi==1 && mPasswordError==false && mSocket == true) {

            // A mounted card, or a video status of 0, shows the record state; otherwise the SD
            // error icon is shown.
            if (mSDStatus.equals(SD_MOUNT) || mVideoStatus == 0) {
                // A record status that is neither REC_START nor REC_STOP, such as the initial
                // "-1", leaves rec_resId unchanged.
                if (mRecordStatus.equals(REC_START))
                    rec_resId = R.drawable.cl_rec_list_press;
                else if (mRecordStatus.equals(REC_STOP))
                    rec_resId = R.drawable.cl_rec_list_nonpress;
            }
            else
                rec_resId = R.drawable.cl_rec_list_sd_error;
        }
        else
            rec_resId = R.drawable.cl_rec_list_nonpress;
        notifyPropertyChanged(5); // rec_resId
    }

    /**
     * When the item is live, the checks run in priority order: transitions, night light, alert
     * light, then plain on or off. For example, mPower POWER_OFF with mNightLight true gives
     * cl_power_press. Outside the live state the plain power icon is always shown.
     */
    public void setPower_resId(){
        if(mWifi==1 && mPasswordError==false && mP2PConnect == true && mSocket == true) {
            if (mPower == POWER_OFF_TO_ON)
                power_resId = R.drawable.cl_power_change;
            else if (mPower == POWER_ON_TO_OFF)
                power_resId = R.drawable.cl_power_press_change;
            else if (mNightLight == true)
                power_resId = R.drawable.cl_power_press;
            else if (mEventLightON == true)
                power_resId = R.drawable.cl_power_press;
            else if (mPower == POWER_ON)
                power_resId = R.drawable.cl_power_press;
            else if (mPower == POWER_OFF) {
                power_resId = R.drawable.cl_power;
            }
        }
        else
            power_resId = R.drawable.cl_power;

        notifyPropertyChanged(3); // power_resId
    }

    /**
     * Uses the same five-condition live test as setPower_resId, without the event check that
     * setEvent adds.
     */
    public void setBt() {
        if(mWifi==1 && mPasswordError==false && mP2PConnect == true && mSocket == true)
            bt = true;
        else
            bt = false;
        notifyPropertyChanged(10); // bt
    }

    /**
     * Copies the model flag into its bound field; callers set mIsShowRemove first and then call
     * this.
     */
    public void setIs_show_remove(){
        is_show_remove = mIsShowRemove;
        notifyPropertyChanged(11); // is_show_remove
    }

    //gateway default info
    public boolean mIsPairMode = false;
    /**
     * Set by the socket OTA progress callback; mIsPairMode just above is set by the pair-mode
     * callback.
     */
    public boolean mIsOTAMode = false;
    public boolean mP2PRun = false;
    public String mTimeZone = "";
    public int mWifiStatus = 0;
    public int mSocketRetry = 2;
    public int   mForce_day_night_mode = 0;

}
