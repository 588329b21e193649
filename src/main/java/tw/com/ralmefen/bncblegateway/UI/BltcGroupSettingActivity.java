/*
 * Runs the settings screen for one lighting group, which is read from the gateway connection and
 * the local database when the screen starts and written back to the database on pause. Slider
 * changes and member taps become commands on the socket connection. Gateway notifications refresh
 * the group's power, online and member data and the scene map. Group scenes are added, edited and
 * removed in a mode shown by the visible two-button bar. In that mode, `groupscenes` collects the
 * group's scene at index 0 plus per-member scenes, then the whole list is sent to the gateway. A
 * shared busy counter pairs each busy dialog shown by a request with a dismissal on the next
 * gateway notification.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.BltcUtil;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.BltcScene;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.SceneController;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcGroupSettingActivity extends Bltc_eBEEActivity implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Intent extra key for the group's mesh address, read in onCreate into meshAddress.
     */
    public static String GROUP_ADDRESS = "GROUP_ADDRESS";
    private GroupItem groupItem;
    /**
     * Group address from the launching intent, defaulting to 0. It is used to look up the group on
     * the connection and is passed on to child screens.
     */
    private int meshAddress;
    private BrightnessBar groupBrightness;
    private BubbleChatSeekBar groupCT;
    private int temperatureProgress;
    private ListView listMembers;
    private BltcGroupMemberListAdapter memberListAdapter;
    private GestureDetectorCompat mDetector;
    /**
     * Scene entries being built for the current add or edit. Index 0 is the group's own scene
     * (ownerId = groupId), and any later entries are member scenes keyed by member meshId.
     */
    private ArrayList<BltcScene> groupscenes;
    /**
     * Member-level scenes received from the gateway, meaning entries with an empty name. Each is
     * identified by its ownerId plus sceneId pair and is used to restore members when a scene is
     * applied or edited.
     */
    private ArrayList<BltcScene> memberScenes;
    /**
     * Set while a new scene is being added (addScene) or an existing one edited (editScene).
     * Slider and member changes only feed the scene lists while one of these is true.
     */
    private boolean addScene;
    private boolean editScene;
    private BltcTwoButtonBar twoButtonBar;
    private BltcSceneFunctionBar sceneFunctionBar;
    /**
     * Measure spec with no size limit, so a row measured with it reports its natural height.
     */
    private static final int UNBOUNDED = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    private BltcDialogInputText dialogEditSceneName;
    private BltcDialogMessage dialogMessage;
    private Handler handler;
    private EBEEDB eBEEDB;
    private DBItem dbItem;

    /**
     * Result codes returned by checkSceneName; callers compare against these strings to pick the
     * warning to show.
     */
    private static final String SCENE_NAME_OK = "scene name is ok";
    private static final String SCENE_NAME_EMPTY = "scene name empty";
    private static final String SCENE_NAME_DULPLICATE = "scene name duplicate";
    private static final String SCENE_NAME_SPACE_AT_START = "space at start";
    private ImageView imageAddNewMemberLight;
    private ImageView imageGroupNameEdit;
    private SceneController sceneController = SceneController.getInstance();
    private TextView textName;
    private String newSceneName;
    private String editSceneName;
    /**
     * Name of the scene that was opened for editing, kept separately from the text in textName.
     * The text can change after a rename, while the scene must still be looked up by its stored
     * name.
     */
    private String editingSceneName;
    /**
     * Request codes for startActivityForResult; onActivityResult branches on them. The deselect
     * code is shared by the group colour screen and the member settings screen.
     */
    public static final int REQUEST_CODE_IS_ADD_MEMBER = 123456789;
    public static final int REQUEST_CODE_IS_DESLECT_GROUP_SCENE = 112233;
    /**
     * Group name shown before the last pause or resume, restored into textName when the member
     * list is rebuilt.
     */
    private String labelNameBeforePause;
    /**
     * Set by onActivityResult so that the next resume() only clears it instead of reloading the
     * group from the database and re-requesting lists.
     */
    private boolean activityResulte;
    /**
     * Static flags recording whether brightness (brChange) and colour temperature or mode
     * (modeChange) changed during scene editing. The confirm button for a new scene is enabled
     * only once both are true. They are reset in onCreate and after each scene save or cancel.
     */
    public static boolean brChange;
    public static boolean modeChange;
    /**
     * True while a member or group list request is outstanding. It stops resume's delayed request
     * from sending a second one, and it is cleared by the list-change notifications.
     */
    private boolean sendList;
    /**
     * Mesh id of a member whose removal was requested, or -1 for none. ebee_notifyGroupEdit drops
     * that member from the returned list and then resets this to -1.
     */
    private int removeMemberId;
    /**
     * Repeating timer that sends colour temperature while the slider thumb is held; null when not
     * tracking.
     */
    private Timer senderTimer;
    /**
     * Request for the group list, created once and reused so pending posts of it can be removed by
     * identity.
     */
    private Runnable sendListRunnable;
    private ImageView imageTimer;
    private BltcBusyDialog busyDialog;
    /**
     * Static busy counter. busyShow raises it only from 0, so it stays at 0 or 1, and the first
     * notification that calls busyDismiss closes the dialog.
     */
    private static int busyCnt;


    /**
     * Sets up state and views only. Group data is loaded later in onStart through resume(), once
     * the gateway connection is known to exist.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bltc_group_setting);
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "onCreate");

        // With no extra, the address falls back to 0.
        meshAddress = getIntent().getIntExtra(GROUP_ADDRESS, 0);
        groupscenes = new ArrayList<>();
        memberScenes = new ArrayList<>();
        handler = new Handler();
        eBEEDB = new EBEEDB(this);
        dbItem = new DBItem();
        // The change flags are static, so they are cleared here; otherwise values from an earlier
        // instance would carry over.
        brChange = false;
        sendList = false;
        modeChange = false;
        activityResulte = false;
        removeMemberId = -1;

        /*UI*/
        findViewById(R.id.image_back).setOnClickListener(this);
        imageAddNewMemberLight = findViewById(R.id.image_add_member_light);
        imageAddNewMemberLight.setOnClickListener(this);
        findViewById(R.id.image_group_color_setting).setOnClickListener(this);
        imageGroupNameEdit = findViewById(R.id.image_group_name_edit);
        imageGroupNameEdit.setOnClickListener(this);
        textName = findViewById(R.id.text_group_name);
        groupBrightness = findViewById(R.id.seek_bar_brightness);
        groupBrightness.setThumbOffset(0);
        groupBrightness.setOnBrightnessChangedListener(onBrightnessChangedListener);
        groupCT = findViewById(R.id.seek_bar_color_temperature);
        groupCT.setOnSeekBarChangeListener(this);
        groupCT.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOff);
        groupCT.setThumbOffset(0);
        // The detector gets every touch through dispatchTouchEvent, which lets a swipe on a member
        // row be seen before the list consumes it.
        mDetector = new GestureDetectorCompat(this, new SwipeOnItemListener());
        listMembers = findViewById(R.id.list_members);
        imageTimer = findViewById(R.id.image_timer);
        imageTimer.setOnClickListener(this);
        imageTimer.setVisibility(View.VISIBLE);
        busyDialog = new BltcBusyDialog(this);
        busyCnt = 0;
    }

    /**
     * Handles a general notification from this screen's gateway. Any notification dismisses the
     * busy dialog. A socket notify also rebuilds the scene map from the gateway's scene items,
     * refreshes the scene bar and clears the scene selection.
     */
    @Override
    protected void ebee_notifyChange(String did, int mood, String jsonString) {
        // Notifications from other gateways are ignored; every handler below applies the same
        // device-id check.
        if (did.equals(eBEE_gateway.mDID)) {
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "ebee_notifyChange busyCnt: " + busyCnt);
            busyDismiss();
            switch (mood) {
                case GatewayItem.SOCKET_NOTIFY:
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "ebee_notifyChange response: " + jsonString);
                    getSceneMap();
                    updateSceneFunctionBar();
                    deSelectScene();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called when a node reports a state change. It copies the group's power, online and alert
     * state from the connection into the local group and redraws the list. While a scene is being
     * added or edited, it also records the reporting member's current state as that member's scene
     * entry.
     */
    @Override
    protected void ebee_notifyTriggerListen(String did, int meshId) {
        if (did.equals(eBEE_gateway.mDID)) {
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "ebee_notifyChange");
            if (listMembers != null && memberListAdapter != null) {
                // Only these three fields are copied; local member and scene data on groupItem are
                // kept.
                groupItem.isPowerOn = eBEE_gateway.socketConnect.getGroupItem(groupItem.groupId).isPowerOn;
                groupItem.isOnline = eBEE_gateway.socketConnect.getGroupItem(groupItem.groupId).isOnline;
                groupItem.alert = eBEE_gateway.socketConnect.getGroupItem(groupItem.groupId).alert;
                memberListAdapter.setData(groupItem);
            }

            if (addScene || editScene) { // 新增、修改場景
                // Ids from 1 to 255 are treated as member nodes; 0 and larger ids are skipped. The
                // node must also be a member of this group.
                if (meshId != 0 && meshId < 256) {
                    NodeItem meshItem = groupItem.getMemberLight(meshId);

                    if (meshItem != null) {
                        // The group's copy only confirms membership. The live state comes from the
                        // connection's node table.
                        meshItem = eBEE_gateway.socketConnect.getNodeItem(meshId);

                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "meshId: " + meshId);
                        byte sceneMode = meshItem.mode;
                        boolean newStatePmode = meshItem.pMode;
                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), meshItem.toString());

                        BltcScene sceneItem = new BltcScene();
                        sceneItem.brightness = meshItem.brightness;
                        // With pMode set, the mode is stored as -128 instead of the node's mode
                        // byte. The same mapping is used in onActivityResult.
                        sceneItem.mode = newStatePmode ? (byte) -128 : sceneMode;
                        sceneItem.color = meshItem.color;
                        sceneItem.colorTemperature = meshItem.ct;
                        sceneItem.cycleTime = meshItem.cycleTime;
                        sceneItem.ownerId = meshItem.meshId;

                        boolean isSceneExist = false;
                        // Replaces the entry with the same ownerId, so each member has at most one
                        // entry. For example, two reports from mesh 5 leave one entry for 5,
                        // holding the latest values.
                        for (int i = 0; i < groupscenes.size(); i++) {
                            if (groupscenes.get(i).ownerId == sceneItem.ownerId) {
                                groupscenes.set(i, sceneItem);
                                isSceneExist = true;
                                break;
                            }
                        }

                        if (!isSceneExist) {
                            groupscenes.add(sceneItem);
                        }
                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "scenes:\n" + groupscenes.toString());
                    }
                }
            }
        }
    }

    /**
     * Receives the member list for this group after a list request. It clears the busy dialog and
     * the pending flag, saves the members into the connection's group cache and rebuilds the list
     * adapter.
     */
    @Override
    protected void ebee_notifyGroupMemberChange(String did, ArrayList nodeItems) {
        if (did.equals(eBEE_gateway.mDID)) {
            busyDismiss();
            // Clearing the pending flag lets a later resume send a new list request.
            sendList = false;
            groupItem.groupNodeItems = nodeItems;
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "ebee_notifyGroupMemberChange");
            eBEE_gateway.socketConnect.setGroupItem(groupItem);
            showMember();
        }
    }

    /**
     * After the gateway reports a group-list change, a group-list request is scheduled 500 ms
     * later.
     */
    protected void ebee_notifyGroupListChange(String did, ArrayList groupItems) {
        super.ebee_notifyGroupListChange(did, groupItems);
        if (did.equals(eBEE_gateway.mDID)) {
            busyDismiss();
            if (sendListRunnable == null) {
                sendListRunnable = new Runnable() {
                    @Override
                    public void run() {
                        sendList = true;
                        eBEE_gateway.socketConnect.sendGList();
                    }
                };
            }
            // Removing any pending post first collapses bursts into one request. For example,
            // notifications at 0 ms and 300 ms lead to a single send at 800 ms.
            handler.removeCallbacks(sendListRunnable);
            handler.postDelayed(sendListRunnable, 500);
        }
    }

    /**
     * Copies power, online, alert and member list from the matching group in the notification into
     * the local group. It then saves the group to the connection cache and refreshes the list.
     */
    @Override
    protected void ebee_notifyGroupChange(String did, ArrayList groupItems) {
        super.ebee_notifyGroupChange(did, groupItems);
        if (did.equals(eBEE_gateway.mDID)) {
            busyDismiss();
            sendList = false;
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "ebee_notifyGroupChange");
            // The group is matched by groupId. If no entry matches, the local group keeps its old
            // values.
            for (int i = 0; i < groupItems.size(); i++) {
                if (((GroupItem) groupItems.get(i)).groupId == groupItem.groupId) {
                    groupItem.isPowerOn = ((GroupItem) groupItems.get(i)).isPowerOn;
                    groupItem.isOnline = ((GroupItem) groupItems.get(i)).isOnline;
                    groupItem.alert = ((GroupItem) groupItems.get(i)).alert;
                    groupItem.groupNodeItems = ((GroupItem) groupItems.get(i)).groupNodeItems;
                }
            }
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "ebee_notifyGroupChange group node.size: " + groupItem.groupNodeItems.size());

            eBEE_gateway.socketConnect.setGroupItem(groupItem);
            if (memberListAdapter != null) memberListAdapter.setData(groupItem);
        }
    }

    /**
     * Handles a group-edit result, for example after renaming or removing a member. It schedules
     * the same debounced group-list request as ebee_notifyGroupListChange and merges the matching
     * group's state.
     */
    @Override
    protected void ebee_notifyGroupEdit(String did, ArrayList<GroupItem> groupItems) {
        super.ebee_notifyGroupEdit(did, groupItems);
        if (did.equals(eBEE_gateway.mDID)) {
            busyDismiss();
            if (sendListRunnable == null) {
                sendListRunnable = new Runnable() {
                    @Override
                    public void run() {
                        sendList = true;
                        eBEE_gateway.socketConnect.sendGList();
                    }
                };
            }
            handler.removeCallbacks(sendListRunnable);
            handler.postDelayed(sendListRunnable, 500);
            // The flag is cleared straight away; the scheduled runnable sets it again when it
            // actually sends.
            sendList = false;
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "ebee_notifyGroupEdit");
            for (int i = 0; i < groupItems.size(); i++) {
                if (groupItems.get(i).groupId == groupItem.groupId) {
                    groupItem.isPowerOn = groupItems.get(i).isPowerOn;
                    groupItem.isOnline = groupItems.get(i).isOnline;
                    groupItem.alert = groupItems.get(i).alert;
                    groupItem.groupNodeItems = groupItems.get(i).groupNodeItems;
                }
            }
            // The member whose removal was requested is taken out of the returned list here, in
            // case the gateway still lists it. For example, with removeMemberId 7 and members [3,
            // 7, 9], the list becomes [3, 9] and the id resets to -1.
            if (removeMemberId != -1) {
                for (int i = 0; i < groupItem.groupNodeItems.size(); i++) {
                    if (groupItem.groupNodeItems.get(i).meshId == removeMemberId) {
                        groupItem.groupNodeItems.remove(i);
                        break;
                    }
                }
                removeMemberId = -1;
            }
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "ebee_notifyGroupEdit group node.size: " + groupItem.groupNodeItems.size());
            // With no members left, the scene bar is refreshed so checkShowAddScenee can hide the
            // add-scene entry.
            if (groupItem.groupNodeItems.size() == 0) {
                updateSceneFunctionBar();
            }
            eBEE_gateway.socketConnect.setGroupItem(groupItem);
            if (memberListAdapter != null) memberListAdapter.setData(groupItem);
        }
    }

    /**
     * Status-only change notifications need no handling on this screen.
     */
    @Override
    protected void ebee_notifyChange(String did, boolean status) {

    }

    /**
     * Loads the group only when the application flag says it is not in the background and a
     * gateway socket exists. resume() reads from that socket straight away.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!eBEEApplication.isBackstage) {
            if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
                resume();
            }
        }
    }

    /**
     * When the port to this screen's gateway opens, the group list is requested after 500 ms.
     */
    @Override
    protected void ebee_open_port(P2P_Port p2P_port) {
        super.ebee_open_port(p2P_port);

        if (p2P_port.did.equals(eBEE_gateway.mDID)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendList = true;
                    eBEE_gateway.socketConnect.sendGList();
                }
            }, 500);
        }
    }

    /**
     * Loads the group and starts the refresh requests. The group comes from the connection by
     * meshAddress and is then replaced by the stored database copy with the same groupId, which
     * also gets its member nodes. If no copy is stored, the group is inserted and its database id
     * is recorded for onPause. Returning from a child screen (activityResulte set) skips all of
     * this.
     */
    private void resume() {
        boolean isGroupExist = false;
        groupItem = eBEE_gateway.socketConnect.getGroupItem(meshAddress);
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "socketConnect get groupItem: " + groupItem.toString());

        // onActivityResult already updated the group, so reloading here would overwrite those
        // changes with the stored copy.
        if (activityResulte) {
            activityResulte = false;
        } else {
            // Linear search of stored groups; the first one with a matching groupId wins.
            ArrayList<DBItem> groupItems = eBEEDB.getGroupLamp();
            for (int i = 0; i < groupItems.size(); i++) {
                GroupItem item = dbItem.getGroupJsonParse(groupItems.get(i));
                if (groupItem.groupId == item.groupId) {
                    groupItem = item;
                    groupItem.groupDBId = groupItems.get(i).ID;
                    groupItem.getMemberNodeItem(eBEE_gateway);
                    isGroupExist = true;
                    break;
                }
            }
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "DB groupItem: " + groupItem.toString());

            // groupDBId must be set before onPause, which updates the row by that id.
            if (!isGroupExist) {
                dbItem = dbItem.putGroupItemToJSON(groupItem, eBEE_gateway.mDID);
                groupItem.groupDBId = eBEEDB.insert(dbItem).ID;
            }

            // initSceneUI needs groupItem, because it reads its scenes, so it runs after the
            // lookup.
            initSceneUI();
            if (groupItem != null) {
                runOnUiThread(() -> textName.setText(groupItem.groupName));
                labelNameBeforePause = groupItem.groupName;
            }
            runOnUiThread(() -> {
                groupCT.setProgress(groupItem.ct);
                groupBrightness.setBrightness(groupItem.brightness);
            });
            // Asks for the scene list now and for the member list 300 ms later. The member request
            // is skipped if another one is already pending.
            eBEE_gateway.socketConnect.sendSceneList(groupItem.groupId);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!sendList) {
                        sendList = true;
                        eBEE_gateway.socketConnect.sendList(1, groupItem.groupId);
                    }
                }
            }, 300);
            // The busy dialog is dismissed by whichever gateway notification arrives next.
            busyShow();
        }
    }

    /**
     * Rebuilds the adapter from the current group, which also resets every row's remove-icon
     * state. It then restores the saved name and the scene bar on the UI thread.
     */
    private void showMember() {
        memberListAdapter = new BltcGroupMemberListAdapter(groupItem);
        listMembers.setAdapter(memberListAdapter);
        runOnUiThread(() -> {
            textName.setText(labelNameBeforePause);
            updateSceneFunctionBar();
        });
    }

    /**
     * Returns false, so touches fall through to normal handling.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    /**
     * Every touch goes to the swipe detector first and is then dispatched as usual, so swipes
     * never block normal taps.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Sends new brightness to the whole group. If any member is off, the group is powered on first
     * and the brightness follows 300 ms later, so it arrives after the power command. While a
     * scene is being edited, the group scene becomes the only entry in groupscenes.
     */
    private BrightnessBar.OnBrightnessChangedListener onBrightnessChangedListener = new BrightnessBar.OnBrightnessChangedListener() {
        @Override
        public void onBrightnessChanged(int progreess) {
            groupItem.brightness = progreess;
            // getGroupMemberOff checks the members against the connection's node list, not only
            // the group's own power flag.
            if (groupItem.getGroupMemberOff(eBEE_gateway.socketConnect.NODES)) {
                groupItem.isPowerOn = true;
                eBEE_gateway.socketConnect.setNodePOW(groupItem.groupId, groupItem.isPowerOn);
                handler.postDelayed(() -> eBEE_gateway.socketConnect.setNodeLUX(groupItem.groupId, groupItem.brightness), 300);
            } else {
                eBEE_gateway.socketConnect.setNodeLUX(groupItem.groupId, groupItem.brightness);
            }
            // The confirm button is enabled only after both brightness and colour temperature or
            // mode have changed; this sets the brightness half.
            if (addScene || editScene) {
                brChange = true;
                if (modeChange) setLeftButtonEnable(true);

                String currentGroupSceneName = textName.getText().toString();
                BltcScene groupScene = sceneController.getSceneByName(groupItem.groupId, currentGroupSceneName);

                if (groupScene == null) {
                    groupScene = new BltcScene();
                    groupScene.brightness = groupItem.brightness;
                    groupScene.mode = groupItem.mode;
                    groupScene.color = groupItem.color;
                    groupScene.colorTemperature = groupItem.ct;
                    groupScene.cycleTime = groupItem.cycleTime;
                    groupScene.ownerId = groupItem.groupId;
                }

                // A group-wide change replaces any member-specific entries. Member scenes that
                // share the group scene's sceneId are dropped, and groupscenes keeps only the
                // group scene. The `i--` keeps the index correct after each removal.
                groupscenes.clear();
                for (int i = 0; i < memberScenes.size(); i++) {
                    if (memberScenes.get(i).sceneId == groupScene.sceneId) {
                        memberScenes.remove(i--);
                    }
                }
                groupscenes.add(0, groupScene);
            }
            // Local member copies are updated to match, then the scene selection is cleared
            // because the lights no longer match a stored scene.
            updateSettingToGroupMembers();
            deSelectScene();
        }
    };

    /**
     * Copies the group's brightness, colour temperature and colour into every member's local copy.
     * Mode is copied to all members unless the group mode is 0. For example, with mode 0 an RGBW
     * member gets mode 0 while a triac member keeps its mode; with mode 1 both get mode 1.
     */
    private void updateSettingToGroupMembers() {
        for (int i = 0; i < groupItem.groupNodeItems.size(); i++) {
            NodeItem item = groupItem.groupNodeItems.get(i);

            item.brightness = groupItem.brightness;
            item.ct = groupItem.ct;
            item.color = groupItem.color;
            if (groupItem.mode == 0) {
                if (item.typeId == BltcNodesIconListAdapter.TYPE_RGB || item.typeId == BltcNodesIconListAdapter.TYPE_RGBW || item.typeId == BltcNodesIconListAdapter.TYPE_RGBWW) {
                    item.mode = groupItem.mode;
                }
            } else {
                item.mode = groupItem.mode;
            }
            groupItem.groupNodeItems.set(i, item);
        }
    }

    /**
     * Only user drags on the colour temperature bar are handled. Changes made in code, such as
     * setProgress in resume, are ignored.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // b is the fromUser flag.
        if (!b) return;

        if (seekBar.equals(groupCT)) {
            onValueChange(seekBar, seekBar.getProgress(), true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (senderTimer != null) {
            senderTimer.cancel();
            senderTimer = null;
        }
        // Colour temperature commands are throttled. While the thumb is held, the timer sends the
        // latest progress at once and then every 500 ms, and onStopTrackingTouch sends the final
        // value. Any earlier timer is cancelled first, so only one runs. The task is timed on the
        // timer's own thread and hands the send to the main thread through runOnUiThread.
        senderTimer = new Timer();
        senderTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> temperatureChanged(temperatureProgress));
            }
        }, 0, 500);
    }

    /**
     * Stops the repeating sender and sends the final position once, so the last value always
     * reaches the lights.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (senderTimer != null) {
            senderTimer.cancel();
            senderTimer = null;
        }
        // temperatureProgress holds the last user position stored by onValueChange.
        temperatureChanged(temperatureProgress);
    }

    /**
     * Only stores the position; sending is left to the timer and onStopTrackingTouch so that
     * commands are throttled.
     */
    private void onValueChange(View view, int i, boolean b) {
        temperatureProgress = i;
    }

    /**
     * Sends a colour temperature to the group and sets the group mode to 1. It follows the same
     * power-on-then-delay rule, scene handling and member sync as the brightness listener, setting
     * the modeChange half of the confirm-button condition.
     */
    private void temperatureChanged(int ct) {
        groupItem.ct = ct;
        // Mode 1 is also pushed to every member by updateSettingToGroupMembers below.
        groupItem.mode = 1;
        if (groupItem.getGroupMemberOff(eBEE_gateway.socketConnect.NODES)) {
            groupItem.isPowerOn = true;
            eBEE_gateway.socketConnect.setNodePOW(groupItem.groupId, groupItem.isPowerOn);
            handler.postDelayed(() -> eBEE_gateway.socketConnect.setNodeCT(groupItem.groupId, groupItem.ct), 300);
        } else {
            eBEE_gateway.socketConnect.setNodeCT(groupItem.groupId, groupItem.ct);
        }
        if (addScene || editScene) {
            modeChange = true;
            if (brChange) setLeftButtonEnable(true);

            String currentGroupSceneName = textName.getText().toString();
            BltcScene groupScene = sceneController.getSceneByName(groupItem.groupId, currentGroupSceneName);

            if (groupScene == null) {
                groupScene = new BltcScene();
                groupScene.brightness = groupItem.brightness;
                groupScene.mode = groupItem.mode;
                groupScene.color = groupItem.color;
                groupScene.colorTemperature = groupItem.ct;
                groupScene.cycleTime = groupItem.cycleTime;
                groupScene.ownerId = groupItem.groupId;
            }

            groupscenes.clear();
            for (int i = 0; i < memberScenes.size(); i++) {
                if (memberScenes.get(i).sceneId == groupScene.sceneId) {
                    memberScenes.remove(i--);
                }
            }
            groupscenes.add(0, groupScene);
        }
        updateSettingToGroupMembers();
        deSelectScene();
    }

    /**
     * Shows a rename dialog filled with the current group name and validates the entry on confirm.
     * Only a valid new name is sent to the gateway and shown in the title. Invalid names leave the
     * dialog open behind a warning.
     */
    private void modifyGrouName() {
        BltcDialogInputText dialogInputText = new BltcDialogInputText(this);
        dialogInputText.setTitle(getString(R.string.group_name_input_title));
        dialogInputText.setInputText(groupItem.groupName);
        dialogInputText.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogInputText.setOnButtonClickListener(new BltcDialogInputText.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                String name = dialogInputText.getInputText();

                // Empty text is caught first, which makes the later charAt(0) in isNameLegal safe.
                if (name == null || name.isEmpty()) {
                    warningDialog(getString(R.string.group_name_empty_title), getString(R.string.group_name_empty_message));
                } else {
                    // The name check covers every group, including this one, so keeping the same
                    // name just closes the dialog.
                    if (eBEE_gateway.socketConnect.isGroupNameExist(name)) {
                        if (name.equals(groupItem.groupName)) {
                            runOnUiThread(() -> dialogInputText.dismiss());
                        } else {
                            warningDialog(getString(R.string.group_name_duplicate_title), getString(R.string.group_name_dulplicate_message));
                        }
                    } else if (!isNameLegal(name)) {
                        // Reached only for a non-empty name that no group uses yet. A leading
                        // space shows the same title and message texts as a duplicate.
                        warningDialog(getString(R.string.group_name_duplicate_title), getString(R.string.group_name_dulplicate_message));
                    } else {
                        groupItem.groupName = name;

                        // Sending the new name triggers a group-edit notification, which refreshes
                        // the list.
                        eBEE_gateway.socketConnect.sendGListEditName(groupItem.groupId, groupItem.groupName);
                        runOnUiThread(() -> {
                            textName.setText(groupItem.groupName);
                            dialogInputText.dismiss();
                        });
                    }
                }
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> dialogInputText.dismiss());
            }
        });

        // The dialog is not shown while the activity is finishing; the same guard appears before
        // later dialogs.
        if (!isFinishing()) {
            runOnUiThread(dialogInputText::show);
        }
    }

    /**
     * Shows a one-button message dialog and leaves the calling dialog open.
     */
    private void warningDialog(String title, String message) {
        BltcDialogMessage dialog = new BltcDialogMessage(this);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButtonName(getString(R.string.button_confirm));
        runOnUiThread(dialog::show);
    }

    /**
     * Saves the current group to its database row by groupDBId and remembers the displayed name
     * for the next showMember.
     */
    @Override
    protected void onPause() {
        labelNameBeforePause = textName.getText().toString();
        dbItem = dbItem.putGroupItemToJSON(groupItem, eBEE_gateway.mDID);
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "update groupItem: " + groupItem.toString());
        dbItem.ID = groupItem.groupDBId;
        eBEEDB.updateById(dbItem);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes header taps. The name-edit icon renames the scene while the scene bar is in edit
     * mode, and renames the group otherwise.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_add_member_light:
                startAddNewMember();
                break;
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_group_color_setting:
                startGroupColorSetting();
                break;
            case R.id.image_group_name_edit:
                if (isEditingScene()) {
                    showEditSceneNameDialog();
                } else {
                    modifyGrouName();
                }
                break;
            case R.id.image_timer:
                startTimerListActivity();
            default:
                break;
        }
    }

    /**
     * Opens the add-member screen. The group address is passed as a decimal string, and a
     * RESULT_OK reply makes onActivityResult request the member list.
     */
    private void startAddNewMember() {
        Intent intent = new Intent(BltcGroupSettingActivity.this, BltcGroupAddActivity.class);
        intent.putExtra("GROUP_ADDR_STRING", Integer.toString(meshAddress));
        startActivityForResult(intent, REQUEST_CODE_IS_ADD_MEMBER);
    }

    private void startTimerListActivity() {
        Intent intent = new Intent(BltcGroupSettingActivity.this, BltcTimerListActivity.class);
        intent.putExtra(MainActivity.MESH_ID, meshAddress);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
    }

    /**
     * Opens the group colour screen. Its result comes back with the shared deselect request code
     * and the group's mesh id, which onActivityResult uses to pick the group branch.
     */
    private void startGroupColorSetting() {
        Intent intent = new Intent(BltcGroupSettingActivity.this, BltcGroupColorSettingActivity.class);
        intent.putExtra(MainActivity.MESH_ID, meshAddress);
        intent.putExtra("POSITION", eBEE_position);
        intent.putExtra("caller", this.getClass().getSimpleName());
        startActivityForResult(intent, REQUEST_CODE_IS_DESLECT_GROUP_SCENE);
    }

    /**
     * Applies settings returned by the group colour screen or a member settings screen, then
     * refreshes the list. Meshes above 256 are treated as the group, and meshes from 1 to 255 as
     * members during scene editing. An add-member result triggers a member-list request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The flag makes the following resume() keep these changes instead of reloading from the
        // database.
        activityResulte = true;
        if (requestCode == REQUEST_CODE_IS_DESLECT_GROUP_SCENE) {
            // 取得目前選擇場景，若無則清空選擇
            boolean deSelectScene = data.getBooleanExtra("groups setting color deselect scene", false);
            // Defaults to 0 when absent, which matches neither the group branch (> 256) nor the
            // member branch (1 to 255).
            int meshId = data.getIntExtra(MainActivity.MESH_ID, 0);

            // 取得群組設定: wheel, color, color temperature, brightness, pmode
            if (meshId > 256 && deSelectScene) {
                if (modeChange && brChange) {
                    setLeftButtonEnable(true);
                }
                // The group object is replaced by the connection's copy for the returned mesh id
                // before the extras are applied.
                groupItem = eBEE_gateway.socketConnect.getGroupItem(meshId);
                groupItem.cycleTime = data.getIntExtra("groups setting cycle time", 0);
                byte sMode = data.getByteExtra("light mode", (byte) 0);
                groupItem.color = data.getIntExtra("groups setting color", 0);
                groupItem.pMode = data.getBooleanExtra("groups setting pmode", false);
                int colorTmpt = data.getIntExtra("groups setting color temperature", 0);
                int brightness = data.getIntExtra("groups setting brightness", 0);
                // A returned 0 for colour temperature or brightness means no change, so the
                // current value is kept. Only a nonzero brightness sets brChange.
                if (colorTmpt != 0) groupItem.ct = colorTmpt;
                if (brightness != 0) {
                    brChange = true;
                    groupItem.brightness = brightness;
                }
                runOnUiThread(() -> {
                    groupBrightness.setBrightness(groupItem.brightness);
                    groupCT.setProgress(groupItem.ct);
                });
                // For example, pMode true with light mode 2 gives mode -128. If the group had mode
                // 1, modeChange becomes true.
                sMode = groupItem.pMode ? (byte) -128 : sMode;
                if (groupItem.mode != sMode) {
                    modeChange = true;
                }
                groupItem.mode = sMode;

                // The result is saved to the connection cache and the database straight away, not
                // only in onPause.
                eBEE_gateway.socketConnect.setGroupItem(groupItem);
                dbItem = dbItem.putGroupItemToJSON(groupItem, eBEE_gateway.mDID);
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "onActivityResult groupItem: " + groupItem.toString());
                dbItem.ID = groupItem.groupDBId;
                eBEEDB.updateById(dbItem);

                // During scene editing the group scene again replaces member entries that share
                // its sceneId, in the same way as in the brightness listener.
                if (addScene || editScene) {
                    String currentGroupSceneName = textName.getText().toString();
                    BltcScene groupScene = sceneController.getSceneByName(groupItem.groupId, currentGroupSceneName);

                    if (groupScene == null) {
                        groupScene = new BltcScene();
                        groupScene.brightness = groupItem.brightness;
                        if (groupItem.pMode) groupItem.mode = -128;
                        groupScene.mode = groupItem.mode;
                        groupScene.color = groupItem.color;
                        groupScene.colorTemperature = groupItem.ct;
                        groupScene.cycleTime = groupItem.cycleTime;
                        groupScene.ownerId = groupItem.groupId;
                    }

                    groupscenes.clear();
                    for (int i = 0; i < memberScenes.size(); i++) {
                        if (memberScenes.get(i).sceneId == groupScene.sceneId) {
                            memberScenes.remove(i--);
                        }
                    }
                    groupscenes.add(0, groupScene);
                }
            }
            // A member result, for example mesh 12, adds or replaces mesh 12's entry in
            // groupscenes using the node's live state and the returned mode and pMode.
            if (addScene || editScene) {
                if (meshId != 0 && meshId < 256) {
                    byte sceneMode = data.getByteExtra("light mode", (byte) 0);
                    boolean newStatePmode = data.getBooleanExtra("groups setting pmode", false);

                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "meshId: " + meshId);
                    // Values other than mode are read from the connection's node table, not from
                    // the returned extras.
                    NodeItem meshItem = eBEE_gateway.socketConnect.getNodeItem(meshId);

                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), meshItem.toString());

                    BltcScene sceneItem = new BltcScene();
                    sceneItem.brightness = meshItem.brightness;
                    sceneItem.mode = newStatePmode ? (byte) -128 : sceneMode;
                    sceneItem.color = meshItem.color;
                    sceneItem.colorTemperature = meshItem.ct;
                    sceneItem.cycleTime = meshItem.cycleTime;
                    sceneItem.ownerId = meshItem.meshId;

                    boolean isSceneExist = false;
                    for (int i = 0; i < groupscenes.size(); i++) {
                        if (groupscenes.get(i).ownerId == sceneItem.ownerId) {
                            groupscenes.set(i, sceneItem);
                            isSceneExist = true;
                            break;
                        }
                    }

                    if (!isSceneExist) {
                        groupscenes.add(sceneItem);
                    }
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "scenes:\n" + groupscenes.toString());
                }
            } else {
                // Outside scene editing, the selection is cleared only when the child screen asked
                // for it.
                if (deSelectScene) {
                    deSelectScene();
                }
            }
            // Redraws member rows on both branches to reflect new power or mode state.
            runOnUiThread(() -> memberListAdapter.notifyDataSetChanged());
        } else if (requestCode == REQUEST_CODE_IS_ADD_MEMBER) {
            // On a cancelled add, nothing is requested.
            if (resultCode == RESULT_OK) {
                busyShow();
                sendList = true;
                eBEE_gateway.socketConnect.sendList(1, groupItem.groupId);
            }
        }
    }

    //--------- group member list -------------------------------
    private class BltcGroupMemberListAdapter extends BaseAdapter {
        /**
         * One flag per member row, in list order, telling whether that row shows its remove button
         * in place of the menu icon. It is rebuilt all false whenever the group data is set.
         */
        private ArrayList<Boolean> isShowRemoveIcon;
        private GroupItem mGroup;

        /**
         * Holds the given group object itself, so member changes made through groupItem show up on
         * the next redraw.
         */
        public BltcGroupMemberListAdapter(GroupItem item) {
            mGroup = item;
            isShowRemoveIcon = new ArrayList<>();

            for (NodeItem iNodeItem : mGroup.groupNodeItems) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), iNodeItem.toString());
                isShowRemoveIcon.add(false);
            }
        }

        /**
         * Swaps in new group data and hides every remove button. The list size may have changed,
         * so the old flags cannot be kept.
         */
        public void setData(GroupItem item) {
            mGroup = item;
            isShowRemoveIcon = new ArrayList<>();
            for (NodeItem iNodeItem : mGroup.groupNodeItems) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), iNodeItem.toString());
                isShowRemoveIcon.add(false);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mGroup.groupNodeItems.size();
        }

        /**
         * Every row reports id 0; rows are handled by position.
         */
        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public Object getItem(int i) {
            int meshId = mGroup.groupNodeItems.get(i).meshId;
            return mGroup.groupNodeItems.get(i);
        }

        /**
         * Binds a member row, reusing the recycled view if there is one. It picks the icon, the
         * name and the menu or remove control, and attaches a listener bound to this row position.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            NodeItem item = (NodeItem) getItem(i);
            // A recycled view keeps its old listeners until they are replaced below, so they are
            // set on every bind.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_bltc_group_member, null);
            }
            ImageView imageLight = view.findViewById(R.id.image_item_light);
            imageLight.setImageResource(getMemberIcon(item));
            TextView textName = view.findViewById(R.id.text_item_name);
            textName.setText(item.nodeName);
            ImageView imageMenu = view.findViewById(R.id.image_item_menu);
            RelativeLayout layoutRemove = view.findViewById(R.id.layout_item_remove);
            ImageView imageRemove = view.findViewById(R.id.image_item_remove);

            // A swipe sets this flag (see SwipeOnItemListener), and the row then shows only the
            // remove control.
            if (isShowRemoveIcon.get(i)) {
                imageMenu.setVisibility(View.GONE);
                layoutRemove.setVisibility(View.VISIBLE);
            } else {
                imageMenu.setVisibility(View.VISIBLE);
                layoutRemove.setVisibility(View.GONE);
            }

            OnGroupMemberClickListener listener = new OnGroupMemberClickListener(i);
            imageLight.setOnClickListener(listener);
            imageMenu.setOnClickListener(listener);
            imageRemove.setOnClickListener(listener);

            return view;
        }

        /**
         * Sets one row's remove-button flag and redraws. The position must be within the current
         * member count.
         */
        public void setShowRemoveIcon(int position, boolean add) {
            isShowRemoveIcon.set(position, add);
            notifyDataSetChanged();
        }

        /**
         * Chooses a row icon from the member's type and its online, power and alert state. Offline
         * members get a disconnect icon in every branch. Types not listed use the mono bulb icons.
         */
        private int getMemberIcon(NodeItem item) {
            int iconId = R.drawable.icon_bulb_mono;
            switch_icon:
            switch (item.typeId) {
                case BltcNodesIconListAdapter.TYPE_RGB:
                case BltcNodesIconListAdapter.TYPE_RGBW:
                case BltcNodesIconListAdapter.TYPE_RGBWW:
                    if (item.isOnline) {
                        if (item.isPowerOn) {
                            iconId = R.drawable.icon_bulb_rgb;
                        } else {
                            iconId = R.drawable.icon_bulb_off;
                        }
                    } else {
                        iconId = R.drawable.icon_bulb_disconnect;
                    }
                    break;
                case BltcNodesIconListAdapter.TYPE_TRIAC:
                case BltcNodesIconListAdapter.TYPE_TRIAC_1_10V:
                    if (item.isOnline) {
                        if (item.isPowerOn) {
                            // wMode 1, 2 and 5 select the single, double and four icons; any other
                            // value falls back to single.
                            int wMode = item.wMode;
                            switch_count:
                            switch (wMode) {
                                case 1:
                                    iconId = R.drawable.icon_triac_single;
                                    break switch_count;
                                case 2:
                                    iconId = R.drawable.icon_triac_double;
                                    break switch_count;
                                case 5:
                                    iconId = R.drawable.icon_triac_four;
                                    break switch_count;
                                default:
                                    iconId = R.drawable.icon_triac_single;
                                    break switch_count;
                            }
                        } else {
                            iconId = R.drawable.icon_triac_off;
                        }
                    } else {
                        iconId = R.drawable.icon_triac_disconnect;
                    }
                    break;
                // For dimmers, alert chooses between the low-on and normal on icons; off and
                // offline icons are the same either way.
                case BltcNodesIconListAdapter.TYPE_DIMMER:
                    if (item.alert) {
                        if (item.isOnline) {
                            if (item.isPowerOn) {
                                iconId = R.drawable.icon_dimmer_low_on;
                            } else {
                                iconId = R.drawable.icon_dimmer_off;
                            }
                        } else {
                            iconId = R.drawable.icon_bulb_disconnect;
                        }
                    } else {
                        if (item.isOnline) {
                            if (item.isPowerOn) {
                                iconId = R.drawable.icon_dimmer_on;
                            } else {
                                iconId = R.drawable.icon_dimmer_off;
                            }
                        } else {
                            iconId = R.drawable.icon_bulb_disconnect;
                        }
                    }
                    break;
                default:
                    if (item.isOnline) {
                        if (item.isPowerOn) {
                            iconId = R.drawable.icon_bulb_mono;
                        } else {
                            iconId = R.drawable.icon_bulb_off;
                        }
                    } else {
                        iconId = R.drawable.icon_bulb_disconnect;
                    }
                    break;
            }
            return iconId;
        }

        /**
         * Click handler bound to one row position, shared by the row's light, menu and remove
         * controls and routed by view id.
         */
        private class OnGroupMemberClickListener implements View.OnClickListener {
            private int mPosition;

            public OnGroupMemberClickListener(int position) {
                mPosition = position;
            }

            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.image_item_light:
                        memberLightToggleOnOff(mPosition);
                        break;
                    case R.id.image_item_menu:
                        memberLightSetting(mPosition);
                        break;
                    case R.id.image_item_remove:
                        memberLightRemove(mPosition);
                        checkShowAddScenee();
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Flips the member's local power flag and sends it to that member's mesh id. The group
         * scene selection is cleared because the lights changed.
         */
        private void memberLightToggleOnOff(int position) {
            NodeItem item = groupItem.groupNodeItems.get(position);
            item.isPowerOn = !item.isPowerOn;
            eBEE_gateway.socketConnect.setNodePOW(item.meshId, item.isPowerOn);
            deSelectScene();
        }

        /**
         * Opens the member settings screen for the member at this row. The same call is made
         * whether or not a scene is being edited.
         */
        private void memberLightSetting(int id) {
            int position = id;
            int meshId = groupItem.groupNodeItems.get(position).meshId;
            if (isEditingScene()) {
                sceneFunctionBar.getSelectedName();
                startMemberSettingActivity(meshId);
            } else {
                startMemberSettingActivity(meshId);
            }
        }

        /**
         * Starts member settings with the shared deselect request code. The result then comes back
         * with a member mesh id between 1 and 255, which selects the member branch of
         * onActivityResult.
         */
        private void startMemberSettingActivity(int meshId) {
            NodeItem member = groupItem.getMemberLight(meshId);
            Intent intent = new Intent(BltcGroupSettingActivity.this, BltcGroupMemberSettingActivity.class);
            intent.putExtra(MainActivity.MESH_ID, member.meshId);
            intent.putExtra("POSITION", eBEE_position);
            intent.putExtra("caller", this.getClass().getSimpleName());
            intent.putExtra("TYPE", member.typeId);
            startActivityForResult(intent, REQUEST_CODE_IS_DESLECT_GROUP_SCENE);
        }

        /**
         * Asks for confirmation, then sends a group edit for this member with action value 0 and
         * shows the busy dialog. Offline members get the offline warning instead of the normal
         * confirmation, with the same action.
         */
        private void memberLightRemove(int position) {
            NodeItem item = groupItem.groupNodeItems.get(position);
            Runnable go = () -> {
                ArrayList<Integer> meshIds = new ArrayList<>();
                meshIds.add(item.meshId);
                // Recorded so that ebee_notifyGroupEdit removes this member from the returned
                // list.
                removeMemberId = item.meshId;
                eBEE_gateway.socketConnect.sendGListEdit(groupItem.groupId, groupItem.groupName, meshIds, 0);
                busyShow();
            };
            if (!item.isOnline) {
                BltcUtil.showOffLineWarning(BltcGroupSettingActivity.this, item.nodeName, go, null);
            } else {
                showRemoveMemberWarning(item, go, null);
            }
        }
    }

    /**
     * Confirmation dialog naming the member and the group. The matching runnable runs on each
     * button, and either runnable may be null.
     */
    private void showRemoveMemberWarning(NodeItem item, Runnable go, Runnable noGo) {
        BltcDialogConfirm confirm = new BltcDialogConfirm(this);
        confirm.setTitle(getString(R.string.group_remove_member_title));
        confirm.setMessage(String.format(getString(R.string.group_remove_member_message), item.nodeName, groupItem.groupName));
        confirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        confirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                if (go != null) go.run();
            }

            @Override
            public void onNegativeButtonClick(View view) {
                if (noGo != null) noGo.run();
            }
        });
        if (!isFinishing()) {
            runOnUiThread(confirm::show);
        }
    }

    /**
     * Finds fast horizontal flings over the member list. A fling to the left shows a row's remove
     * button, and a fling to the right hides it.
     */
    private class SwipeOnItemListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Velocity threshold in pixels per second, and the largest vertical travel in pixels that
         * still counts as horizontal.
         */
        static final int VELOCITY_X_THRESHOLD = 1500;
        static final int DELTAIL_Y_THRESHOLD = 108;

        /**
         * Uses the row where the fling started. For example, a start on row 2 with vx -2000 and 30
         * px vertical travel shows row 2's remove button. With vx 800 nothing happens, and the
         * event is not consumed.
         */
        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            if (motionEvent != null && motionEvent1 != null) {
                int[] position = new int[2];
                listMembers.getLocationOnScreen(position);
                // Event coordinates minus the list's screen position give list-relative points for
                // pointToPosition, which returns a negative value outside any row.
                int position1 = listMembers.pointToPosition((int) (motionEvent.getX() - position[0]), (int) (motionEvent.getY() - position[1]));
                int position2 = listMembers.pointToPosition((int) (motionEvent1.getX() - position[0]), (int) (motionEvent1.getY() - position[1]));
                int deltaY = (int) (motionEvent.getY() - motionEvent1.getY());
                // Fast, mostly horizontal fling starting on a list item.
                if (Math.abs(deltaY) < DELTAIL_Y_THRESHOLD && position1 >= 0) {
                    if (Math.abs(v) > VELOCITY_X_THRESHOLD) {
                        // A positive x velocity means a fling to the right.
                        if (v > 0) {
                            memberListAdapter.setShowRemoveIcon(position1, false);
                            return true;
                        } else {
                            memberListAdapter.setShowRemoveIcon(position1, true);
                            return true;
                        }
                    }
                }
            } else {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "null event");
                return false;
            }
            return false;
        }
    }

    /**
     * Measures the first row at its natural height. The adapter must be set and hold at least one
     * row.
     */
    private int getMemberItemHeight() {
        View listItem = listMembers.getAdapter().getView(0, null, listMembers);

        listItem.measure(UNBOUNDED, UNBOUNDED);

        return listItem.getMeasuredHeight();
    }

    /**
     * Buttons used while adding a scene. Confirm saves the new scene, warning first if any member
     * is offline. Cancel leaves add mode and clears the change flags.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForAddScene = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        // The scene name is taken from textName, where showEditSceneUI placed it. The name is read
        // before hideEditSceneUI puts the group name back.
        final Runnable goAddScene = () -> {
            String currentGroupSceneName = textName.getText().toString();
            addGroupScene(currentGroupSceneName);
            runOnUiThread(() -> sceneFunctionBar.setSelectedName(currentGroupSceneName));
            updateSceneFunctionBar();
            hideEditSceneUI();
        };
        // Also runs when the user declines the offline warning, so cancelling there drops the new
        // scene.
        final Runnable noGo = () -> {
            hideEditSceneUI();
            updateSceneFunctionBar();
            runOnUiThread(() -> sceneFunctionBar.setSelectedName(null));
            addScene = false;
            BltcGroupSettingActivity.modeChange = false;
            BltcGroupSettingActivity.brChange = false;
            updateSceneFunctionBar();
        };

        // Confirm for a new scene; getOffLine returns an offline member or null.
        @Override
        public void clickLeft() {
            NodeItem offLine = groupItem.getOffLine();
            if (offLine != null) {
                BltcUtil.showOffLineWarning(BltcGroupSettingActivity.this, offLine.nodeName, goAddScene, noGo);
            } else {
                goAddScene.run();
            }
        }

        @Override
        public void clickRight() {
            noGo.run();
        }
    };

    /**
     * Buttons used while editing a stored scene. Left saves the current group settings into it,
     * and right deletes it. Both warn first when a member is offline and do nothing if the warning
     * is declined.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForEditScene = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        final Runnable goModifyScene = () -> {
            String currentGroupSceneName = textName.getText().toString();
            editScene = true;
            modifyGroupScene(currentGroupSceneName);
            hideEditSceneUI();
            updateSceneFunctionBar();
        };
        // Removal reads the scene name from textName, so it runs before hideEditSceneUI restores
        // the group name.
        final Runnable goRemoveScene = () -> {
            editScene = false;
            removeAppSceneAndScene();
            hideEditSceneUI();
            updateSceneFunctionBar();
        };

        @Override
        public void clickLeft() {
            NodeItem offLine = groupItem.getOffLine();
            if (offLine != null) {
                BltcUtil.showOffLineWarning(BltcGroupSettingActivity.this, offLine.nodeName, goModifyScene, null);
            } else {
                goModifyScene.run();
            }
        }

        // Delete, guarded by the same offline check as save.
        @Override
        public void clickRight() {
            NodeItem offLine = groupItem.getOffLine();
            if (offLine != null) {
                BltcUtil.showOffLineWarning(BltcGroupSettingActivity.this, offLine.nodeName, goRemoveScene, null);
            } else {
                goRemoveScene.run();
            }
        }
    };

    /**
     * Buttons for the scene named "Night". Left saves as for other scenes, and right cancels the
     * edit without contacting the gateway, since this scene offers no remove.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForEditNightScene = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        final Runnable goModifyScene = () -> {
            String currentGroupSceneName = textName.getText().toString();
            editScene = true;
            modifyGroupScene(currentGroupSceneName);
            hideEditSceneUI();
            updateSceneFunctionBar();
        };
        // Leaves edit mode and clears the change flags; the lights keep whatever the user set.
        final Runnable goCancel = () -> {
            editScene = false;
            modeChange = false;
            brChange = false;
            hideEditSceneUI();
        };

        @Override
        public void clickLeft() {
            NodeItem offLine = groupItem.getOffLine();
            if (offLine != null) {
                BltcUtil.showOffLineWarning(BltcGroupSettingActivity.this, offLine.nodeName, goModifyScene, null);
            } else {
                goModifyScene.run();
            }
        }

        @Override
        public void clickRight() {
            NodeItem offLine = groupItem.getOffLine();
            if (offLine != null) {
                BltcUtil.showOffLineWarning(BltcGroupSettingActivity.this, offLine.nodeName, goCancel, null);
            } else {
                goCancel.run();
            }
        }
    };

    /**
     * Scene bar taps. The add entry, tagged "bltc_scenebar_add_scene", starts add mode. Any other
     * tap loads the scene. A long press loads it and enters edit mode. Taps are ignored while
     * already editing.
     */
    private BltcSceneFunctionBar.OnSceneClickListener onSceneClickListener = new BltcSceneFunctionBar.OnSceneClickListener() {
        @Override
        public void onSceneClick(String s) {
            // Edit mode is detected from the two-button bar's visibility.
            if (isEditingScene()) return;
            // The add-scene entry is recognised by this fixed tag string.
            if (s.equals("bltc_scenebar_add_scene")) {
                addScene = true;
                twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForAddScene);
                prepareAddScene();
            } else {
                applyScene(s);
                runOnUiThread(() -> sceneFunctionBar.setSelectedName(s));
                updateSceneFunctionBar();
            }
        }

        // Long press on a named scene loads it, opens the edit UI with it, and records its name as
        // the scene being edited.
        @Override
        public void onSceneLongClick(String s) {
            if (isEditingScene()) return;
            if (!s.equals("bltc_scenebar_add_scene")) {
                editScene = true;
                twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForEditScene);
                applyScene(s);
                showEditSceneUI(s);
                editingSceneName = s;
                runOnUiThread(() -> sceneFunctionBar.setSelectedName(s));
                updateSceneFunctionBar();
            }
        }
    };

    /**
     * The message dialog needs no extra action on confirm.
     */
    private BltcDialogMessage.OnButtonClickListener onMessageDialogClickListener = new BltcDialogMessage.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View view) {

        }
    };

    /**
     * Name dialog for a new scene. A valid name opens the add-scene edit UI with that name in the
     * title, and an invalid one shows the matching warning. The dialog closes in both cases.
     */
    private BltcDialogInputText.OnButtonClickListener onAddSceneNameDialogButtonClickLisener = new BltcDialogInputText.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View view) {
            String newGroupSceneName = dialogEditSceneName.getInputText().toString();
            String checkResult = checkSceneName(newGroupSceneName);
            // Validation is checked in this order: empty, duplicate, then leading space; see
            // checkSceneName.
            if (checkResult.equals(SCENE_NAME_OK)) {
                showEditSceneUI(newGroupSceneName);
            } else {
                if (checkResult.equals(SCENE_NAME_EMPTY)) {
                    showMessageDialog(getString(R.string.scene_name_empty_title), getString(R.string.scene_name_empty_message));
                } else if (checkResult.equals(SCENE_NAME_DULPLICATE)) {
                    showMessageDialog(getString(R.string.scene_name_duplicate_title), getString(R.string.scene_name_duplicate_message));
                } else if (checkResult.equals(SCENE_NAME_SPACE_AT_START)) {
                    showMessageDialog(getString(R.string.scene_name_illegal_title), getString(R.string.scene_name_illegal_message));
                }
            }
            runOnUiThread(() -> dialogEditSceneName.dismiss());
        }

        // Cancel leaves add mode.
        @Override
        public void onNegativeButtonClick(View view) {
            addScene = false;
            runOnUiThread(() -> dialogEditSceneName.dismiss());
        }
    };

    /**
     * Sets up the two-button bar and scene bar and creates the shared dialogs. It runs on every
     * full resume, after groupItem is known, because updateSceneFunctionBar reads the group's
     * scenes.
     */
    private void initSceneUI() {
        twoButtonBar = (BltcTwoButtonBar) findViewById(R.id.group_setting_two_button_bar);
        // The bar starts hidden; its visibility is what marks scene editing on (isEditingScene).
        twoButtonBar.setVisibility(View.INVISIBLE);
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_remove));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForAddScene);
        sceneFunctionBar = (BltcSceneFunctionBar) findViewById(R.id.group_setting_scene_bar);
        sceneFunctionBar.setVisibility(View.VISIBLE);
        sceneFunctionBar.setOnSceneClickListener(onSceneClickListener);
        updateSceneFunctionBar();
        dialogEditSceneName = new BltcDialogInputText(this);
        dialogMessage = new BltcDialogMessage(this);
    }

    /**
     * Fills the scene bar with the names of the group's scenes in the controller's order, then
     * shows or hides the add-scene entry based on membership.
     */
    private void updateSceneFunctionBar() {
        ArrayList<String> sceneNames = new ArrayList<>();
        ArrayList<BltcScene> gScenes = sceneController.getScenesByOwnerId(groupItem.groupId);
        for (BltcScene iScene : gScenes) {
            sceneNames.add(iScene.name);
        }
        runOnUiThread(() -> sceneFunctionBar.setSceneNames(sceneNames));
        checkShowAddScenee();
    }

    /**
     * Builds the new group scene from the current group state, sends it to the gateway with any
     * member entries in groupscenes, then clears the add state. groupscenes must already hold an
     * entry at index 0, which showEditSceneUI puts there.
     */
    private void addGroupScene(String groupSceneName) {
        BltcScene groupScene = new BltcScene();
        groupScene.name = groupSceneName;
        groupScene.brightness = groupItem.brightness;
        groupScene.mode = groupItem.mode;
        groupScene.color = groupItem.color;
        groupScene.colorTemperature = groupItem.ct;
        groupScene.cycleTime = groupItem.cycleTime;
        groupScene.ownerId = groupItem.groupId;
        // Slot 0 is overwritten, so the placeholder added by showEditSceneUI is replaced while
        // member entries after it stay.
        groupscenes.set(0, groupScene);
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), groupscenes.toString());
        // When mType is nonzero and the group contains mesh 0xff and that node is off, a warning
        // is shown and nothing is sent.
        if (eBEE_gateway.mType != 0) {
            if (!isGatewayNotExistOrOn()) {
                showTurnOnGateway();
            } else {
                eBEE_gateway.socketConnect.sendSceneAdd(groupItem.groupId, groupSceneName, groupscenes);
            }
        } else {
            eBEE_gateway.socketConnect.sendSceneAdd(groupItem.groupId, groupSceneName, groupscenes);
        }
        // The list and flags are cleared whether or not the scene was sent.
        groupscenes.clear();
        addScene = false;
        modeChange = false;
        brChange = false;
    }

    /**
     * Writes the current group settings into an existing scene, updates the local controller, and
     * sends the edit. The scene is looked up by the field editingSceneName in edit mode and by the
     * argument otherwise. The argument is the displayed name and is sent as the scene's name. For
     * example, editing "Relax" renamed to "Calm" finds "Relax" and sends "Calm".
     */
    private void modifyGroupScene(String editingSceneName) {
        BltcScene groupScene;
        // The field keeps the name from before any rename dialog, so the stored scene can still be
        // found.
        if (editScene) {
            groupScene = sceneController.getSceneByName(groupItem.groupId, this.editingSceneName);
        } else {
            groupScene = sceneController.getSceneByName(groupItem.groupId, editingSceneName);
        }
        groupScene.brightness = groupItem.brightness;
        groupScene.mode = groupItem.mode;
        groupScene.color = groupItem.color;
        groupScene.colorTemperature = groupItem.ct;
        groupScene.cycleTime = groupItem.cycleTime;
        groupScene.ownerId = groupItem.groupId;
        groupscenes.set(0, groupScene);
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "modifyGroupScene scene:" + groupScene.toString());
        // Member entries that share this scene's sceneId are added back unless groupscenes already
        // holds an entry for that owner. Members not changed in this session therefore keep their
        // stored settings.
        for (int i = 0; i < memberScenes.size(); i++) {
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "modifyGroupScene memberScenes:" + memberScenes.get(i).toString());
            if (memberScenes.get(i).sceneId == groupScene.sceneId) {
                boolean isOwnerExist = false;
                for (int j = 0; j < groupscenes.size(); j++) {
                    if (groupscenes.get(j).ownerId == memberScenes.get(i).ownerId) {
                        isOwnerExist = true;
                    }
                }
                if (!isOwnerExist) {
                    groupscenes.add(memberScenes.get(i));
                }
            }
        }
        if (editScene) {
            sceneController.updateGroupScene(groupItem, this.editingSceneName);
            sceneController.renameGroup(groupItem, groupScene.name, editingSceneName);
        } else {
            sceneController.updateGroupScene(groupItem, editingSceneName);
            sceneController.renameGroup(groupItem, groupScene.name, editingSceneName);
        }
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "modifyGroupScene " + groupscenes.toString());
        // The same gateway power check as in addGroupScene decides whether the edit is sent.
        if (eBEE_gateway.mType != 0) {
            if (!isGatewayNotExistOrOn()) {
                showTurnOnGateway();
            } else {
                eBEE_gateway.socketConnect.sendSceneEdit(groupItem.groupId, groupScene.sceneId, editingSceneName, groupscenes);
            }
        } else {
            eBEE_gateway.socketConnect.sendSceneEdit(groupItem.groupId, groupScene.sceneId, editingSceneName, groupscenes);
        }
        // The scene lists and flags are reset after the attempt.
        groupscenes.clear();
        editScene = false;
        modeChange = false;
        brChange = false;
    }

    /**
     * Returns false only when mType is nonzero, the group contains mesh 0xff, and that node is
     * off. Every other case, including no such member, returns true.
     */
    private boolean isGatewayNotExistOrOn() {
        if (eBEE_gateway.mType != 0) {
            for (int i = 0; i < groupItem.groupNodeItems.size(); i++) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "meshId: " + groupItem.groupNodeItems.get(i).meshId);
                if (groupItem.groupNodeItems.get(i).meshId == 0xff) {
                    NodeItem gatewayItem = eBEE_gateway.socketConnect.getNodeItem(0xff);
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "isPowerOn: " + gatewayItem.isPowerOn);
                    return gatewayItem.isPowerOn;
                }
            }
        }
        return true;
    }

    /**
     * Deletes the scene named in the title on the gateway and removes it locally. A scene with
     * that name must exist.
     */
    private void removeAppSceneAndScene() {
        String currentGroupSceneName = textName.getText().toString();
        BltcScene groupScene = sceneController.getSceneByName(groupItem.groupId, currentGroupSceneName);

        eBEE_gateway.socketConnect.setSceDel(groupItem.groupId, groupScene.sceneId);
        sceneController.removeScene(groupScene);
    }

    /**
     * Loads the named scene on the gateway and mirrors its member settings into the local members.
     */
    private void applyScene(String sceneName) {
        // If no scene has this name, the load uses the sceneId of a new empty BltcScene.
        BltcScene toBeApply = new BltcScene();
        ArrayList<BltcScene> groupScenes = sceneController.getScenesByOwnerId(groupItem.groupId);
        for (int i = 0; i < groupScenes.size(); i++) {
            if (groupScenes.get(i).name.equals(sceneName)) {
                toBeApply = groupScenes.get(i);
                break;
            }
        }
        eBEE_gateway.socketConnect.setSceLoad(groupItem.groupId, toBeApply.sceneId);
        updateMembersLight(toBeApply.sceneId);
    }

    /**
     * For each member, copies settings from the member scene whose sceneId and ownerId match it.
     * Members without such an entry keep their current local values.
     */
    private void updateMembersLight(int sceneId) {
        for (int i = 0; i < groupItem.groupNodeItems.size(); i++) {
            NodeItem member = groupItem.groupNodeItems.get(i);
            for (int j = 0; j < memberScenes.size(); j++) {
                if (sceneId == memberScenes.get(j).sceneId) {
                    if (memberScenes.get(j).ownerId == member.meshId) {
                        member.ct = memberScenes.get(j).colorTemperature;
                        member.mode = memberScenes.get(j).mode;
                        member.cycleTime = memberScenes.get(j).cycleTime;
                        member.brightness = memberScenes.get(j).brightness;
                        member.color = memberScenes.get(j).color;
                        groupItem.groupNodeItems.set(i, member);
                    }
                }
            }
        }
    }

    /**
     * Opens the name dialog for a new scene, pre-filled with a default name for a free scene id.
     * At the limit it shows the full message and leaves add mode.
     */
    private void prepareAddScene() {
        // A group holds at most five scenes.
        ArrayList<BltcScene> scenes = sceneController.getScenesByOwnerId(groupItem.groupId);
        boolean[] isSceneIdExist = new boolean[6];
        Arrays.fill(isSceneIdExist, false);
        for (int i = 0; i < scenes.size(); i++) {
            if (scenes.get(0).sceneId < isSceneIdExist.length) {
                isSceneIdExist[scenes.get(0).sceneId] = true;
            }
        }
        int id = 1;
        for (; id < isSceneIdExist.length; id++) {
            if (!isSceneIdExist[id]) {
                break;
            }
        }
        // Fewer than five stored scenes leaves room for one more.
        if (scenes.size() < 5) {
            id = sceneController.getFreeSceneId(groupItem.groupId);
            String defaultGroupSceneName = sceneController.getDefaultSceneName(id);
            showAddSceneNameDialog(defaultGroupSceneName);
        } else {
            addScene = false;
            showMessageDialog(getString(R.string.scene_full_title), groupItem.groupName + getString(R.string.scene_full_message));
        }
    }

    /**
     * Shows the shared message dialog, whose confirm button does nothing further.
     */
    private void showMessageDialog(String title, String message) {
        dialogMessage.setTitle(title);
        dialogMessage.setMessage(message);
        dialogMessage.setButtonName(getString(R.string.button_confirm));
        dialogMessage.setOnButtonClickListener(onMessageDialogClickListener);
        runOnUiThread(() -> dialogMessage.show());
    }

    /**
     * Shows the shared name dialog wired to the add-scene handler, pre-filled with the suggested
     * name.
     */
    private void showAddSceneNameDialog(String defaultLightSceneName) {
        dialogEditSceneName.setTitle(getString(R.string.scene_name_input_title));
        dialogEditSceneName.setInputText(defaultLightSceneName);
        dialogEditSceneName.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogEditSceneName.setOnButtonClickListener(onAddSceneNameDialogButtonClickLisener);
        runOnUiThread(() -> dialogEditSceneName.show());
    }

    /**
     * Returns the first rule broken, in the order empty, duplicate, leading space. For example, "
     * Party" not yet used gives SCENE_NAME_SPACE_AT_START, and "" gives SCENE_NAME_EMPTY. The
     * argument must not be null.
     */
    private String checkSceneName(String groupSceneName) {
        if (groupSceneName.length() < 1) {
            return SCENE_NAME_EMPTY;
        } else if (isGroupSceneNameDuplicate(groupSceneName)) {
            return SCENE_NAME_DULPLICATE;
        } else if (groupSceneName.charAt(0) == ' ') {
            return SCENE_NAME_SPACE_AT_START;
        }
        return SCENE_NAME_OK;
    }

    /**
     * Exact, case-sensitive match against the names of the group's stored scenes.
     */
    private boolean isGroupSceneNameDuplicate(String groupSceneName) {
        ArrayList<BltcScene> groupScenes = sceneController.getScenesByOwnerId(groupItem.groupId);
        for (int i = 0; i < groupScenes.size(); i++) {
            if (groupScenes.get(i).name.equals(groupSceneName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scene edit mode is on exactly while the two-button bar is visible.
     */
    private boolean isEditingScene() {
        if (twoButtonBar.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    /**
     * Enters scene edit mode. It puts the scene name in the title, hides the add-member and timer
     * icons, and shows the two-button bar configured for Night, add or edit. groupscenes then
     * holds only the stored scene, or a snapshot of the group state when no scene has that name.
     */
    private void showEditSceneUI(String groupSceneName) {
        textName.setText(groupSceneName);
        // The "Night" scene cannot be renamed, so the name-edit icon is hidden for it.
        if (groupSceneName.equals("Night")) {
            imageGroupNameEdit.setVisibility(View.INVISIBLE);
        } else {
            imageGroupNameEdit.setVisibility(View.VISIBLE);
        }
        imageAddNewMemberLight.setVisibility(View.INVISIBLE);
        imageTimer.setVisibility(View.INVISIBLE);
        // 準備Edit或add scene，放開twobuttonBar功能。
        twoButtonBar.setVisibility(View.VISIBLE);
        // The checks run in this order, so "Night" uses the night buttons even during add.
        // Otherwise add mode gets Cancel on the right, and an existing scene gets Remove.
        if (groupSceneName.equals("Night")) {
            setLeftButtonEnable(true);
            twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
            twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForEditNightScene);
        } else if (addScene) {
            // In add mode the confirm button stays disabled until both brightness and colour
            // temperature or mode have changed.
            if (modeChange && brChange) {
            } else {
                setLeftButtonEnable(false);
            }
            twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        } else {
            setLeftButtonEnable(true);
            twoButtonBar.setRightButtonName(getString(R.string.button_remove));
        }
        // A renamed or new name is not found, so the current group state is used for the
        // placeholder.
        BltcScene groupScene = sceneController.getSceneByName(groupItem.groupId, groupSceneName);
        if (groupScene == null) {
            groupScene = new BltcScene();
            groupScene.brightness = groupItem.brightness;
            groupScene.mode = groupItem.mode;
            groupScene.color = groupItem.color;
            groupScene.colorTemperature = groupItem.ct;
            groupScene.cycleTime = groupItem.cycleTime;
            groupScene.ownerId = groupItem.groupId;
        }

        groupscenes.clear();
        groupscenes.add(0, groupScene);
    }

    /**
     * Enables or disables the confirm button and gives it the matching normal or grey background,
     * on the UI thread.
     */
    private void setLeftButtonEnable(boolean change) {
        if (change) {
            runOnUiThread(() -> {
                twoButtonBar.setLeftButtonColor(R.drawable.button_shape_left_raduis);
                twoButtonBar.setLeftButtonEnable(change);
            });
        } else {
            runOnUiThread(() -> {
                twoButtonBar.setLeftButtonColor(R.drawable.button_shape_left_raduis_gray);
                twoButtonBar.setLeftButtonEnable(change);
            });
        }
    }

    /**
     * Leaves scene edit mode. It clears the edited name, puts back the group name and header
     * icons, and hides the bar, which makes isEditingScene false.
     */
    private void hideEditSceneUI() {
        editingSceneName = "";
        textName.setText(groupItem.groupName);
        imageGroupNameEdit.setVisibility(View.VISIBLE);
        imageAddNewMemberLight.setVisibility(View.VISIBLE);
        imageTimer.setVisibility(View.VISIBLE);
        twoButtonBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Rename dialog for the scene being edited. A valid name only updates the title through
     * showEditSceneUI; the gateway receives it when the edit is saved.
     */
    private BltcDialogInputText.OnButtonClickListener onEditSceneNameDialogButtonClickLisener = new BltcDialogInputText.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View view) {
            newSceneName = null;
            String newGroupSceneName = dialogEditSceneName.getInputText().toString();
            // The scene's own current name counts as a duplicate, because the scene is among the
            // group's scenes.
            String checkResult = checkSceneName(newGroupSceneName);
            switch (checkResult) {
                case SCENE_NAME_OK:
                    newSceneName = newGroupSceneName;
                    showEditSceneUI(newGroupSceneName);
                    break;
                case SCENE_NAME_EMPTY:
                    showMessageDialog(getString(R.string.scene_name_empty_title), getString(R.string.scene_name_empty_message));
                    break;
                case SCENE_NAME_DULPLICATE:
                    showMessageDialog(getString(R.string.scene_name_duplicate_title), getString(R.string.scene_name_duplicate_message));
                    break;
                case SCENE_NAME_SPACE_AT_START:
                    showMessageDialog(getString(R.string.scene_name_illegal_title), getString(R.string.scene_name_illegal_message));
                    break;
                default:
                    break;
            }

            dialogEditSceneName.dismiss();
        }

        @Override
        public void onNegativeButtonClick(View view) {
            dialogEditSceneName.dismiss();
        }
    };

    /**
     * Long-press handlers that open the scene rename or group rename dialog for the title view.
     * They return false, so the long press is not consumed.
     */
    private View.OnLongClickListener onLongClickListenerForSceneName = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.text_group_name:
                    showEditSceneNameDialog();
                    break;
                default:
            }
            return false;
        }
    };

    private View.OnLongClickListener onLongClickListenerForGroupName = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.text_group_name:
                    modifyGrouName();
                    break;
                default:
            }
            return false;
        }
    };

    /**
     * Opens the rename dialog with the title text. It first saves that text as the scene's stored
     * name, which modifyGroupScene later uses to find it after the title changes.
     */
    private void showEditSceneNameDialog() {
        editingSceneName = textName.getText().toString();
        dialogEditSceneName.setTitle(getString(R.string.scene_name_input_title));
        dialogEditSceneName.setInputText(textName.getText().toString());
        dialogEditSceneName.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogEditSceneName.setOnButtonClickListener(onEditSceneNameDialogButtonClickLisener);
        if (!isFinishing()) {
            runOnUiThread(() -> dialogEditSceneName.show());
        }
    }

    /**
     * Clears the scene bar selection, but not while editing, so the scene being edited stays
     * highlighted.
     */
    private void deSelectScene() {
        if (!isEditingScene()) {
            runOnUiThread(() -> sceneFunctionBar.setSelectedName(""));
        }
    }

    /**
     * Rebuilds this group's scenes from the connection's scene items. Named items become group
     * scenes owned by this group. Items with an empty name become member scenes, matched by
     * ownerId and sceneId.
     */
    private void getSceneMap() {
        // Clear before update.
        ArrayList<BltcScene> scenes = sceneController.getScenesByOwnerId(groupItem.groupId);

        // Every stored scene of this group is removed first, so scenes deleted on the gateway do
        // not remain.
        for (BltcScene iScene : scenes) {
            sceneController.removeScene(iScene);
        }

        scenes = sceneController.getScenesByOwnerId(groupItem.groupId);
        for (BltcScene iScene : eBEE_gateway.socketConnect.sceneItems) {
            // The ownerId of each named item is set to this group's id on the connection's own
            // object.
            if (!iScene.name.equals("")) {
                // 新增群組scene名字
                iScene.ownerId = groupItem.groupId;
                boolean isExist = false;
                for (int index = 0; index < scenes.size(); index++) {
                    // 修改群組scene
                    if (scenes.get(index).ownerId == iScene.ownerId && scenes.get(index).sceneId == iScene.sceneId) {
                        scenes.set(index, iScene);
                        isExist = true;
                    }
                }
                if (!isExist) {
                    sceneController.addScene(iScene);
                }
            } else {
                // 取得成員場景，若名字為空
                boolean isExist = false;
                // An existing member entry with the same owner and sceneId is replaced; otherwise
                // the item is appended. memberScenes is never cleared here.
                for (int i = 0; i < memberScenes.size(); i++) {
                    if (memberScenes.get(i).ownerId == iScene.ownerId && memberScenes.get(i).sceneId == iScene.sceneId) {
                        memberScenes.set(i, iScene);
                        isExist = true;
                    }
                }
                if (!isExist) {
                    memberScenes.add(iScene);
                }
            }
        }

        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "memberScenes: " + memberScenes.toString());
        scenes = sceneController.getScenesByOwnerId(groupItem.groupId);
        for (BltcScene iScene : scenes) {
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), iScene.toString());
        }
    }

    /**
     * Hides the add-scene entry while the group has no members, and shows it otherwise.
     */
    private void checkShowAddScenee() {
        runOnUiThread(() -> {
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "isMemberEmpty: " + groupItem.isMemberEmpty());
            if (groupItem.isMemberEmpty()) {
                sceneFunctionBar.setAddSceneVisibility(View.GONE);
            } else {
                sceneFunctionBar.setAddSceneVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Rejects a name that starts with a space. The name must be non-empty, which modifyGrouName
     * checks first.
     */
    private boolean isNameLegal(String groupName) {
        if (groupName.charAt(0) == ' ') {
            return false;
        }

        return true;
    }

    /**
     * Warns that the gateway must be on, naming the first node in the connection's node list.
     */
    private void showTurnOnGateway() {
        BltcDialogMessage message = new BltcDialogMessage(this);
        message.setTitle(getString(R.string.ebee_warning_title));
        message.setMessage(String.format(getString(R.string.bt_alert_gateway_turn_on), eBEE_gateway.socketConnect.NODES.get(0).nodeName));
        message.setButtonName(getString(R.string.button_i_know));
        message.setOnButtonClickListener(view -> runOnUiThread(() -> message.dismiss()));
        if (!isFinishing()) {
            runOnUiThread(message::show);
        }
    }

    /**
     * Shows the busy dialog only when none is counted, so repeated requests do not stack dialogs.
     */
    private void busyShow() {
        if (busyCnt == 0) {
            busyCnt++;
            if (!isFinishing()) {
                runOnUiThread(() -> busyDialog.show());
            }
        }
    }

    /**
     * Dismisses the dialog only if one was counted; extra notifications leave the counter at 0.
     */
    private void busyDismiss() {
        if (busyCnt > 0) {
            busyCnt--;
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }
}
