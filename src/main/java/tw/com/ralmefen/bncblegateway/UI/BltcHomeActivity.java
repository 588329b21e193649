/*
 * Shows the user's gateways as a list and keeps each row's connection state up to date. onCreate
 * fills the static mGatewayItems and mGatewayDeleteItems lists, and their maps keyed by DID, from
 * the local database once per process. initView runs on every onStart and copies the active list
 * into an observable list that backs the adapter, so replacing an element there redraws its row.
 * P2P callbacks from the base class, and OnGatewayCallBack instances attached in onResume, change
 * items in place under the shared gateway_lock and write them back at their mPosition. After the
 * first full scroll callback, the visible range is passed to connectP2P and a one-second tick
 * starts; it rechecks visible connections and disconnects gateways whose rows were recycled, until
 * onStop.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.databinding.ObservableArrayList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zenribex.sdk.FisheyeSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.ExternalStorage.ExternalStorage;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.httpDigest.GatewaySetting;
import tw.com.ralmefen.bncblegateway.model.DynamicChangeCallback;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.OnGatewayCallBack;
import tw.com.ralmefen.bncblegateway.model.PhoneInfo;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;
import tw.com.ralmefen.libebeenetgw.ebeeNetGW;

/**
 * The gateway lists, maps, lock and several flags are static, so they outlive any one instance and
 * are shared with every other instance and with other screens that read them. The instance fields
 * hold only view and dialog state for the current screen.
 */
public class BltcHomeActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    /**
     * Request code passed to every startActivityForResult that opens a gateway detail screen.
     * onActivityResult does not check the request code, so it handles every returning screen the
     * same way.
     */
    public static final int gatewayRequestCode = 255;
    /**
     * Intent extra key under which startGatewayView passes the selected gateway's mHWVER.
     */
    public static final String HWVERSION = "HWVER";

    /**
     * Used only by startConfig. Both handlers are created while the activity is constructed, so
     * they post to the main thread's looper.
     */
    private Handler mHandler = new Handler();
    Handler handler = new Handler();
    /**
     * Blocks repeated taps on the add button. It is set before addNewGateway and cleared in
     * onActivityResult when any child screen returns.
     */
    public static boolean clickEvent;
    private static BltcHomeActivity bltcHomeActivity;
    /**
     * Set by addNewGateway. While it is true, ebee_p2p_connect_error does not request a new
     * connection for the failed gateway.
     */
    public static boolean p2pPause;
    /**
     * Becomes true only after deinitRunnable has run ebeeNetDeinit. onActivityResult then calls
     * NetInit and clears it, so each deinit is paired with exactly one re-init.
     */
    public static boolean gw_init;
    /**
     * True while the change-password dialog is open. During that time, rows moved to the scrap
     * heap do not arm a recycle disconnect.
     */
    private boolean changePwdShow;
    private boolean lightControlShow;
    /**
     * One-shot trigger for the first connect pass in onScroll. It is re-armed by onCreate,
     * isBackstage and a RESULT_OK from a child screen.
     */
    boolean firstVisible;
    /**
     * Once any child screen has returned, the first-visible connect pass in onScroll waits 3000 ms
     * before running, instead of running at once.
     */
    boolean activityResult;
    private ListView gatewayList;
    /**
     * Updated from the scroll listener. The connect-check tick does its work only while this
     * equals SCROLL_STATE_IDLE.
     */
    int listScrollState;
    /**
     * First visible row, saved before a child screen opens and restored by initView on the next
     * onStart. A value of -1 means nothing is to be restored.
     */
    private int selectItemPosition;
    /**
     * Built once and reposted on every idle scroll state. It reads the listener's first and count
     * fields when it runs, not when it was posted.
     */
    Runnable connectRunnable;
    /**
     * Static, so the null check in p2p_connect_check sees the runnable of any instance. onStop
     * resets it to null.
     */
    private static Runnable connect_check_runnable;
    /**
     * Countdown in ticks from 10 to 1. At 1, the visible connection check runs and the count
     * starts again at 10.
     */
    private int checkConnectPoint;

    private RelativeLayout floatLayoutView;
    private RelativeLayout aboveFloatLayout, belowFloatLayout;

    private BrightnessAndColorTemperature brightnessAndColorTemperature;
    private BrightnessAndColorTemperature.OnChangedListener onChangedListener;
    private BrightnessAndColorTemperature.OnTouchEventListener touchEventListener;
    /**
     * While true, brightness pushed from the gateway is not applied to the slider, so an update
     * cannot move the slider under the user's finger. The touch listener clears it 2000 ms after
     * the finger lifts.
     */
    private boolean brightnessPress;
    private boolean colorTemperaturePress;
    private Runnable pressBrRunnable, pressCtRunnable;

    /**
     * lightGateway is the gateway the floating slider panel controls, and null when the panel is
     * closed. changePwdGateway is passed once to the next connection check and then cleared.
     */
    private GatewayItem lightGateway, changePwdGateway;

    private DBItem dbItem;
    private EBEEDB eBEEDB;
    private BltcDialogConfirm dialogConfirm;
    private BltcDialogMessage dialogMessage;
    private BltcBusyDialog busyDialog;
    private BltcDialogChangePassword dialogChangePassword;
    /**
     * Runs each gateway's mGatewayRecycleRunnable when its recycle countdown reaches 1.
     */
    private Handler recycleHandler;
    private Context mContext;
    /**
     * Pending network deinit posted by addNewGateway. onActivityResult removes it if the child
     * returns before it runs.
     */
    private Runnable deinitRunnable;
    private GestureDetectorCompat mDetector;

    private BltcGatewayBindingIconListAdapter gatewayBindingIconListAdapter;
    /**
     * Rebuilt from mGatewayItems in each initView. Its index must match each item's mPosition,
     * because every update writes an item back with set(item.mPosition, item).
     */
    public static ObservableArrayList<GatewayItem> gatewayItemObservableArrayList;
    /**
     * Both lists are filled in onCreate with contiguous positions starting at 0. Each item's
     * mPosition is its index in its own list.
     */
    public static ArrayList<GatewayItem> mGatewayDeleteItems, mGatewayItems;
    /**
     * Keyed by mDID and holding the same objects as the lists. Nearly every callback looks a
     * gateway up here by DID and then reaches the list through mPosition.
     */
    public static HashMap<String, GatewayItem> mGatewayDeleteMap, mGatewayMap;

    /**
     * One static lock shared by every instance, guarding the static lists and maps. It is a
     * ReentrantReadWriteLock, so a thread that already holds the read lock blocks forever if it
     * asks for the write lock. Code that takes the write lock must not run inside a read-locked
     * section.
     */
    public final static ReadWriteLock gateway_lock = new ReentrantReadWriteLock();
    private final Lock read_lock = gateway_lock.readLock();
    private final Lock write_lock = gateway_lock.writeLock();

    /**
     * Static, so FisheyeSDK.initialize runs only once per process, in the first onCreate.
     */
    private static FisheyeSDK.Configuration configuration;

    /**
     * Set in onResume and cleared in onStop. p2p_connect_check does nothing while it is false, so
     * delayed calls that fire after onStop cannot restart the tick.
     */
    public static boolean p2pCheck;

    /**
     * Returns the instance most recently passed through onCreate, or null if onCreate has not run
     * yet in this process.
     */
    public static BltcHomeActivity get_BltcHomeActivityInstance() {
        return bltcHomeActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_home);

        // The fisheye settings describe a 1920 by 1920 frame whose circle is centred in the frame.
        // 1920 / 2 gives 960 for circleX, circleY and radius.
        if (configuration == null) {
            configuration = new FisheyeSDK.Configuration();
            configuration.videoWidth = 1920;
            configuration.videoHeight = 1920;
            configuration.defaultViewModel = 1;
            configuration.circleX = 1920 / 2;
            configuration.circleY = 1920 / 2;
            configuration.radius = 1920 / 2;
            FisheyeSDK.initialize(configuration);
        }

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Communication mode with the speakerphone on is set on every onCreate and is never undone
        // in this class.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
        activityResult = false;
        gw_init = false;
        firstVisible = true;
        changePwdShow = false;
        lightControlShow = false;
        clickEvent = false;
        // Published before any dialog or database access, so get_BltcHomeActivityInstance returns
        // this instance from here on.
        bltcHomeActivity = this;
        listScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        selectItemPosition = -1;
        mContext = BltcHomeActivity.this;
        changePwdGateway = null;
        recycleHandler = new Handler();
        // DB access object and a DBItem used to convert between database rows and GatewayItem.
        // dbItem is reassigned later by the phone-info loops and by parseJson.
        eBEEDB = new EBEEDB(mContext);
        dbItem = new DBItem();

        // Created only when null. A later onCreate in the same process keeps the existing lists
        // and maps along with their contents.
        if (mGatewayDeleteItems == null)
            mGatewayDeleteItems = new ArrayList<>();

        if (mGatewayDeleteMap == null)
            mGatewayDeleteMap = new HashMap<>();

        if (mGatewayMap == null)
            mGatewayMap = new HashMap<>();

        if (mGatewayItems == null)
            mGatewayItems = new ArrayList<>();

        dialogConfirm = new BltcDialogConfirm(mContext);
        dialogMessage = new BltcDialogMessage(mContext);
        busyDialog = new BltcBusyDialog(mContext);
        dialogChangePassword = new BltcDialogChangePassword(mContext);

        // Rows are loaded only when the in-memory active list is empty and the database has rows.
        // Otherwise the lists left by an earlier instance are used as they are.
        ArrayList<DBItem> dbItems = eBEEDB.getGateway();
        if (mGatewayItems.size() <= 0 && dbItems.size() > 0) {
            GatewayItem gatewayItem;
            int mDeleteCount = 0, mCount = 0;
            // Each row goes to the active or the deleted list depending on mIsDelete, and separate
            // counters keep positions contiguous within each list. Later rows whose DID is already
            // in mGatewayMap are skipped. For example, rows A active, B deleted, A active, C
            // active give mGatewayItems [A at 0, C at 1] and mGatewayDeleteItems [B at 0].
            for (int i = 0; i < dbItems.size(); i++) {
                gatewayItem = dbItem.getGatewayJsonParse(dbItems.get(i));
                // mType is filled from getType() so that later code can branch on the field
                // directly.
                gatewayItem.mType = gatewayItem.getType();

                if (i == 0) {
                    if (gatewayItem.mIsDelete) {
                        gatewayItem.mPosition = mDeleteCount;
                        mGatewayDeleteItems.add(gatewayItem);
                        mGatewayDeleteMap.put(gatewayItem.mDID, gatewayItem);
                        mDeleteCount++;
                    } else {
                        gatewayItem.mPosition = mCount;
                        mGatewayItems.add(gatewayItem);
                        mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                        mCount++;
                    }
                } else if (mGatewayMap.get(gatewayItem.mDID) == null) {
                    if (gatewayItem.mIsDelete) {
                        gatewayItem.mPosition = mDeleteCount;
                        mGatewayDeleteItems.add(gatewayItem);
                        mGatewayDeleteMap.put(gatewayItem.mDID, gatewayItem);
                        mDeleteCount++;
                    } else {
                        gatewayItem.mPosition = mCount;
                        mGatewayItems.add(gatewayItem);
                        mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                        mCount++;
                    }
                }
            }
        }

        // If several phone-info rows exist, the loop keeps only the last one.
        if (BltcWelcomeActivity.mPhoneInfo == null) {
            ArrayList<DBItem> phoneInfoItems = eBEEDB.getPhoneInfo();
            if (phoneInfoItems.size() > 0) {
                for (int i = 0; i < phoneInfoItems.size(); i++) {
                    dbItem = phoneInfoItems.get(i);
                    BltcWelcomeActivity.mPhoneInfo = dbItem.getPhoneInfoJsonParse(dbItem);
                }
            }
        }

        ShowMessenge.DbgLog(getClass().getSimpleName(), "mGatewayItems");
        // LOCAL is set to true when any gateway's mMac equals the current SSID. This loop never
        // sets it back to false.
        for (GatewayItem item : mGatewayItems) {
            if (eBEEApplication.SSID.equals(item.mMac))
                eBEEApplication.LOCAL = true;
            ShowMessenge.DbgLog(getClass().getSimpleName(), "\n" + item.mName);
        }

        ShowMessenge.DbgLog(getClass().getSimpleName(), "mGatewayDeleteItems");
        for (GatewayItem item : mGatewayDeleteItems) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "\n" + item.mName);
        }

        // Only the add button gets its listener here. The float layouts get theirs in initView.
        ImageView new_gateway = findViewById(R.id.image_add_new_gateway);
        new_gateway.setOnClickListener(this);
    }

    @Override
    protected void ebee_notifyPairMode(String mac, boolean pair) {

    }

    @Override
    protected void ebee_notifyOTAMode(String mac, boolean OTA) {

    }

    @Override
    protected void ebee_p2p_connect_full(String did, int type) {
        // The item is looked up here without the lock. The row update is posted to the main thread
        // and takes the write lock there. An mPosition of -1 means the item has no row, so no
        // update is made.
        super.ebee_p2p_connect_full(did, type);
        GatewayItem item = mGatewayMap.get(did);
        if (item != null) handler.post(new Runnable() {
            @Override
            public void run() {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "position: " + item.mPosition);
                writeLock();
                if (item.mPosition != -1)
                    gatewayItemObservableArrayList.set(item.mPosition, item);
                writeUnlock();
            }
        });
    }

    @Override
    protected void ebee_p2p_disconnect(String did, int type) {
        // The item object is written back to both collections unchanged, which keeps them pointing
        // at the same object. The posted set only redraws the row and runs after the write lock
        // has been released.
        writeLock();
        GatewayItem item = mGatewayMap.get(did);
        if (item != null) {
            mGatewayItems.set(item.mPosition, item);
            mGatewayMap.put(item.mDID, item);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "position: " + item.mPosition);
                    if (item.mPosition != -1)
                        gatewayItemObservableArrayList.set(item.mPosition, item);
                }
            });
        }
        writeUnlock();
    }

    @Override
    protected void ebee_p2p_connect_error(String did, int type) {
        super.ebee_p2p_connect_error(did, type);
        // The row is marked as error (mWifi 2) first. A new connection is requested only when no
        // gateway matched the local SSID in onCreate and P2P has not been paused by addNewGateway.
        setGatewayWifiStatus(did, "error");
        if (!eBEEApplication.LOCAL) {
            if (!p2pPause)
                eBEEApplication.connectP2P.set_p2p_connect(did);
        }
    }

    @Override
    protected void ebee_p2p_connect_error_wait(String did, int type) {
        super.ebee_p2p_connect_error_wait(did, type);
        // Only the row status changes. Unlike ebee_p2p_connect_error, no reconnect is requested.
        setGatewayWifiStatus(did, "error");
    }

    @Override
    protected void ebee_p2p_pause(String did, int type) {
        super.ebee_p2p_pause(did, type);
        // The "pause" string makes setGatewayWifiStatus set mWifi to 0 instead of 2.
        setGatewayWifiStatus(did, "pause");
    }

    @Override
    protected void ebee_open_port(P2P_Port p2P_port) {
        super.ebee_open_port(p2P_port);
        // When the port opens, the phone info is sent and then the gateway config is requested,
        // both while holding the read lock. Neither method takes the write lock, so they can
        // safely run inside it.
        readLock();
        GatewayItem item = mGatewayMap.get(p2P_port.did);
        if (item != null) {
            sendPhoneInfo(item);
            startConfig(item);
        }
        readUnlock();
    }

    @Override
    protected void ebee_p2p_resume(P2P_Port p2P_port) {
        super.ebee_p2p_resume(p2P_port);
        readLock();
        GatewayItem item = mGatewayMap.get(p2P_port.did);
        // The lambda runs after readUnlock, so the observable-list write happens outside the lock.
        if (item != null) handler.post(() -> {
            gatewayItemObservableArrayList.set(item.mPosition, item);
        });
        readUnlock();
    }

    @Override
    protected void ebee_p2p_pwd_error(String did) {
        super.ebee_p2p_pwd_error(did);
        readLock();
        if (mGatewayMap != null) {
            GatewayItem item = mGatewayMap.get(did);
            if (item != null) {
                // The item is marked as having a password error, and its row is redrawn on the
                // main thread.
                item.setPasswordErrorState();
                handler.post(() -> {
                    gatewayItemObservableArrayList.set(item.mPosition, item);
                });
            }
        }
        readUnlock();
    }

    @Override
    protected void ebee_p2p_connect_exist(String did, boolean exist) {
        super.ebee_p2p_connect_exist(did, exist);
        readLock();
        if (mGatewayMap != null) {
            GatewayItem item = mGatewayMap.get(did);
            if (item != null) {
                int position = item.mPosition;
                // Only a lost connection acts: the row is redrawn and connectP2P is asked to
                // disconnect the gateway's position. A true exist flag changes nothing.
                if (!exist) {
                    gatewayItemObservableArrayList.set(item.mPosition, item);
                    if (eBEEApplication.connectP2P != null)
                        eBEEApplication.connectP2P.set_gateway_disconnect(position);
                }
            }
        }
        readUnlock();
    }

    @Override
    protected void ebee_p2p_local(String did, boolean local) {
        super.ebee_p2p_local(did, local);
        readLock();
        if (mGatewayMap != null) {
            GatewayItem item = mGatewayMap.get(did);
            if (item != null) {
                gatewayItemObservableArrayList.set(item.mPosition, item);
            }
        }
        readUnlock();
    }

    @Override
    protected void ebee_p2p_connecting(final String did, final int type) {
        super.ebee_p2p_connecting(did, type);
        writeLock();
        GatewayItem item = mGatewayMap.get(did);
        if (item != null) {
            mGatewayItems.set(item.mPosition, item);
            mGatewayMap.put(item.mDID, item);
            handler.post(() -> {
                GatewayItem item1 = mGatewayMap.get(did);
                if (item1 != null) {
                    item1.mWifi = 0;
                    mGatewayItems.set(item1.mPosition, item1);
                    mGatewayMap.put(item1.mDID, item1);
                    gatewayItemObservableArrayList.set(item1.mPosition, item1);
                }
            });
        }
        writeUnlock();
    }

    /**
     * Any status other than the exact string "pause" sets mWifi to 2. For example,
     * ebee_p2p_connect_error passes "error" and gets 2. The write lock covers only the lookup and
     * the posting, and the posted block updates the item without the lock.
     */
    public void setGatewayWifiStatus(String did, String pause) {
        writeLock();
        GatewayItem item = mGatewayMap.get(did);
        if (item != null) {
            mGatewayItems.set(item.mPosition, item);
            mGatewayMap.put(item.mDID, item);
            handler.post(() -> {
                GatewayItem item1 = mGatewayMap.get(did);
                if (item1 != null) {
                    if (pause.equals("pause"))
                        item1.mWifi = 0;
                    else
                        item1.mWifi = 2;
                    mGatewayItems.set(item1.mPosition, item1);
                    mGatewayMap.put(item1.mDID, item1);
                    gatewayItemObservableArrayList.set(item1.mPosition, item1);
                }
            });
        }
        writeUnlock();
    }

    /**
     * Every touch reaches the gesture detector before normal dispatch, so a fling across a row is
     * seen even when the row's own views consume the touch. mDetector is created in initView,
     * which runs on onStart.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        this.mDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Turns a horizontal fling over a row into showing or hiding that gateway's remove control, by
     * setting mIsShowRemove and writing the item back.
     */
    private class SwipeOnItemListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * The fling must move less than 108 px vertically and faster than 1500 px/s horizontally.
         * GestureDetector reports velocity in pixels per second.
         */
        static final int DELTAIL_Y_THRESHOLD = 108;
        static final int VELOCITY_X_THRESHOLD = 1500;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            //get child view position in listview
            if (e1 == null || e2 == null) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "null event");
                return false;
            }

            // The list's on-screen origin is subtracted from the down event's coordinates to get a
            // point inside the list. For example, a touch at (300, 900) with the list at (0, 200)
            // gives (300, 700). pointToPosition returns -1 when no row lies there.
            int[] listViewCoords = new int[2];
            gatewayList.getLocationOnScreen(listViewCoords);//get listview position (view_x, view_y)
            int x = (int) (e1.getX() - listViewCoords[0]); //cell view position in listview position
            int y = (int) (e1.getY() - listViewCoords[1]);
            int position = gatewayList.pointToPosition(x, y); //down position of the item
            // Measured from the down event to the up event, so a diagonal swipe of 150 px
            // vertically fails the 108 px limit and is ignored.
            int deltaY = (int) (e1.getY() - e2.getY());
            if (Math.abs(deltaY) < DELTAIL_Y_THRESHOLD && position >= 0) {
                if (Math.abs(velocityX) > VELOCITY_X_THRESHOLD) {
                    // A rightward fling (positive velocity) hides the remove control and a
                    // leftward one shows it. For example, -2000 px/s shows it, and 1000 px/s is
                    // below the threshold and changes nothing.
                    if (velocityX > 0) {
                        writeLock();
                        // The row position indexes mGatewayItems directly. This holds only while
                        // the adapter's list and mGatewayItems keep the same order.
                        GatewayItem item = mGatewayMap.get(mGatewayItems.get(position).mDID);
                        if (item != null) {
                            item.mIsShowRemove = false;
                            mGatewayMap.put(item.mDID, item);
                            mGatewayItems.set(position, item);
                            gatewayItemObservableArrayList.set(position, item);
                        }
                        writeUnlock();
                    } else {
                        writeLock();
                        GatewayItem item = mGatewayMap.get(mGatewayItems.get(position).mDID);
                        if (item != null) {
                            item.mIsShowRemove = true;
                            mGatewayMap.put(item.mDID, item);
                            mGatewayItems.set(position, item);
                            gatewayItemObservableArrayList.set(position, item);
                        }
                        writeUnlock();
                    }
                    // dispatchTouchEvent ignores this return value, so the touch still goes on to
                    // the list after a handled fling.
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void isBackstage() {
        // Re-arms the one-shot connect pass so the next full onScroll after returning to the
        // foreground requests connections again.
        firstVisible = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The whole list setup runs on every onStart, so the adapter and observable list are
        // rebuilt each time the screen becomes visible.
        initView();
    }

    private void initView() {
        mDetector = new GestureDetectorCompat(this, new SwipeOnItemListener());

        floatLayoutView = findViewById(R.id.layout_float_view);
        floatLayoutView.setOnClickListener(this);
        aboveFloatLayout = findViewById(R.id.layout_above_float);
        belowFloatLayout = findViewById(R.id.layout_below_float);
        aboveFloatLayout.setOnClickListener(this);
        belowFloatLayout.setOnClickListener(this);
        // onStart runs on the UI thread, where runOnUiThread executes immediately. The panel is
        // therefore hidden before initView continues.
        runOnUiThread(() -> {
            floatLayoutView.setVisibility(View.INVISIBLE);
            aboveFloatLayout.setVisibility(View.GONE);
            belowFloatLayout.setVisibility(View.GONE);
        });

        LinearLayout brightnessAndTemperatureLayout = findViewById(R.id.sub_brightness_and_temperature);
        brightnessAndColorTemperature = new BrightnessAndColorTemperature();
        brightnessAndColorTemperature.initView(brightnessAndTemperatureLayout);
        brightnessAndColorTemperature.setBrightnessBubbleOff();

        setOnChangedListener();
        brightnessAndColorTemperature.setOnChangedListener(onChangedListener);
        setTouchEventListener();
        brightnessAndColorTemperature.setOnTouchEventListener(touchEventListener);

        // A fresh observable list holding the same item objects in the same order, so each item's
        // mPosition indexes both lists.
        gatewayItemObservableArrayList = new ObservableArrayList<>();
        gatewayItemObservableArrayList.addAll(mGatewayItems);

        gatewayBindingIconListAdapter = new BltcGatewayBindingIconListAdapter(this, gatewayItemObservableArrayList);
        gatewayBindingIconListAdapter.setOnItemLongClickListener((v, position) -> powerLongClick(v, position));

        // This also runs synchronously on the UI thread. That is what guarantees gatewayList has
        // been assigned before setRecyclerListener is called on it below.
        runOnUiThread(() -> {
            gatewayList = findViewById(R.id.gateway_listview);
            gatewayList.setAdapter(gatewayBindingIconListAdapter);
            // Restores the scroll position saved before a child screen opened, then clears it so
            // the next start does not jump again.
            if (selectItemPosition != -1) {
                gatewayList.setSelection(selectItemPosition);
                selectItemPosition = -1;
            }
        });

        // When a row leaves the screen, its bitmap is released and the gateway is scheduled to
        // disconnect. Each row's tag holds its gateway's DID.
        gatewayList.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "tag: " + view.getTag());
                ImageView imageView = view.findViewById(R.id.image_gateway_view);
                Drawable drawable = imageView.getDrawable();
                // The placeholder icon for the gateway type is set before recycle, so the
                // ImageView no longer draws the bitmap when it is recycled. The image is then
                // cleared completely.
                if (drawable instanceof BitmapDrawable) {
                    writeLock();
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        String did = (String) view.getTag();
                        if (mGatewayMap.get(did).mType == 0) {
                            imageView.setImageResource(R.drawable.icon_gateway_view);
                        } else {
                            imageView.setImageResource(R.drawable.icon_cmlamp_view);
                        }
                        bitmap.recycle();
                        System.gc();
                        imageView.setImageDrawable(null);
                        imageView.setImageBitmap(null);
                    }
                    writeUnlock();
                }
                // The disconnect countdown is not armed while the change-password dialog is open,
                // so the gateway being edited keeps its connection.
                if (!changePwdShow) {
                    String mDID = (String) view.getTag();
                    writeLock();
                    GatewayItem item = mGatewayMap.get(mDID);
                    if (item != null) {
                        int position = item.mPosition;
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "mGatewayMap position: " + position);
                        // An item with position -1 has no row and is only removed from the map. No
                        // countdown is armed for it.
                        if (position == -1) {
                            mGatewayMap.remove(item.mDID);
                            item = null;
                        }
                        if (item != null) {
                            // Only one countdown is armed per item. Scrolling the same row off
                            // screen again does not reset it.
                            if (item.mGatewayRecycleRunnable == null) {
                                // disconnect once p2p_connect_check has counted mRecyclePoint down
                                GatewayItem item1 = item;
                                // The tick in p2p_connect_check lowers the count 3 to 2, then 2 to
                                // 1. On the third idle tick it posts the runnable, about three
                                // seconds after the row left the screen. The runnable then sets
                                // the count to -1 and clears itself, which allows the row to be
                                // armed again later.
                                item1.mRecyclePoint = 3;
                                item1.mGatewayRecycleRunnable = () -> {
                                    eBEEApplication.connectP2P.set_gateway_disconnect(item1.mPosition);
                                    item1.mGatewayRecycleRunnable = null;
                                    item1.mRecyclePoint = -1;
                                    mGatewayItems.set(item1.mPosition, item1);
                                    mGatewayMap.put(item1.mDID, item1);
                                };
                                mGatewayItems.set(item.mPosition, item1);
                                mGatewayMap.put(item.mDID, item1);
                                ShowMessenge.DbgLog(getClass().getSimpleName(),
                                        "recycleRunnable: " + mGatewayItems.get(item.mPosition).mName + "\n" + mGatewayItems.get(item.mPosition).mGatewayRecycleRunnable);
                            }
                        }
                    }
                    writeUnlock();
                }
            }
        });

        // Registered last, after the adapter and list view exist. Later set calls on the
        // observable list are passed to it.
        gatewayItemObservableArrayList.addOnListChangedCallback(new DynamicChangeCallback<>(gatewayBindingIconListAdapter, gatewayList));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Allows p2p_connect_check to start its tick again after an earlier onStop.
        p2pCheck = true;
        if (BltcWelcomeActivity.dbPhoneInfos == null) {
            BltcWelcomeActivity.dbPhoneInfos = eBEEDB.getPhoneInfo();
        }
        // Each item gets a fresh callback bound to this instance, replacing any callback an
        // earlier instance left behind. The read lock covers only the attaching. The callbacks
        // themselves run later and take their own locks.
        readLock();
        if (mGatewayItems != null) {

            for (int i = 0; i < mGatewayItems.size(); i++) {
                mGatewayItems.get(i).setOnGatewayCallBack(null);
                mGatewayItems.get(i).setOnGatewayCallBack(new OnGatewayCallBack() {
                    @Override
                    public void notifyChangeName(String did) {

                    }

                    // The mode flag is stored under the write lock. When pair mode ends, any open
                    // confirm dialog is dismissed, including the one from showInPairModeConfig.
                    @Override
                    public void notifyPairMode(String did, boolean mode) {
                        writeLock();
                        GatewayItem item = mGatewayMap.get(did);
                        if (item != null) {
                            item.mIsPairMode = mode;
                            mGatewayItems.set(item.mPosition, item);
                            mGatewayMap.put(item.mDID, item);
                        }
                        writeUnlock();
                        if (!mode) {
                            runOnUiThread(() -> dialogConfirm.dismiss());
                        }
                    }

                    @Override
                    public void notifyOTAMode(String did, boolean mode) {
                        writeLock();
                        GatewayItem item = mGatewayMap.get(did);
                        if (item != null) {
                            item.mIsOTAMode = mode;
                            mGatewayItems.set(item.mPosition, item);
                            mGatewayMap.put(item.mDID, item);
                        }
                        writeUnlock();
                    }

                    // Progress up to 100 marks OTA as running and anything above 100 marks it
                    // finished. For example, 100 sets mIsOTAMode true and 101 sets it false. The
                    // step value is not used.
                    @Override
                    public void notifyOTA(String did, int step, int progress) {
                        writeLock();
                        GatewayItem item = mGatewayMap.get(did);
                        if (item != null) {
                            if (progress > 100) {
                                item.mIsOTAMode = false;
                            } else if (progress <= 100) {
                                item.mIsOTAMode = true;
                            }
                            mGatewayItems.set(item.mPosition, item);
                            mGatewayMap.put(item.mDID, item);
                        }
                        writeUnlock();
                    }

                    @Override
                    public void notifyOTAList(String did, ArrayList otaItems, ArrayList devItems) {

                    }

                    @Override
                    public void notifySocketConnect(String did) {
                        ShowMessenge.DbgLog(getClass().getSimpleName(), did + " notifySocketConnect");
                    }

                    @Override
                    public void notifyBroadcast(String did, boolean exist) {

                    }

                    @Override
                    public void notifyChange(String did, String json, String password) {
                        ShowMessenge.DbgLog(getClass().getSimpleName(), did + " Pwd Change: " + json);
                        // Carries the gateway's reply to a password change, along with the
                        // password that was sent. parseJson decides success from it.
                        parseJson(did, json, password);
                    }

                    @Override
                    public void notifyChange(String did, int type, String info) {
                        switch (type) {
                            // parseStatusGet is called without the lock because it takes the write
                            // lock itself. Calling it inside readLock would block forever, since
                            // the read lock cannot be upgraded.
                            case GatewayItem.WEBAPI_POSTCALLBACK: {
                                GatewayItem item = mGatewayMap.get(did);
                                if (item != null) {
                                    ShowMessenge.DbgLog(getClass().getSimpleName(), item.mName + " parseStatusGet");
                                    parseStatusGet(mGatewayMap.get(did), info);
                                }
                                break;
                            }
                            // parseGetJson takes no lock of its own, and the follow-up requests it
                            // triggers are posted, so it can run inside the read lock.
                            case GatewayItem.WEBAPI_GETCALLBACK: {
                                readLock();
                                GatewayItem item = mGatewayMap.get(did);
                                if (item != null) {
                                    parseGetJson(item, info);
                                }
                                readUnlock();
                                break;
                            }
                            // These events only redraw the row from the item's current fields.
                            case GatewayItem.REC_STATUS:
                            case GatewayItem.SD_STATUS:
                            case GatewayItem.NIGHT_CHANGE: {
                                readLock();
                                GatewayItem item = mGatewayMap.get(did);
                                if (item != null)
                                    gatewayItemObservableArrayList.set(item.mPosition, item);
                                readUnlock();
                                break;
                            }
                            // A changed event triggers a fresh config request. The reply callback
                            // copies the settings into the item and redraws its row.
                            case GatewayItem.EVENT_CHANGE: {
                                readLock();
                                GatewayItem item3 = mGatewayMap.get(did);
                                if (item3 != null) {
                                    GatewaySetting gatewaySetting = new GatewaySetting(item3, eBEEDB);
                                    // mP2PServer and mLocalPort are joined with nothing in between
                                    // to form the host part of the URL.
                                    gatewaySetting.sendCommand("http://" + item3.mP2PServer + item3.mLocalPort + "/cgi-bin/config.cgi", "{}", getResources().getInteger(R.integer.retry_connect));
                                    gatewaySetting.set_GatewaySettingCallBack(new GatewaySetting.GatewaySettingCallBack() {
                                        @Override
                                        public void settingCallBack(GatewayItem item) {
                                            item.setGatewayItemByDID(item);
                                            gatewayItemObservableArrayList.set(item.mPosition, item);
                                        }

                                        @Override
                                        public void Fail(String mac) {

                                        }
                                    });
                                }
                                readUnlock();
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    @Override
                    public void notifyNodeChange(String did, ArrayList nodeItems) {
                        readLock();
                        GatewayItem item = mGatewayMap.get(did);
                        if (item != null) {
                            gatewayItemObservableArrayList.set(item.mPosition, item);
                        }
                        readUnlock();
                    }

                    @Override
                    public void notifyNodeGetMotion(String did, NodeItem nodeItem) {

                    }

                    @Override
                    public void notifyPairNode(String did, ArrayList<NodeItem> nodeItems) {

                    }

                    @Override
                    public void notifyError(String did) {

                    }

                    @Override
                    public void disconnect(String did, String type) {
                        readLock();
                        if (type.equals("Close connect")) {
                            GatewayItem item = mGatewayMap.get(did);
                            if (item != null) {
                                if (item.mP2PConnect) {
                                    ShowMessenge.DbgLog(getClass().getSimpleName(), did + " reconnect");
                                    item.socketConnect.reConnect("127.0.0.1", item.mSendPort, item.mListenerPort);
                                } else {
                                    ShowMessenge.DbgLog(getClass().getSimpleName(), did + " socket connect close");
                                }
                            }
                        } else if (type.equals("Timeout")) {
                            GatewayItem item = mGatewayMap.get(did);
                            if (item != null) {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), did + " close_socket_port");
                                eBEEApplication.connectP2P.close_socket_port(did);
                            }
                        } else if (type.equals("Timeout check")) {
                            GatewayItem item = mGatewayMap.get(did);
                            if (item != null) {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), did + " TIMEOUT_CHECK reconnect");
                                eBEEApplication.connectP2P.close_socket_port(did);
                            }
                        }
                        readUnlock();
                    }

                    @Override
                    public void notifyTriggerListen(String did, int trigger) {
                        // The row is always redrawn. The sliders are refreshed only when the
                        // floating panel is open for this same DID, and each slider is skipped
                        // while the user is touching it.
                        readLock();
                        GatewayItem item = mGatewayMap.get(did);
                        if (item != null) {
                            gatewayItemObservableArrayList.set(item.mPosition, item);
                        }
                        if (lightGateway != null) {
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "lightControlShow: " + lightControlShow + ", lightGateway: " + lightGateway.mDID);
                            if (lightControlShow && lightGateway.mDID.equals(did)) {
                                GatewayItem lightGateway = mGatewayMap.get(did);
                                NodeItem nodeItem;
                                if (lightGateway != null) {
                                    // Reads node 0xff from the gateway's socket state. That is the
                                    // same node that updateBrightness and updateCT send commands
                                    // to.
                                    nodeItem = lightGateway.socketConnect.getNodeItem(0xff);
                                    if (!brightnessPress)
                                        brightnessAndColorTemperature.setBrightness(nodeItem.brightness);

                                    if (!colorTemperaturePress)
                                        brightnessAndColorTemperature.setTemperature(nodeItem.ct);
                                }
                            }
                        }
                        readUnlock();
                    }

                    @Override
                    public void notifyChange(String did, boolean power) {
                        readLock();
                        // Same handling as notifyTriggerListen: the row is redrawn, and the open
                        // panel's sliders follow the gateway unless they are being dragged.
                        GatewayItem item = mGatewayMap.get(did);
                        if (item != null) {
                            gatewayItemObservableArrayList.set(item.mPosition, item);
                        }
                        if (lightGateway != null) {
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "lightControlShow: " + lightControlShow + ", lightGateway: " + lightGateway.mDID);
                            if (lightControlShow && lightGateway.mDID.equals(did)) {
                                GatewayItem lightGateway = mGatewayMap.get(did);
                                NodeItem nodeItem;
                                if (lightGateway != null) {
                                    nodeItem = lightGateway.socketConnect.getNodeItem(0xff);
                                    if (!brightnessPress)
                                        brightnessAndColorTemperature.setBrightness(nodeItem.brightness);

                                    if (!colorTemperaturePress)
                                        brightnessAndColorTemperature.setTemperature(nodeItem.ct);
                                }
                            }
                        }
                        readUnlock();
                    }

                    @Override
                    public void notifyGroupListChange(String did, ArrayList groupList) {

                    }

                    @Override
                    public void notifyGroupAdd(String did, int group_count) {

                    }

                    @Override
                    public void notifyGroupMemberChange(String did, ArrayList members) {

                    }

                    @Override
                    public void notifyGroupChange(String did, ArrayList groups) {

                    }

                    @Override
                    public void notifyGroupDel(String did) {

                    }

                    @Override
                    public void notifyGroupEdit(String did, ArrayList<GroupItem> tmp_groups) {

                    }

                    @Override
                    public void notifyRemoteKetGroup(String did, Integer[] groups) {

                    }

                    @Override
                    public void notifyGetSnapshot(String did, Bitmap bitmap) {
                        // Snapshots whose did contains ".mp4" are ignored. The cache write runs
                        // before the existence check below, so the new snapshot is loaded. With no
                        // file, the default icon for the gateway type is shown.
                        if (!did.contains(".mp4")) {
                            ExternalStorage externalStorage = new ExternalStorage();
                            GatewayItem item = mGatewayMap.get(did);
                            // The snapshot is matched to its gateway by DID. The JPEG cache file
                            // is named after the gateway's mMac.
                            if (item != null) {
                                externalStorage.startCacheWrite(bitmap, getCacheDir().getPath(), item.mMac + ".jpg");

                                ShowMessenge.DbgLog(getClass().getSimpleName(), "notifyGetSnapshot: " + did);
                                try {
                                    writeLock();
                                    if (externalStorage.checkCacheFileExist(mContext.getCacheDir().getPath(), item.mMac + ".jpg")) {
                                        item.setView(externalStorage.getCacheFile(mContext.getCacheDir().getPath(), item.mMac + ".jpg"));
                                    } else {
                                        if (item.mType == 0) {
                                            item.setView(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_gateway_view));
                                        } else {
                                            item.setView(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_cmlamp_view));
                                        }
                                    }
                                    mGatewayMap.put(item.mDID, item);
                                    writeUnlock();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Items without a row (mPosition -1) are updated in the map only.
                                if (item.mPosition >= 0) {
                                    gatewayItemObservableArrayList.set(item.mPosition, item);
                                }
                            }
                        }
                    }

                    @Override
                    public void notifyMicReady(String did) {

                    }
                });
                // The map entry is rewritten with the list's object, so after onResume both
                // collections hold the same item for each DID.
                mGatewayMap.put(mGatewayItems.get(i).mDID, mGatewayItems.get(i));
            }
        }
        readUnlock();
        // Runs 50 ms later on the main thread. By then initView has set gatewayList, and the
        // delete requests for removed gateways have been sent before the scroll listener is
        // attached.
        handler.postDelayed(() -> {
            if (eBEEApplication.connectP2P != null) {
                if (mGatewayDeleteItems != null) {
                    if (mGatewayDeleteItems.size() > 0) {
                        eBEEApplication.connectP2P.set_delete_p2p_gateways(mGatewayDeleteItems, 0, mGatewayDeleteItems.size());
                    }
                }
            }
            gatewayList.setOnScrollListener(new AbsListView.OnScrollListener() {

                // first and count hold the latest onScroll values, for the debounced connect pass.
                // scroll_state stays 0, which equals SCROLL_STATE_IDLE, so the test in onScroll
                // depends only on the item count and firstVisible.
                private int first, count;
                private int scroll_state = 0;

                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                    // Any change of scroll state closes the floating light panel.
                    listScrollState = i;
                    lightGatewayDismiss();
                    // Connecting is debounced: each idle state cancels the pending pass and
                    // schedules a new one in 2000 ms. For example, two stops 1 s apart produce a
                    // single pass, 2 s after the second stop.
                    if (i == SCROLL_STATE_IDLE) {
                        if (connectRunnable == null)
                            connectRunnable = () -> {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "first: " + first + ", count: " + count);
                                eBEEApplication.connectP2P.set_p2p_gateways(mGatewayItems, first, count);
                            };
                        handler.removeCallbacks(connectRunnable);
                        handler.postDelayed(connectRunnable, 2000);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    first = firstVisibleItem;
                    count = visibleItemCount;
                    // The first pass waits until the adapter reports every gateway, then consumes
                    // firstVisible. After a child screen has returned, the pass is delayed 3000
                    // ms. If onStop happens in that window, p2pCheck is false and the delayed
                    // p2p_connect_check does nothing.
                    if (totalItemCount == mGatewayItems.size() && scroll_state == SCROLL_STATE_IDLE) {
                        if (firstVisible) {
                            firstVisible = false;
                            if (activityResult) {
                                handler.postDelayed(() -> {
                                    eBEEApplication.connectP2P.set_p2p_gateways(mGatewayItems, firstVisibleItem, visibleItemCount);
                                    p2p_connect_check();
                                }, 3000);
                            } else {
                                eBEEApplication.connectP2P.set_p2p_gateways(mGatewayItems, firstVisibleItem, visibleItemCount);
                                p2p_connect_check();
                            }
                        }
                    }
                }
            });
        }, 50);
    }

    /**
     * Starts a self-reposting one-second tick. Each tick runs only while connectP2P exists and the
     * list is idle, and always schedules the next one. Every call resets checkConnectPoint to 10.
     * The counter is shared, so two running chains lower it twice per second and reach the check
     * sooner.
     */
    final void p2p_connect_check() {
        if (p2pCheck) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p connect check start");
            checkConnectPoint = 10;
            // Built on the first call after each stop. Each call posts one more chain of ticks, and
            // onStop's removeCallbacks clears every pending post of it before dropping it.
            if (connect_check_runnable == null) {
                connect_check_runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (eBEEApplication.connectP2P != null && listScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            // Counting 10 down to 1 takes nine ticks, so the visible-range check
                            // runs on every tenth idle tick, about every ten seconds.
                            if (checkConnectPoint > 1) {
                                checkConnectPoint--;
                            } else if (checkConnectPoint == 1) {
                                int first = gatewayList.getFirstVisiblePosition();
                                int last = gatewayList.getLastVisiblePosition();
                                // The gateway whose password just changed is passed with the check
                                // once. After that an empty DID is sent.
                                if (changePwdGateway == null)
                                    eBEEApplication.connectP2P.p2p_connect_check_start(mGatewayItems, first, last, "");
                                else
                                    eBEEApplication.connectP2P.p2p_connect_check_start(mGatewayItems, first, last, changePwdGateway.mDID);
                                changePwdGateway = null;
                                checkConnectPoint = 10;
                            }
                            // Counts down the recycle timers armed in initView. An item whose
                            // count is already 1 has its runnable posted, and the runnable sets
                            // the count to -1 so it is not posted again.
                            for (int i = 0; i < mGatewayItems.size(); i++) {
                                if (mGatewayItems.get(i).mGatewayRecycleRunnable != null) {
                                    if (mGatewayItems.get(i).mRecyclePoint > 1) {
                                        mGatewayItems.get(i).mRecyclePoint--;
                                        mGatewayMap.put(mGatewayItems.get(i).mDID, mGatewayItems.get(i));
                                    } else if (mGatewayItems.get(i).mRecyclePoint == 1) {
                                        ShowMessenge.DbgLog(getClass().getSimpleName(), mGatewayItems.get(i).mName + " recycle disconnect");
                                        recycleHandler.post(mGatewayItems.get(i).mGatewayRecycleRunnable);
                                    }
                                }
                            }
                        }
                        // Reposts whether or not work was done. Only onStop's removeCallbacks
                        // stops the chain.
                        handler.postDelayed(this, 1000);
                    }
                };
            }
            handler.postDelayed(connect_check_runnable, 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared first, so no later call can restart the tick. removeCallbacks drops every
        // pending post of the runnable. Setting it to null makes the next p2p_connect_check build
        // a new one.
        p2pCheck = false;
        if (connect_check_runnable != null) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p connect check stop");
            checkConnectPoint = 10;
            handler.removeCallbacks(connect_check_runnable);
            connect_check_runnable = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver belongs to eBEEApplication and is unregistered here, once. A failed
        // unregister is logged, and the field is cleared either way.
        if (eBEEApplication.connectionReceiver != null) {
            try {
                unregisterReceiver(eBEEApplication.connectionReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            eBEEApplication.connectionReceiver = null;
        }
        // Each active gateway is written back to the database under the write lock, so its latest
        // state, including a changed password, persists. Deleted gateways are not written here.
        writeLock();
        if (mGatewayItems != null) {
            GatewayItem item;
            for (int i = 0; i < mGatewayItems.size(); i++) {
                item = mGatewayItems.get(i);
                eBEEDB.update(dbItem.putGatewayItemToJSON(item));
            }
        }
        writeUnlock();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Every click on a view other than the float panel closes the light panel before the
        // switch handles the click.
        if (view.getId() == R.id.layout_float_view) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "float");
        } else {
            lightGatewayDismiss();
            ShowMessenge.DbgLog(getClass().getSimpleName(), "not float");
        }
        switch (view.getId()) {
            case R.id.image_add_new_gateway:
                // Only the first tap opens the new-device screen. Later taps are ignored until
                // onActivityResult clears clickEvent.
                if (!clickEvent) {
                    clickEvent = true;
                    addNewGateway();
                }
                break;
            case R.id.image_test:
                Intent intent = new Intent(BltcHomeActivity.this, BltcTest.class);
                startActivity(intent);
                break;
        }
    }

    final void lightGatewayDismiss() {
        // The views are hidden on the UI thread, but lightGateway and lightControlShow are cleared
        // at once. Slider refreshes and commands stop targeting the gateway even before the panel
        // disappears.
        runOnUiThread(() -> {
            aboveFloatLayout.setVisibility(View.GONE);
            belowFloatLayout.setVisibility(View.GONE);
            floatLayoutView.setVisibility(View.INVISIBLE);
        });
        lightGateway = null;
        lightControlShow = false;
    }

    private void addNewGateway() {
        // P2P reconnects are paused, and the network layer is deinitialized 4000 ms later unless
        // it already has been. For example, if the child returns after 2 s, the deinit is
        // cancelled and no NetInit follows. After 5 s it has run, so onActivityResult calls
        // NetInit.
        p2pPause = true;
        if (!gw_init) {
            deinitRunnable = () -> {
                gw_init = true;
                ebeeNetGW.ebeeNetDeinit();
            };
            handler.postDelayed(deinitRunnable, 4000);
        }
        selectItemPosition = gatewayList.getFirstVisiblePosition();
        Intent mainIntent = new Intent(BltcHomeActivity.this, BltcGatewayNewDeviceActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(mainIntent, 0);
    }

    /**
     * The read lock covers only reading the item and configuring the dialog. Pressing confirm
     * exits pair mode only if the gateway is still in pair mode at that moment.
     */
    public void showInPairModeConfig(int position) {
        readLock();
        GatewayItem gatewayItem = mGatewayItems.get(position);
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setButtonName(getString(R.string.ebee_alert_pair_mode_confirm), getString(R.string.button_cancel));
        dialogConfirm.setMessage(gatewayItem.mName + ": In Pair Mode");
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                if (gatewayItem.mIsPairMode) {
                    gatewayItem.socketConnect.exitPairMode();
                }
                runOnUiThread(() -> dialogConfirm.dismiss());
            }

            @Override
            public void onNegativeButtonClick(View v) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        readUnlock();
        if (!isFinishing())
            runOnUiThread(() -> dialogConfirm.show());
    }

    /**
     * Confirming opens the OTA progress screen for the same list position, passed as "POSITION".
     */
    public void showInOTAModeConfig(int position) {
        readLock();
        GatewayItem gatewayItem = mGatewayItems.get(position);
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setMessage(String.format(getString(R.string.ebee_alert_ota), gatewayItem.mName));
        dialogConfirm.setButtonName(getString(R.string.button_check_progress), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                runOnUiThread(() -> dialogConfirm.dismiss());
                Intent intent = new Intent(BltcHomeActivity.this, BltcLightMeshOTAActivity.class);
                intent.putExtra("POSITION", position);
                startActivity(intent);
            }

            @Override
            public void onNegativeButtonClick(View v) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        readUnlock();
        if (!isFinishing())
            runOnUiThread(() -> dialogConfirm.show());
    }

    /**
     * The position indexes mGatewayItems. "PORT" is added only when mRTSPPort is not -1, so the
     * receiving screen sees no port extra for gateways without one.
     */
    public void startGatewayView(int position) {
        selectItemPosition = gatewayList.getFirstVisiblePosition();
        Intent scannerActivity = new Intent(mContext, BltcGatewayViewActivity.class);
        scannerActivity.putExtra("POSITION", position);
        scannerActivity.putExtra(HWVERSION, mGatewayItems.get(position).mHWVER);
        scannerActivity.putExtra("IR", mGatewayItems.get(position).mForce_day_night_mode);
        if (mGatewayItems.get(position).mRTSPPort != -1)
            scannerActivity.putExtra("PORT", mGatewayItems.get(position).mRTSPPort);
        startActivityForResult(scannerActivity, gatewayRequestCode);
    }

    public void startVideoSetting(int position) {
        selectItemPosition = gatewayList.getFirstVisiblePosition();
        Intent scannerActivity = new Intent(mContext, BltcEventSetting.class);
        scannerActivity.putExtra("POSITION", position);
        startActivityForResult(scannerActivity, gatewayRequestCode);
    }

    public void startGatewayRecList(int position) {
        selectItemPosition = gatewayList.getFirstVisiblePosition();
        Intent scannerActivity = new Intent(mContext, BltcGatewayRecListActivity.class);
        scannerActivity.putExtra("POSITION", position);
        scannerActivity.putExtra("CALLER_NAME", mContext.getClass().getName());
        startActivityForResult(scannerActivity, gatewayRequestCode);
    }

    public void startGatewaySetting(int position) {
        selectItemPosition = gatewayList.getFirstVisiblePosition();
        Intent scannerActivity = new Intent(mContext, BltcGatewaySettingActivity.class);
        scannerActivity.putExtra("POSITION", position);
        startActivityForResult(scannerActivity, gatewayRequestCode);
    }

    public void startBTLight(int position) {
        selectItemPosition = gatewayList.getFirstVisiblePosition();
        Intent scannerActivity = new Intent(mContext, MainActivity.class);
        scannerActivity.putExtra("POSITION", position);
        startActivityForResult(scannerActivity, gatewayRequestCode);
    }

    /**
     * Started with startActivity, not for a result, so returning from it does not run
     * onActivityResult and does not change activityResult or gw_init.
     */
    private void startFiveColorSetting(int position) {
        selectItemPosition = gatewayList.getFirstVisiblePosition();
        Intent mainIntent = new Intent(BltcHomeActivity.this, FiveColorSettingActivity.class);
        mainIntent.putExtra(MainActivity.MESH_ID, 0x100);
        mainIntent.putExtra("POSITION", position);
        startActivity(mainIntent);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Runs before onResume for every returning child. It re-enables the add button, cancels a
        // deinit that has not run yet, and re-initializes the network if the deinit already ran.
        clickEvent = false;
        if (deinitRunnable != null) handler.removeCallbacks(deinitRunnable);
        if (gw_init) {
            gw_init = false;
            eBEEApplication.connectP2P.NetInit();
        }
        // Makes the next first-visible connect pass wait 3000 ms. Only RESULT_OK re-arms that
        // pass, through firstVisible.
        activityResult = true;
        if (resultCode == RESULT_OK) {
            firstVisible = true;
        }
    }

    public void startConfig(GatewayItem gatewayItem) {
        // The request is sent only while the gateway's P2P link is up, but the reply callback is
        // registered in both cases. The reply copies the settings into the item and redraws its
        // row.
        mHandler.post(() -> {
            String url = "http://" + gatewayItem.mP2PServer + gatewayItem.mLocalPort + "/cgi-bin/config.cgi";
            GatewaySetting gatewaySetting = new GatewaySetting(gatewayItem, eBEEDB);
            if (gatewayItem.mP2PConnect)
                gatewaySetting.sendCommand(url, "{}", getResources().getInteger(R.integer.retry_connect));
            gatewaySetting.set_GatewaySettingCallBack(new GatewaySetting.GatewaySettingCallBack() {
                @Override
                public void settingCallBack(GatewayItem item) {
                    item.setGatewayItemByDID(item);
                    gatewayItemObservableArrayList.set(item.mPosition, item);
                }

                @Override
                public void Fail(String mac) {

                }
            });
        });
    }

    /**
     * Requests the gateway's small cover image. parseGetJson calls this only for type 2 gateways
     * with mSelectPicture equal to 1.
     */
    private void startCapture(GatewayItem gatewayItem) {
        String url = "http://" + gatewayItem.mP2PServer + gatewayItem.mLocalPort + "/cover/small.jpg";
        gatewayItem.webAPIDigest.requestGetSnapshotCommand(url, getResources().getInteger(R.integer.retry_connect));
    }

    public void sendPhoneInfo(GatewayItem gatewayItem) {
        PhoneInfo myPhone = new PhoneInfo();
        // With several stored phone-info rows, only the last is sent. With none, a new empty
        // PhoneInfo goes out. dbPhoneInfos is loaded in onResume if it is still null.
        for (int i = 0; i < BltcWelcomeActivity.dbPhoneInfos.size(); i++) {
            dbItem = BltcWelcomeActivity.dbPhoneInfos.get(i);
            myPhone = dbItem.getPhoneInfoJsonParse(dbItem);
        }
        String url = "http://" + gatewayItem.mP2PServer + gatewayItem.mLocalPort + "/cgi-bin/info.cgi";
        gatewayItem.webAPIDigest.requestInfoSetandGet(url, myPhone, gatewayItem.mName, getResources().getInteger(R.integer.retry_connect));
    }

    private void startWiFiStatus(GatewayItem gatewayItem) {
        String url = "http://" + gatewayItem.mP2PServer + gatewayItem.mLocalPort + "/cgi-bin/status.cgi";
        // Asks only for the staInfo block, which is the part parseStatusGet reads the connection
        // state from.
        String json = "{\"command\":\"getStatus\",\"data\":[\"staInfo\"]}";
        gatewayItem.webAPIDigest.requestCommand(url, json, getResources().getInteger(R.integer.retry_connect));
    }

    /**
     * Every key except BLEUID is required. A missing one throws JSONException, which marks a
     * password error and redraws the row. On success the password is marked correct. Type 0 then
     * requests the WiFi status, type 2 may request a snapshot, and other types do nothing more.
     */
    private void parseGetJson(GatewayItem gatewayItem, String jsonStr) {
        try {
            final JSONObject getJsonObj = new JSONObject(jsonStr);

            gatewayItem.mMac = getJsonObj.getString("MAC");
            gatewayItem.mDID = getJsonObj.getString("DID");
            gatewayItem.mType = getJsonObj.getInt("BLEHWTYPE");
            gatewayItem.mVersion = getJsonObj.getString("FWVER");
            gatewayItem.mHWVER = getJsonObj.getString("HWVER");
            gatewayItem.mBLEGWVER = getJsonObj.getString("BLEGWVER");
            gatewayItem.mBLEFWVER = getJsonObj.getString("BLEFWVER");
            if (jsonStr.contains("BLEUID"))
                gatewayItem.mBLEUID = getJsonObj.getString("BLEUID");
            gatewayItem.setPasswordCorrect();
            handler.post(() -> {
                // The lookup uses the DID just read from the reply. A gateway whose reply carries
                // a DID missing from mGatewayMap gets no follow-up request.
                GatewayItem item = mGatewayMap.get(gatewayItem.mDID);
                if (item != null) {
                    switch (item.mType) {
                        case 0:
                            startWiFiStatus(item);
                            break;
                        case 2:
                            if (item.mSelectPicture == 1) {
                                startCapture(item);
                            }
                            break;
                    }
                }
            });
        } catch (JSONException e) {
            gatewayItem.setPasswordErrorState();
            gatewayItemObservableArrayList.set(gatewayItem.mPosition, gatewayItem);
            e.printStackTrace();
        }
    }

    public void showChangePassword(final GatewayItem gatewayItem) {
        runOnUiThread(() -> dialogChangePassword.setClear());
        dialogChangePassword.setOnButtonClickListener(new BltcDialogChangePassword.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                // The original password typed in the dialog must equal the stored mPassword before
                // changePasswordPositive is consulted. Otherwise a mismatch message appears and
                // the dialog stays open.
                if (dialogChangePassword.getOriginalPassword().equals(gatewayItem.mPassword)) {
                    int chang_password = dialogChangePassword.changePasswordPositive();
                    // Codes 1 to 4 each show a warning and leave the dialog open. Code 5 sends the
                    // change, and 0 does nothing.
                    switch (chang_password) {
                        case 0:
                            break;
                        case 1:
                            runOnUiThread(() -> {
                                dialogMessage.setTitle(getString(R.string.ebee_warning_title));
                                dialogMessage.setButtonName(getString(R.string.button_i_know));
                                dialogMessage.setMessage(getString(R.string.gateway_setting_alert_password_null));
                                dialogMessage.show();
                            });
                            break;
                        case 2:
                            runOnUiThread(() -> {
                                dialogMessage.setTitle(getString(R.string.ebee_warning_title));
                                dialogMessage.setButtonName(getString(R.string.button_i_know));
                                dialogMessage.setMessage(getString(R.string.gateway_setting_alert_password_count));
                                dialogMessage.show();
                            });
                            break;
                        case 3:
                            runOnUiThread(() -> {
                                dialogMessage.setTitle(getString(R.string.ebee_warning_title));
                                dialogMessage.setButtonName(getString(R.string.button_i_know));
                                dialogMessage.setMessage(getString(R.string.gateway_setting_alert_original_new));
                                dialogMessage.show();
                            });
                            break;
                        case 4:
                            runOnUiThread(() -> {
                                dialogMessage.setTitle(getString(R.string.ebee_warning_title));
                                dialogMessage.setButtonName(getString(R.string.button_i_know));
                                dialogMessage.setMessage(getString(R.string.gateway_setting_alert_new_confirm));
                                dialogMessage.show();
                            });
                            break;
                        case 5:
                            String setpwd_url = "http://" + gatewayItem.mP2PServer + gatewayItem.mLocalPort + "/cgi-bin/setpwd.cgi";
                            String pwd = dialogChangePassword.getNewPassword();
                            // JSONObject.quote escapes the password, so quotes cannot break the
                            // body. For example, ab"c becomes {"pwd":"ab\"c"}.
                            final String post_command = "{\"pwd\":" + JSONObject.quote(pwd) + "}";
                            gatewayItem.webAPIDigest.requestChangePasswordCommand(setpwd_url, post_command, pwd, mContext.getResources().getInteger(R.integer.retry_connect));
                            runOnUiThread(() -> {
                                changePwdShow = false;
                                dialogChangePassword.dismiss();
                            });
                            // The busy dialog stays up until parseJson handles the gateway's
                            // reply.
                            busyShow();
                            break;
                    }
                } else {
                    runOnUiThread(() -> {
                        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
                        dialogMessage.setButtonName(getString(R.string.button_i_know));
                        dialogMessage.setMessage(getString(R.string.gateway_setting_message_password_no_match));
                        dialogMessage.show();
                    });
                }
            }

            @Override
            public void onNegativeButtonClick(View v) {
                runOnUiThread(() -> {
                    changePwdShow = false;
                    dialogChangePassword.dismiss();
                });
            }
        });
        runOnUiThread(() -> {
            changePwdShow = true;
            dialogChangePassword.show();
        });
    }

    /**
     * A result of "ok" means success; any other value, and any parse error, shows the failure
     * message. org.json's getString throws when "result" is missing, so that case also lands in
     * the catch.
     */
    private void parseJson(final String did, String jsonStr, final String password) {
        try {
            final JSONObject getJsonObj = new JSONObject(jsonStr);

            dialogMessage.setButtonName(getString(R.string.button_i_know));
            dialogMessage.setTitle(getString(R.string.ebee_warning_title));

            if (getJsonObj.getString("result") != null) {
                if (getJsonObj.getString("result").equals("ok")) {
                    runOnUiThread(() -> {
                        busyDismiss();
                        dialogMessage.setMessage(getString(R.string.gateway_setting_message_password_succeed));
                        if (!isFinishing())
                            runOnUiThread(() -> dialogMessage.show());
                    });

                    // On success the new password is stored and the web API reconnects. The P2P
                    // link is dropped, changePwdGateway is marked for the next connection check,
                    // and the item is saved. A new P2P connection is requested 3000 ms later, so
                    // the reconnect uses the new password.
                    writeLock();
                    GatewayItem item = mGatewayMap.get(did);
                    if (item != null) {
                        item.mPassword = password;
                        handler.post(item::connect_webapi);
                        handler.post(() -> eBEEApplication.connectP2P.set_gateway_disconnect(item.mPosition));
                        changePwdGateway = item;
                        dbItem = dbItem.putGatewayItemToJSON(item);
                        eBEEDB.update(dbItem);
                        handler.postDelayed(() -> eBEEApplication.connectP2P.set_p2p_connect(item.mDID), 3000);
                    }
                    writeUnlock();
                } else {
                    runOnUiThread(() -> {
                        busyDismiss();
                        // The failure paths clear the warning title that was set before the result
                        // was checked.
                        dialogMessage.setTitle("");
                        dialogMessage.setMessage(getString(R.string.gateway_setting_message_password_failed));
                        if (!isFinishing())
                            runOnUiThread(() -> dialogMessage.show());
                    });
                }
            } else {
                runOnUiThread(() -> {
                    busyDismiss();
                    dialogMessage.setTitle("");
                    dialogMessage.setMessage(getString(R.string.gateway_setting_message_password_failed));
                    if (!isFinishing())
                        runOnUiThread(() -> dialogMessage.show());
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            runOnUiThread(() -> {
                busyDismiss();
                dialogMessage.setButtonName(getString(R.string.button_i_know));
                dialogMessage.setTitle("");
                dialogMessage.setMessage(getString(R.string.gateway_setting_message_password_failed));
                if (!isFinishing())
                    dialogMessage.show();
            });
        }
    }

    /**
     * Only a "succeed" status changes anything. A staInfo state of "connect" sets mWifiStatus to 1
     * and any other state sets 0. For example, "disconnect" gives 0. This method takes the write
     * lock itself, so callers must not hold the read lock.
     */
    private void parseStatusGet(GatewayItem gatewayItem, final String jsonStr) {
        try {
            final JSONObject getJsonObj = new JSONObject(jsonStr);
            if (getJsonObj.getString("status").equals("succeed")) {
                JSONObject subGetJsingObj = getJsonObj.getJSONObject("data");
                JSONObject subSubGetJsingObj = subGetJsingObj.getJSONObject("staInfo");
                writeLock();
                if (subSubGetJsingObj.getString("state").equals("connect")) {
                    gatewayItem.mWifiStatus = 1;
                } else {
                    gatewayItem.mWifiStatus = 0;
                }
                ShowMessenge.DbgLog(getClass().getSimpleName(), "mWifiStatus: " + gatewayItem.mWifiStatus);
                mGatewayItems.set(gatewayItem.mPosition, gatewayItem);
                mGatewayMap.put(gatewayItem.mDID, gatewayItem);
                writeUnlock();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void busyShow() {
        // The busy dialog is shown only while the activity is not finishing. Dismiss is always
        // posted.
        if (!isFinishing())
            runOnUiThread(() -> busyDialog.show());
    }

    public void busyDismiss() {
        runOnUiThread(() -> busyDialog.dismiss());
    }

    private void updateBrightness(int brightness) {
        // A light that is off (mPower 0) is turned on first, and the brightness follows 1000 ms
        // later so it arrives after the power command. The delayed lambda reads lightGateway when
        // it runs, not when it was posted.
        if (lightGateway.mPower == 0) {
            lightGateway.socketConnect.setNodePOW(0xFF, true);
            handler.postDelayed(() -> lightGateway.socketConnect.setNodeLUX(0xFF, brightness), 1000);
        } else {
            lightGateway.socketConnect.setNodeLUX(0xFF, brightness);
        }
    }

    private void updateCT(int ct) {
        // Same power-first ordering as updateBrightness, applied to colour temperature.
        if (lightGateway.mPower == 0) {
            lightGateway.socketConnect.setNodePOW(0xFF, true);
            handler.postDelayed(() -> lightGateway.socketConnect.setNodeCT(0xFF, ct), 1000);
        } else {
            lightGateway.socketConnect.setNodeCT(0xFF, ct);
        }
    }

    private void setOnChangedListener() {
        // Every slider change raises the matching press flag before sending, so gateway updates
        // arriving during the drag do not move the slider back.
        onChangedListener = new BrightnessAndColorTemperature.OnChangedListener() {
            @Override
            public void brightnessChanged(int progress) {
                brightnessPress = true;
                updateBrightness(progress);
            }

            @Override
            public void temperatureChanged(int progress) {
                colorTemperaturePress = true;
                updateCT(progress);
            }
        };
    }

    private void setTouchEventListener() {
        // Press-down cancels any pending release and holds the flag. Release clears it 2000 ms
        // later. For example, an update 1 s after release is ignored by the slider, and one 2.5 s
        // after release is applied.
        touchEventListener = event -> {
            if (pressBrRunnable == null)
                pressBrRunnable = () -> brightnessPress = false;

            if (pressCtRunnable == null)
                pressCtRunnable = () -> colorTemperaturePress = false;

            switch (event) {
                case BRIGHTNESS_BAR_DOWN:
                    handler.removeCallbacks(pressBrRunnable);
                    brightnessPress = true;
                    break;
                case BRIGHTNESS_BAR_UP:
                    handler.postDelayed(pressBrRunnable, 2000);
                    break;
                case TEMPERATURE_BAR_DOWN:
                    handler.removeCallbacks(pressCtRunnable);
                    colorTemperaturePress = true;
                    break;
                case TEMPERATURE_BAR_UP:
                    handler.postDelayed(pressCtRunnable, 2000);
                    break;
                default:
                    break;
            }
        };
    }

    private void showExitApp() {
        dialogConfirm.setTitle(getString(R.string.ebee_reminder_title));
        dialogConfirm.setMessage(getString(R.string.ebee_reminder_exit_app));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                // Confirming ends the whole process at once. onStop and onDestroy do not run, so
                // the gateway state is not written to the database.
                System.exit(0);
            }

            @Override
            public void onNegativeButtonClick(View v) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        if (!isFinishing())
            runOnUiThread(() -> dialogConfirm.show());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is reported as handled, so none reaches the default handling. Back shows the
        // exit confirmation instead of closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitApp();
        }
        return true;
    }

    private void powerLongClick(View view, int position) {
        // Long-press opens the colour settings only for type 0 gateways. Other types ignore it.
        if (mGatewayItems.get(position).mType == 0) {
            startFiveColorSetting(position);
        }
    }

    private void updateFloatLayout(float x,
                                   float y,
                                   int above_height,
                                   int width_above,
                                   int below_height,
                                   NodeItem nodeItem,
                                   int position) {
        // The panel is moved to (x, y). The parts above and below it share width_above but have
        // their own heights, and all three are made visible.
        floatLayoutView.setX(x);
        floatLayoutView.setY(y);
        ViewGroup.LayoutParams aboveParams = aboveFloatLayout.getLayoutParams();
        aboveParams.height = above_height;
        aboveParams.width = width_above;
        ViewGroup.LayoutParams belowParams = belowFloatLayout.getLayoutParams();
        belowParams.height = below_height;
        belowParams.width = width_above;
        aboveFloatLayout.setLayoutParams(aboveParams);
        belowFloatLayout.setLayoutParams(belowParams);

        aboveFloatLayout.setVisibility(View.VISIBLE);
        belowFloatLayout.setVisibility(View.VISIBLE);
        floatLayoutView.setVisibility(View.VISIBLE);

        brightnessAndColorTemperature.setBrightness(nodeItem.brightness);
        brightnessAndColorTemperature.setTemperature(nodeItem.ct);
        // The colour-temperature slider is hidden for type 1 gateways and shown for every other
        // type.
        if (mGatewayItems.get(position).mType != 1) {
            brightnessAndColorTemperature.setCtVisibility(View.VISIBLE);
        } else {
            brightnessAndColorTemperature.setCtVisibility(View.INVISIBLE);
        }
    }

    // Always use the default configuration (e.g. font scale) for resources
    @Override
    public Resources getResources() {
        // Runs on every call, including each getString and getInteger in this class. Each call
        // resets the shared Resources configuration to the defaults.
        Resources res = super.getResources();
        Configuration newConfig = new Configuration();
        newConfig.setToDefaults();
        res.updateConfiguration(newConfig, res.getDisplayMetrics());
        return res;
    }

    public Activity getActivity() {
        return this;
    }

    /**
     * Each lock call must be paired with its unlock on the same thread. The write lock can be
     * re-entered by the thread that holds it, but the read lock cannot be upgraded to the write
     * lock.
     */
    private void readLock() {
        read_lock.lock();
    }

    private void readUnlock() {
        read_lock.unlock();
    }

    private void writeLock() {
        write_lock.lock();
    }

    private void writeUnlock() {
        write_lock.unlock();
    }
}
