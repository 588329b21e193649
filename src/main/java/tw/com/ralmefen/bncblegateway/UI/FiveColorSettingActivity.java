/*
 * Lets the user drive one lamp, a group or every lamp of a gateway through a colour wheel, fixed
 * red, green, blue and white buttons, brightness and colour-temperature sliders, an RGB cycle
 * toggle and up to five named scenes. Each user change updates the local nodeItem and sends a
 * command over the gateway's SocketConnect; gateway callbacks (ebee_open_port,
 * ebee_notifyNodeChange, ebee_notifyChange, ebee_notifyTriggerListen) refresh nodeItem and the
 * controls. Scenes live in the SceneController singleton, keyed by owner mesh id, and are
 * synchronised with the gateway's scene list. Adding a scene is a chain: a node read, then a
 * scene-add command, then a scene notification that closes the edit UI. The all-lamps target
 * (meshId 256) keeps its state in the local database instead of asking the gateway.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Socket.SocketConnect;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.BltcScene;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.SceneController;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class FiveColorSettingActivity extends Bltc_eBEEActivity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Shared slider widget; its views are inflated into subLayout in onCreate and it reports value
     * changes and touch events back here.
     */
    public BrightnessAndColorTemperature brightnessAndColorTemperature = new BrightnessAndColorTemperature();
    public LinearLayout subLayout;
    public RelativeLayout relativeLayoutBrightnessAndColorTemperature;
    /**
     * Used for the two-second press-flag timers and for the delayed commands that follow a
     * power-on.
     */
    public Handler handler = new Handler();
    /**
     * Working copy of the target's state; for a group it is a NodeItem built from the group's
     * fields, for meshId 256 it comes from the database or from defaults.
     */
    protected NodeItem nodeItem;
    private Context mContext;
    private ImageView imageRed;
    private ImageView imageGreen;
    private ImageView imageBlue;
    private ImageView imageRgbCycle;
    private ImageView imageEdit;
    private ImageView imageTimer;
    private ImageView imageBack;
    private ImageView bottomBar;
    private BltcTwoButtonBar twoButtonBar;
    private ColorPickerWheel colorPickerWheel;
    private BltcSceneFunctionBar sceneFunctionBar;
    /**
     * True between startRgbCycle and stopRgbCycle; any colour or colour-temperature change first
     * ends the cycle.
     */
    private boolean isCycling = false;
    /**
     * Mode to go back to when the RGB cycle stops; 1 means colour temperature, anything else leads
     * to an RGB resend.
     */
    private byte oldMode = 0;
    private LinearLayout layoutRadioRgb;
    private ImageView imageWhite;
    /**
     * Last colour temperature set from the slider or the gateway; the white button re-sends this
     * value.
     */
    private int currentCt;
    /**
     * Only read in initSceneUI: when this intent extra is absent the scene bar is shown.
     */
    private String caller;

    private Boolean enableRgbCycle = false;
    private Handler mHandler = new Handler();
    private BltcBusyDialog busyDialog;
    /**
     * Flags that tell getNode and getScene whether the current gateway reply belongs to a pending
     * scene add or scene removal.
     */
    private boolean addScene, removeScene;
    /**
     * Set synchronously by showEditSceneUI but cleared inside a UI-thread runnable by
     * hideEditSceneUI; the method isEditingScene() instead reads the two-button bar's visibility.
     */
    private boolean isEditingScene = false;
    /**
     * True until the first scene notification, which then builds the scene UI through initSceneUI.
     */
    private boolean first;
    /**
     * Name used for the scene being added, taken from the name label when the node reply arrives.
     */
    private String addSceneName;
    private String editingSceneName;
    private TextView textName;
    private SceneController sceneController = SceneController.getInstance();

    private BltcDialogInputText dialogEditName;

    private BltcDialogConfirm dialogConfirm;
    private BltcDialogConfirm removeConfirm;
    private BltcDialogConfirm offlineConfirm;
    private BltcDialogMessage dialogMessage;
    private SocketConnect socketConnect;
    private GatewayItem gatewayItem;

    /**
     * Static, so every instance of this activity shares it; busyShow and busyDismiss keep it at 0
     * or 1.
     */
    private static int busyCnt;


    private BltcRgbCycleSpeedSelectDialog rgbCycleSpeedSelectDialog;
    /**
     * Each flag is true while the user touches that control and for two seconds after release;
     * while true, incoming gateway updates do not move that control.
     */
    private boolean brightnessPress, colorTemperaturePress, colorPress;
    /**
     * Set after a list request on port open so the next node-change notification runs a full
     * resume instead of a partial update.
     */
    private boolean sendList;
    private int currentBrightness;
    private String alertMsg = "";
    /**
     * While true, deSelectScene leaves the selected scene highlighted.
     */
    private boolean isApplyingScene = false;
    private Handler delayHandler = new Handler();
    private BrightnessAndColorTemperature.OnTouchEventListener touchEventListener;
    /**
     * meshId picks the target: below 256 a single node, 256 all lamps, above 256 a group id.
     */
    private int meshId, position;
    /**
     * Copied from the application in onStart; when set, onResume skips loading state from the
     * gateway.
     */
    private boolean run_disconnect;
    private EBEEDB eBEEDB;
    private DBItem dbItem;

    /**
     * Raises isApplyingScene for 200 ms through delayHandler, so scene deselection requests in
     * that window are ignored.
     */
    private void setIsApplyingScene() {
        isApplyingScene = true;
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isApplyingScene = false;
            }
        }, 200);
    }

    /**
     * Clears the scene bar highlight unless the edit bar is visible or a scene was applied within
     * the last 200 ms.
     */
    public void deSelectScene() {
        if (!isEditingScene() && !isApplyingScene) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sceneFunctionBar.setSelectedName("");
                }
            });
        }
    }

    /**
     * Reads the two-button bar's visibility rather than the isEditingScene field, so it follows
     * what is on screen.
     */
    private boolean isEditingScene() {
        return twoButtonBar.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_five_color_setting);
        first = true;
        // The position is also copied into eBEE_position, a field of the Bltc_eBEEActivity base
        // class.
        position = getIntent().getIntExtra("POSITION", 0);
        caller = getIntent().getStringExtra("caller");
        eBEE_position = position;
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        brightnessPress = false;
        colorTemperaturePress = false;
        colorPress = false;

        mContext = this;
        busyDialog = new BltcBusyDialog(mContext);
        addScene = false;
        removeScene = false;
        sendList = false;
        busyCnt = 0;

        colorPickerWheel = (ColorPickerWheel) findViewById(R.id.color_picker);
        colorPickerWheel.setOnColorChangeListener(colorChangeListener);
        // Tracks whether the wheel is being touched: ACTION_DOWN cancels any pending reset and
        // sets colorPress, while ACTION_UP or ACTION_CANCEL clears it two seconds later. Returning
        // false lets the wheel still handle the touch itself.
        colorPickerWheel.setOnTouchListener(new View.OnTouchListener() {
            private Runnable pressRunnable;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The reset runnable is created once and reused so removeCallbacks can cancel the
                // same instance that was posted.
                if (pressRunnable == null)
                    pressRunnable = () -> colorPress = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        handler.removeCallbacks(pressRunnable);
                        colorPress = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        handler.postDelayed(pressRunnable, 2000L);
                        break;
                }
                return false;
            }
        });

        imageRed = (ImageView) findViewById(R.id.image_red);
        imageRed.setOnClickListener(this);
        imageGreen = (ImageView) findViewById(R.id.image_green);
        imageGreen.setOnClickListener(this);
        imageBlue = (ImageView) findViewById(R.id.image_blue);
        imageBlue.setOnClickListener(this);
        imageWhite = (ImageView) findViewById(R.id.image_white);
        imageWhite.setOnClickListener(this);

        imageRgbCycle = (ImageView) findViewById(R.id.image_rgb_cycle);
        imageRgbCycle.setOnClickListener(this);
        imageRgbCycle.setOnLongClickListener(this);

        imageEdit = (ImageView) findViewById(R.id.image_edit);
        imageEdit.setOnClickListener(this);
        imageTimer = (ImageView) findViewById(R.id.image_timer);
        imageTimer.setOnClickListener(this);

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);
        twoButtonBar = (BltcTwoButtonBar) findViewById(R.id.light_setting_two_button_bar);
        sceneFunctionBar = (BltcSceneFunctionBar) findViewById(R.id.light_setting_scene_bar);

        // meshId 256 addresses all lamps of the gateway
        if (meshId == 256) {
            imageTimer.setVisibility(View.INVISIBLE);
            imageEdit.setVisibility(View.INVISIBLE);
            sceneFunctionBar.setAddSceneVisibility(View.INVISIBLE);
        }
        bottomBar = (ImageView) findViewById(R.id.light_setting_bottom_bar);
        relativeLayoutBrightnessAndColorTemperature = (RelativeLayout) findViewById(R.id.layout_brightness_and_temperature);
        subLayout = (LinearLayout) findViewById(R.id.sub_brightness_and_temperature);
        brightnessAndColorTemperature.initView(subLayout);
        brightnessAndColorTemperature.setOnChangedListener(onChangedListener);
        setTouchEventListener();
        brightnessAndColorTemperature.setOnTouchEventListener(touchEventListener);

        rgbCycleSpeedSelectDialog = new BltcRgbCycleSpeedSelectDialog(this);
        rgbCycleSpeedSelectDialog.setOnCyccleSpeedChangedListener(mCycleSpeedChangedListener);

        textName = (TextView) findViewById(R.id.text_name);

        layoutRadioRgb = (LinearLayout) findViewById(R.id.layout_radio_rgb);

        // Two confirm dialogs are built here; dialogEditName and dialogMessage are only created
        // later in initSceneUI.
        dialogConfirm = new BltcDialogConfirm(this);
        removeConfirm = new BltcDialogConfirm(this);
    }

    /**
     * Shows a confirm dialog with the given title, positive label and message; both buttons only
     * dismiss it, so it serves as a notice. Nothing is shown once the activity is finishing.
     */
    public void setDialogConfirm(String title, String btnPositive, String message) {
        dialogConfirm.setTitle(title);
        dialogConfirm.setMessage(message);
        dialogConfirm.setButtonName(btnPositive, getResources().getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                FiveColorSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogConfirm.dismiss();
                    }
                });

            }

            @Override
            public void onNegativeButtonClick(View v) {
                FiveColorSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogConfirm.dismiss();
                    }
                });
            }
        });
        if (!FiveColorSettingActivity.this.isFinishing()) {
            FiveColorSettingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogConfirm.show();
                }
            });
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Captured in onStart so onResume, which runs after it, can decide whether to load state.
        run_disconnect = eBEEApplication.runDisconnect;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // State is loaded only when a gateway is bound and no disconnect is pending for the
        // application.
        if (eBEE_gateway != null && !run_disconnect) {
            resume();
        }


    }

    @Override
    protected void ebee_open_port(P2P_Port item) {
        super.ebee_open_port(item);

        if (item.did.equals(eBEE_gateway.mDID)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gatewayItem = eBEE_gateway;
                    sendList = true;
                    gatewayItem.socketConnect.sendList();
                    busyShow();
                }
            }, 500);
        }
    }

    /**
     * Builds nodeItem for the current meshId, shows its name and pushes its values into the wheel
     * and sliders. Nodes up to 256 come from the socket's node store, groups are copied field by
     * field from the group item, and a missing group leaves nodeItem null and shows a warning. For
     * a single node it also starts a node read with getLight; for 256 it loads or creates the
     * database record.
     */
    private void resume() {
        gatewayItem = eBEE_gateway;
        socketConnect = gatewayItem.socketConnect;
        ShowMessenge.DbgLog(getClass().getSimpleName(), "meshId: " + meshId);
        if (socketConnect != null) {
            // meshId 256 also goes through getNodeItem here, so nodeItem must be non-null at this
            // point for the name to be set.
            if (meshId <= 256) {
                nodeItem = gatewayItem.socketConnect.getNodeItem(meshId);
                if (meshId == 256) {
                    nodeItem.nodeName = getString(R.string.light_all_default);
                }
            } else if (gatewayItem.socketConnect.getGroupItem(meshId) == null) {
                nodeItem = null;
            } else {
                nodeItem = new NodeItem();
                GroupItem groupItem = new GroupItem();
                groupItem = gatewayItem.socketConnect.getGroupItem(meshId);
                ShowMessenge.DbgLog(getClass().getSimpleName(), "nodeItem: " + groupItem.toString());
                nodeItem.meshId = groupItem.groupId;
                nodeItem.color = groupItem.color;
                // A group holds one packed colour int, so the red, green and blue channels are
                // split out of it, e.g. 0xFF336699 gives r 51, g 102, b 153.
                nodeItem.r = Color.red(nodeItem.color);
                nodeItem.g = Color.green(nodeItem.color);
                nodeItem.b = Color.blue(nodeItem.color);
                nodeItem.mode = groupItem.mode;
                nodeItem.pMode = groupItem.pMode;
                nodeItem.cycleTime = groupItem.cycleTime;
                nodeItem.nodeName = groupItem.groupName;
                nodeItem.brightness = groupItem.brightness;
                nodeItem.ct = groupItem.ct;
            }

            if (meshId < 256) getLight();
            else if (meshId == 256) {

                eBEEDB = new EBEEDB(this);
                dbItem = new DBItem();
                ArrayList<DBItem> dbItems = new ArrayList<>();
                // Lamp records are matched by the gateway's DID stored in their MAC field; the
                // first match is parsed into nodeItem and the search stops.
                dbItems = eBEEDB.getAllLamp();
                boolean find_lamp = false;
                if (dbItems.size() > 0) {
                    for (int i = 0; i < dbItems.size(); i++) {
                        if (dbItems.get(i).MAC.equals(gatewayItem.mDID)) {
                            find_lamp = true;
                            dbItem = dbItems.get(i);
                            nodeItem = dbItem.getAllJsonParse(dbItem);
                            break;
                        }
                    }
                }
                // No stored record for this gateway: nodeItem is filled with defaults (white
                // 255,255,255, brightness and colour temperature 50, mode 5, powered on) and
                // saved, so the next visit finds it.
                if (!find_lamp) {
                    nodeItem.nodeName = getString(R.string.light_all_default);
                    nodeItem.meshId = 256;
                    nodeItem.cycleTime = 0;
                    nodeItem.typeId = 5;
                    nodeItem.mac = "256";
                    nodeItem.isOnline = true;
                    nodeItem.isPowerOn = true;
                    nodeItem.brightness = 50;
                    nodeItem.ct = 50;
                    nodeItem.r = 255;
                    nodeItem.g = 255;
                    nodeItem.b = 255;
                    nodeItem.color = Color.rgb(nodeItem.r, nodeItem.g, nodeItem.b);
                    nodeItem.marked = 0;
                    nodeItem.pMode = false;
                    nodeItem.alert = false;

                    // Mode 5 is also the value that resume substitutes for mode 0 further down.
                    nodeItem.mode = 5;
                    // The returned DBItem is kept in dbItem so onPause can update the same record.
                    dbItem = dbItem.putAllNodeItemToJSON(nodeItem, gatewayItem.mDID);
                    eBEEDB.insert(dbItem);
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (nodeItem != null) textName.setText(nodeItem.nodeName);
                }
            });
            if (nodeItem == null) {
                BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
                dialogMessage.setTitle("警告");
                dialogMessage.setMessage("找不到item");
                dialogMessage.setButtonName(getResources().getString(R.string.button_i_know));
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogMessage.show();
                        }
                    });
                }
                return;
            } else {
                // Mode 0 is read as 5 and a mesh id of 0 as 256 before oldMode is taken, so an RGB
                // cycle started now restores the normalised mode.
                if (nodeItem.mode == 0) nodeItem.mode = 5;
                if (nodeItem.meshId == 0) nodeItem.meshId = 256;
                oldMode = nodeItem.mode;
            }
            // Seeds the values that modifyScene writes into an edited scene and that the white
            // button re-sends.
            currentBrightness = nodeItem.brightness;
            currentCt = nodeItem.ct;

            ShowMessenge.DbgLog(getClass().getSimpleName(), "nodeItem: " + nodeItem.toString());
            if (nodeItem != null) applyUiByNodeItem();
        }
    }

    @Override
    protected void ebee_notifyNodeChange(String did, ArrayList array) {
        if (did.equals(eBEE_gateway.mDID)) {
            socketConnect = eBEE_gateway.socketConnect;
            ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyNodeChange");
            if (sendList) {
                sendList = false;
                ShowMessenge.DbgLog(getClass().getSimpleName(), "sendList resume");
                resume();
            } else {
                if (nodeItem.meshId != 256) getNode(array);
            }
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String did, int action) {
        if (did.equals(eBEE_gateway.mDID) && meshId != 256) {
            if (meshId < 256) {
                // nodeItem is replaced by the stored object here, so later local edits go to that
                // object.
                nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
                if (!brightnessPress) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                brightnessAndColorTemperature.setBrightness(nodeItem.brightness);
                            }
                        });
                    }
                    if (!colorTemperaturePress) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                brightnessAndColorTemperature.setTemperature(nodeItem.ct);
                            }
                        });
                    }
                    if (!colorPress) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                colorPickerWheel.setColor(Color.rgb(nodeItem.r, nodeItem.g, nodeItem.b));
                            }
                        });
                    }


            } else {
                        // The group result is used without a null check, so the group must still
                        // exist in the socket store when this runs.
                        GroupItem groupItemCurrent = eBEE_gateway.socketConnect.getGroupItem(meshId);
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "notifyChange groupItem: " + groupItemCurrent.toString());
                        nodeItem.color = groupItemCurrent.color;
                        nodeItem.r = Color.red(nodeItem.color);
                        nodeItem.g = Color.green(nodeItem.color);
                        nodeItem.b = Color.blue(nodeItem.color);
                        nodeItem.meshId = meshId;
                        nodeItem.mode = groupItemCurrent.mode;
                        nodeItem.pMode = groupItemCurrent.pMode;
                        nodeItem.cycleTime = groupItemCurrent.cycleTime;
                        nodeItem.nodeName = groupItemCurrent.groupName;
                        nodeItem.brightness = groupItemCurrent.brightness;
                        nodeItem.ct = groupItemCurrent.ct;
                        if (!colorPress) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    colorPickerWheel.setColor(Color.rgb(nodeItem.r, nodeItem.g, nodeItem.b));
                                }
                            });
                        }
            }


        }
    }

    @Override
    protected void ebee_notifyChange(String did, int id, String data) {
        if (did.equals(eBEE_gateway.mDID)) {
            socketConnect = eBEE_gateway.socketConnect;
            if (id == GatewayItem.SOCKET_NOTIFY) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyChange SOCKET_NOTIFY");
                if (nodeItem.meshId != 256) {
                    getScene();
                }
                addLightSetting();
            }
        }
    }

    @Override
    protected void ebee_notifyChange(String did, boolean ok) {
        if (did.equals(eBEE_gateway.mDID) && meshId != 256) {
            if (meshId < 256) {
                nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
                if (!brightnessPress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            brightnessAndColorTemperature.setBrightness(nodeItem.brightness);
                        }
                    });
                }
                if (!colorTemperaturePress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            brightnessAndColorTemperature.setTemperature(nodeItem.ct);
                        }
                    });
                }
                if (!colorPress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            colorPickerWheel.setColor(Color.rgb(nodeItem.r, nodeItem.g, nodeItem.b));
                        }
                    });
                }

            } else {
                GroupItem groupItemCurrent = eBEE_gateway.socketConnect.getGroupItem(meshId);
                ShowMessenge.DbgLog(getClass().getSimpleName(), "notifyChange groupItem: " + groupItemCurrent.toString());
                nodeItem.color = groupItemCurrent.color;
                nodeItem.r = Color.red(nodeItem.color);
                nodeItem.g = Color.green(nodeItem.color);
                nodeItem.b = Color.blue(nodeItem.color);
                nodeItem.meshId = meshId;
                nodeItem.mode = groupItemCurrent.mode;
                nodeItem.pMode = groupItemCurrent.pMode;
                nodeItem.cycleTime = groupItemCurrent.cycleTime;
                nodeItem.nodeName = groupItemCurrent.groupName;
                nodeItem.brightness = groupItemCurrent.brightness;
                nodeItem.ct = groupItemCurrent.ct;
                if (!colorPress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            colorPickerWheel.setColor(Color.rgb(nodeItem.r, nodeItem.g, nodeItem.b));
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void ebee_disconnect(String did, String msg) {
        super.ebee_disconnect(did, msg);
        if (did.equals(eBEE_gateway.mDID)) {
            socketConnect = eBEE_gateway.socketConnect;
            alertMsg = msg;
            if (busyDialog != null) busyDismiss();
            if (msg.equals("Offline"))
                setDialogConfirm(getString(R.string.ebee_alert_target_offline_title)
                        , getString(R.string.button_confirm)
                        , String.format(getString(R.string.light_message_target_offline), nodeItem.nodeName));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops every callback and message still queued on mHandler.
        mHandler.removeCallbacksAndMessages(null);
        // For the all-lamps target the current nodeItem is written back to its database record;
        // dbItem is only set in resume's meshId 256 branch, so it stays null for other targets.
        if (meshId == 256 && dbItem != null) {
            dbItem = dbItem.putAllNodeItemToJSON(nodeItem, gatewayItem.mDID);
            eBEEDB.update(dbItem);
        }
    }

    /**
     * Shows the busy dialog and asks the gateway for this node's state; the reply arrives as a
     * node-change notification and reaches getNode.
     */
    public void getLight() {
        busyShow();
        gatewayItem.socketConnect.sendNodeGet(nodeItem.meshId);
    }

    /**
     * Copies the entry whose meshId equals the target into nodeItem, then either completes a
     * pending scene add or refreshes the controls and requests the scene list. With no matching
     * entry, nodeItem keeps its previous values.
     */
    public void getNode(ArrayList<NodeItem> list) {
        for (NodeItem item : list) {
            if (item.meshId == meshId) {
                nodeItem.nodeName = item.nodeName;
                nodeItem.typeId = item.typeId;
                nodeItem.isPowerOn = item.isPowerOn;
                nodeItem.isOnline = item.isOnline;
                nodeItem.mode = item.mode;
                nodeItem.cycleTime = item.cycleTime;
                nodeItem.r = item.r;
                nodeItem.g = item.g;
                nodeItem.b = item.b;
                nodeItem.brightness = item.brightness;
                nodeItem.ct = item.ct;
                nodeItem.pMode = item.pMode;
            }

            ShowMessenge.DbgLog(getClass().getSimpleName(), "nodeItem: " + item.toString());
        }


        // addScene was set by clickConfirmForAddScene, so this node read was requested to capture
        // the light's current state as the new scene.
        if (addScene) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "add Scene nodeGet");
            addSceneName = textName.getText().toString();
            BltcScene scene = new BltcScene();
            scene.brightness = nodeItem.brightness;
            // A light in party mode is stored with mode -128, the same value startRgbCycle uses
            // for the RGB cycle.
            if (nodeItem.pMode)
                nodeItem.mode = -128; // party mode
            scene.mode = nodeItem.mode;
            ShowMessenge.DbgLog(getClass().getSimpleName(), "add Scene nodeItem.mode: " + nodeItem.mode);
            scene.color = Color.rgb(nodeItem.r, nodeItem.g, nodeItem.b);
            scene.colorTemperature = nodeItem.ct;
            scene.cycleTime = nodeItem.cycleTime;
            scene.name = addSceneName;
            scene.ownerId = nodeItem.meshId;
            addSceneSuccess(scene);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    colorPickerWheel.setColor(Color.rgb(nodeItem.r, nodeItem.g, nodeItem.b));
                    brightnessAndColorTemperature.setBrightness(nodeItem.brightness);
                    brightnessAndColorTemperature.setTemperature(nodeItem.ct);
                }
            });
            // The scene list reply comes back as a SOCKET_NOTIFY and is handled by getScene.
            if (nodeItem.meshId != 256) {
                socketConnect.sendSceneList(nodeItem.meshId);
            }

        }
    }

    /**
     * Replaces the controller's scenes for this owner with the gateway's scene list and then
     * updates the scene UI for the pending operation. Every received scene is re-tagged with
     * nodeItem.meshId as owner and, if a stored scene has the same owner and scene id, replaces
     * it; otherwise it is added.
     */
    public void getScene() {
        // Stored scenes for this owner are removed first, so the controller ends up holding only
        // what the gateway just sent.
        for (BltcScene scene : sceneController.getScenesByOwnerId(nodeItem.meshId)) {
            sceneController.removeScene(scene);
        }

        ArrayList<BltcScene> storedScenes = sceneController.getScenesByOwnerId(nodeItem.meshId);

        Iterator<BltcScene> it = socketConnect.sceneItems.iterator();

        while (it.hasNext()) {
            boolean isExist = false;
            BltcScene scene = it.next();
            scene.ownerId = nodeItem.meshId;
            ShowMessenge.DbgLog(getClass().getSimpleName(), scene.toString());
            for (int i = 0; i < storedScenes.size(); i++) {
                if (storedScenes.get(i).ownerId == scene.ownerId && storedScenes.get(i).sceneId == scene.sceneId) {
                    storedScenes.set(i, scene);
                    sceneController.setScenes(nodeItem.meshId, scene.sceneId, scene);
                    isExist = true;
                }
            }
            if (!isExist) {
                sceneController.addScene(scene);
            }
        }

        ShowMessenge.DbgLog(getClass().getSimpleName(), "scenes: ");
        for (BltcScene scene : sceneController.getScenesByOwnerId(meshId)) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), scene.toString());
        }

        // Exactly one branch runs: a finished add closes the edit UI, clears the flag and the busy
        // dialog; a finished removal closes the edit UI; the first notification builds the scene
        // UI; later ones only redraw the scene names.
        if (addScene) {
            updateSceneFunctionBar();
            hideEditSceneUI();
            addScene = false;
            busyDismiss();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textName.setText(nodeItem.nodeName);
                }
            });
        } else if (removeScene) {
            hideEditSceneUI();
            updateSceneFunctionBar();
            removeScene = false;
        } else if (first) {
            initSceneUI();
            first = false;
        } else {
            updateSceneFunctionBar();
        }
    }

    /**
     * Entry point for the wheel and the fixed colour buttons. A near-white colour, with every
     * channel at least 240, is sent as colour temperature 100 instead of RGB; for example r 245, g
     * 240, b 250 moves the temperature slider to 100, while r 245, g 239, b 250 goes out as RGB.
     */
    private void updateColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int alpha = Color.alpha(color);
        colorPickerWheel.setColor(Color.rgb(r, g, b));

        if (r >= 240 && g >= 240 && b >= 240) {
            brightnessAndColorTemperature.setTemperature(100);
            updateCT(100);
        } else {
            updateColor(r, g, b);
        }

    }

    /**
     * Switches the target to colour mode (mode 0), ends any RGB cycle, clears the selected scene
     * unless a scene is being edited or added, and sends the RGB values. A target that is off is
     * first powered on and the RGB command follows 500 ms later.
     */
    protected void updateColor(int r, int g, int b) {
        if (isCycling)
            stopRgbCycle();
        nodeItem.mode = 0;
        if (!isEditingScene && !addScene && meshId != 256)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deSelectScene();
                }
            });
        nodeItem.r = r;
        nodeItem.b = b;
        nodeItem.g = g;
        nodeItem.color = Color.rgb(r,g,b);
        // For all lamps, isPowerOn is recomputed from every stored node, so the power-on command
        // is sent unless every node reports power on.
        if (meshId == 256) {
            nodeItem.isPowerOn = getAllPowerFalse();
        }
        if (nodeItem.isPowerOn) {
            gatewayItem.socketConnect.setNodeRGB(nodeItem.meshId, nodeItem.r, nodeItem.g, nodeItem.b);
        }
        else {
            gatewayItem.socketConnect.setNodePOW(nodeItem.meshId, true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed command uses the r, g, b captured in this call, while the mesh
                    // id is read from nodeItem when the runnable runs.
                    gatewayItem.socketConnect.setNodeRGB(nodeItem.meshId, r, g, b);
                }
            }, 500);

        }
    }

    /**
     * Colour-temperature counterpart of updateColor: sets mode 1, ends any RGB cycle, clears the
     * selected scene under the same conditions and sends the value, powering an off target on
     * first and sending the temperature 500 ms later.
     */
    protected void updateCT(int ct) {
        if (isCycling)
            stopRgbCycle();
        nodeItem.mode = 1;
        if (!isEditingScene && !addScene && meshId != 256)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deSelectScene();
                }
            });
        nodeItem.ct = ct;
        if (meshId == 256) {
            nodeItem.isPowerOn = getAllPowerFalse();
        }
        if (nodeItem.isPowerOn) {
            gatewayItem.socketConnect.setNodeCT(nodeItem.meshId, ct);
        }
        else {
            gatewayItem.socketConnect.setNodePOW(nodeItem.meshId, true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gatewayItem.socketConnect.setNodeCT(nodeItem.meshId, ct);
                }
            }, 500);

        }
    }

    /**
     * Sends a brightness change; unlike updateColor and updateCT it leaves the mode and any
     * running RGB cycle untouched. An off target is powered on first and the brightness follows
     * 500 ms later.
     */
    protected void updateBrightNess(int br) {
        if (!isEditingScene && !addScene && meshId != 256)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deSelectScene();
                }
            });
        nodeItem.brightness = br;
        if (meshId == 256) {
            nodeItem.isPowerOn = getAllPowerFalse();
        }
        if (nodeItem.isPowerOn) {
            gatewayItem.socketConnect.setNodeLUX(nodeItem.meshId, br);

        } else {
            gatewayItem.socketConnect.setNodePOW(nodeItem.meshId, true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gatewayItem.socketConnect.setNodeLUX(nodeItem.meshId, br);
            }
        }, 500);
        }
    }

    /**
     * Returns true only when every node in the socket's list is powered on, and also for an empty
     * list; one node that is off makes it false.
     */
    private boolean getAllPowerFalse() {
        ArrayList<NodeItem> Nodes = eBEE_gateway.socketConnect.NODES;
        for (int i = 0; i < Nodes.size(); i++) {
            if (!Nodes.get(i).isPowerOn) return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_red:
                updateColor(ContextCompat.getColor(this, R.color.red));
                break;
            case R.id.image_green:
                updateColor(ContextCompat.getColor(this, R.color.green));
                break;
            case R.id.image_blue:
                updateColor(ContextCompat.getColor(this, R.color.blue));
                break;
            case R.id.image_white:
                // White re-sends the last colour temperature from the slider or the gateway rather
                // than a fixed value.
                updateCT(currentCt);
                break;
            case R.id.image_rgb_cycle:
                toggleRgbCycle();
                break;
            case R.id.image_edit:
                // While a scene is being edited the edit icon renames it; otherwise it opens the
                // light edit screen for this target.
                if (isEditingScene)
                    modifySceneName();
                else
                    showRemoveConfirm();
                break;
            case R.id.image_timer:
                startTimerListActivity();
                break;
        }
    }

    /**
     * Opens BltcLightEditActivity for this mesh id and list position; no confirmation dialog is
     * shown here.
     */
    private void showRemoveConfirm() {
        Intent intent = new Intent(this, BltcLightEditActivity.class);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("POSITION", position);
        this.startActivity(intent);


    }

    /**
     * Builds a new offline notice naming the target each time it is called; both buttons only
     * dismiss it.
     */
    private void showOffline() {
        offlineConfirm = new BltcDialogConfirm(this);
        offlineConfirm.setTitle(getString(R.string.ebee_alert_target_offline_title));
        offlineConfirm.setMessage(String.format(getString(R.string.light_message_target_offline), nodeItem.nodeName));
        offlineConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        offlineConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                FiveColorSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        offlineConfirm.dismiss();
                    }
                });

            }

            @Override
            public void onNegativeButtonClick(View v) {
                FiveColorSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        offlineConfirm.dismiss();
                    }
                });
            }
        });
        if (!FiveColorSettingActivity.this.isFinishing()) {
            FiveColorSettingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    offlineConfirm.show();
                }
            });
        }

    }

    /**
     * Passes nodeItem.meshId, which resume may have normalised (0 becomes 256), rather than the
     * raw meshId extra.
     */
    private void startTimerListActivity() {
        Intent intent = new Intent(this, BltcTimerListActivity.class);
        intent.putExtra(MainActivity.MESH_ID, nodeItem.meshId);
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.image_rgb_cycle:
                showRgbCycleSpeedDialog();
                break;
        }
        return false;
    }

    /**
     * Each tap ends or starts the RGB cycle and then clears the selected scene.
     */
    private void toggleRgbCycle() {
        if (isCycling) {
            stopRgbCycle();
            // The light keeps cycling until it is sent its colour temperature or colour again.
            if (oldMode == 1)
                gatewayItem.socketConnect.setNodeCT(nodeItem.meshId, nodeItem.ct);
            else
                gatewayItem.socketConnect.setNodeRGB(nodeItem.meshId, nodeItem.r, nodeItem.g, nodeItem.b);
        } else
            startRgbCycle();
        deSelectScene();
    }

    /**
     * Marks the target as cycling (mode -128) and sends pattern 0x00 with the current cycleTime.
     * oldMode is only captured when not already cycling, so calling it again to change speed keeps
     * the mode that existed before the cycle.
     */
    protected void startRgbCycle() {
        if (!isCycling)
            oldMode = nodeItem.mode;
        nodeItem.mode = -128;  //mark as -128

        isCycling = true;
        ShowMessenge.DbgLog(getClass().getSimpleName(), "nodeItem.mode: " + nodeItem.mode);
        gatewayItem.socketConnect.setNodeSetPattern(nodeItem.meshId, 0x00, nodeItem.cycleTime);
    }

    /**
     * Only restores the local mode and flag; no command is sent here, so the caller must send the
     * colour or colour temperature that stops the light.
     */
    protected void stopRgbCycle() {
        nodeItem.mode = oldMode;
        isCycling = false;
    }

    /**
     * Preselects the speed that matches the current cycleTime before showing the dialog.
     */
    protected void showRgbCycleSpeedDialog() {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "showRgbCycleSpeedDialog nodeItem.cycleTime: " + nodeItem.cycleTime);
        BltcRgbCycleSpeedSelectDialog.RgbCycleSpeed speed = rgbCycleSpeedSelectDialog.timeToSpeed(nodeItem.cycleTime);
        rgbCycleSpeedSelectDialog.setSpeed(speed);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rgbCycleSpeedSelectDialog.show();
            }
        });
    }

    private ColorPickerWheel.OnColorChangeListener colorChangeListener = new ColorPickerWheel.OnColorChangeListener() {
        @Override
        public void onColorChanged(ColorPickerWheel v, int color) {
            // Every colour reported by the wheel is forwarded, so dragging sends a stream of
            // commands.
            updateColor(color);
        }
    };

    private BrightnessAndColorTemperature.OnChangedListener onChangedListener = new BrightnessAndColorTemperature.OnChangedListener() {
        @Override
        public void brightnessChanged(int brightness) {
            // The slider values are cached before sending so modifyScene can store them in the
            // scene.
            currentBrightness = brightness;
            updateBrightNess(brightness);
        }

        @Override
        public void temperatureChanged(int temperature) {
            currentCt = temperature;
            updateCT(temperature);
        }
    };

    /**
     * Converts the chosen speed to seconds through the dialog and stores it on nodeItem; nothing
     * is sent until startRgbCycle runs.
     */
    protected void setRgbCycleTime(BltcRgbCycleSpeedSelectDialog.RgbCycleSpeed speed) {
        nodeItem.cycleTime = rgbCycleSpeedSelectDialog.getSecond(speed);
        ShowMessenge.DbgLog(getClass().getSimpleName(), "setRgbCycleTime nodeItem.cycleTime: " + nodeItem.cycleTime);
    }

    private BltcRgbCycleSpeedSelectDialog.OnCycleSpeedChangedListener mCycleSpeedChangedListener = new BltcRgbCycleSpeedSelectDialog.OnCycleSpeedChangedListener() {
        @Override
        public void onSpeedChanged(BltcRgbCycleSpeedSelectDialog.RgbCycleSpeed speed) {
            // Choosing a speed stores it and restarts the cycle, sending the new cycle time even
            // when no cycle was running.
            setRgbCycleTime(speed);
            startRgbCycle();
        }
    };

    /**
     * Renames the scene whose current name is shown in textName, then shows the new name and
     * redraws the scene bar; the new name is not checked for being empty or duplicate here.
     */
    private BltcDialogInputText.OnButtonClickListener onEditSceneNameDialogButtonClickLisener = new BltcDialogInputText.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View v) {
            String oldName = textName.getText().toString();
            String newName = dialogEditName.getInputText().toString();

            sceneController.rename(nodeItem, oldName, newName);

            textName.setText(newName);
            dialogEditName.dismiss();

            updateSceneFunctionBar();
        }

        @Override
        public void onNegativeButtonClick(View v) {
            dialogEditName.dismiss();
        }
    };

    /**
     * Buttons of the edit bar while a scene is being added: left captures the light's state and
     * saves it as the new scene, right abandons the add. The right button also removes the scene
     * when its label is Remove.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForAddScene = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            clickConfirmForAddScene();
        }

        @Override
        public void clickRight() {
            ShowMessenge.DbgLog(getClass().getSimpleName(), getClass().getSimpleName() + " " + twoButtonBar.getRightButtonName());
            if (twoButtonBar.getRightButtonName().equals(getString(R.string.button_remove))) {
                // doRemoveScene returns early when addScene is set, so during an add this branch
                // removes nothing.
                doRemoveScene();
            }
            addScene = false;
            hideEditSceneUI();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textName.setText(nodeItem.nodeName);
                }
            });
        }
    };

    /**
     * Buttons of the edit bar for an existing scene: left saves the light's current state into it,
     * right deletes it. The busy dialog shown for the delete is closed after a fixed 500 ms rather
     * than on a reply.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForEditScene = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            modifyScene();
        }

        @Override
        public void clickRight() {
            busyShow();
            doRemoveScene();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    busyDismiss();
                }
            }, 500);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textName.setText(nodeItem.nodeName);
                }
            });
        }
    };

    /**
     * The Night scene can be saved but not deleted; its right button only leaves edit mode.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForEditNightScene = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            modifyScene();
        }

        @Override
        public void clickRight() {
            hideEditSceneUI();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textName.setText(nodeItem.nodeName);
                }
            });

        }
    };

    /**
     * Scene bar taps are ignored while a scene is being edited. The special name
     * "bltc_scenebar_add_scene" is the add button; any other name is applied and marked as
     * selected, and a long press also opens the edit bar for it.
     */
    private BltcSceneFunctionBar.OnSceneClickListener onSceneClickListener = new BltcSceneFunctionBar.OnSceneClickListener() {

        @Override
        public void onSceneClick(final String sceneName) {
            if (isEditingScene)
                return;
            if (sceneName.equals("bltc_scenebar_add_scene"))
                prepareAddScene();
            else {
                applyScene(sceneName);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sceneFunctionBar.setSelectedName(sceneName);
                    }
                });
                updateSceneFunctionBar();
            }
        }

        @Override
        public void onSceneLongClick(final String sceneName) {
            if (isEditingScene)
                return;
            if (!sceneName.equals("bltc_scenebar_add_scene")) {
                // Selects the edit-scene listener for the bar, replacing the add-scene listener
                // that initSceneUI and prepareAddScene install.
                twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForEditScene);
                editingSceneName = sceneName;
                applyScene(sceneName);
                showEditSceneUI(sceneName);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sceneFunctionBar.setSelectedName(sceneName);
                    }
                });
                updateSceneFunctionBar();
            }
        }
    };

    /**
     * Checks the new scene name: an empty or already used name for this owner shows a warning and
     * nothing else happens; a valid name enters edit mode with addScene set, so the user can
     * adjust the light before confirming. The keyboard is hidden and the dialog closed in every
     * case.
     */
    private BltcDialogInputText.OnButtonClickListener onAddSceneNameDialogButtonClickListener = new BltcDialogInputText.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View v) {
            String sceneName = dialogEditName.getInputText();
            if (sceneName.length() < 1) {
                String title = getString(R.string.ebee_warning_title);
                String message = getString(R.string.scene_name_empty_message);
                showMessageDialog(title, message);
            } else if (sceneController.isNameExist(nodeItem.meshId, sceneName)) {
                String title = getString(R.string.ebee_warning_title);
                String message = getString(R.string.scene_name_duplicate_message);
                showMessageDialog(title, message);
            } else {
                addScene = true;
                showEditSceneUI(sceneName);
            }
            hideVirtualKeyboard(v);
            dialogEditName.dismiss();
        }

        @Override
        public void onNegativeButtonClick(View v) {
            dialogEditName.dismiss();
        }
    };

    /**
     * Prefills the rename dialog with the name currently shown, which during scene editing is the
     * scene name.
     */
    private void showEditSceneNameDialog() {

        dialogEditName.setTitle(getString(R.string.scene_name_input_title));
        dialogEditName.setInputText(textName.getText().toString());
        dialogEditName.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));

        dialogEditName.setOnButtonClickListener(onEditSceneNameDialogButtonClickLisener);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogEditName.show();
            }
        });

    }

    /**
     * Run once, on the first scene notification: hides the edit bar, sets its default labels and
     * the add-scene listener, shows the scene bar for single nodes and groups or the bottom bar
     * for all lamps, and creates dialogEditName and dialogMessage. Scene dialogs therefore rely on
     * this having run.
     */
    private void initSceneUI() {
        twoButtonBar.setVisibility(View.INVISIBLE);
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_remove));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForAddScene);

        if (nodeItem.meshId != 256) {
            // The scene bar is made visible only when the activity was opened without a caller
            // extra.
            if (caller == null)
                sceneFunctionBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.INVISIBLE);

            sceneFunctionBar.setOnSceneClickListener(onSceneClickListener);

            updateSceneFunctionBar();
        } else {
            sceneFunctionBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);
        }
        dialogEditName = new BltcDialogInputText(this);
        dialogMessage = new BltcDialogMessage(this);
        busyDismiss();
    }

    /**
     * The new scene is not built yet: the node read started here comes back through getNode, which
     * builds the scene from the refreshed state and sends it.
     */
    private void clickConfirmForAddScene() {
        socketConnect.sendNodeGet(nodeItem.meshId);
        addScene = true;
        busyShow();
    }

    /**
     * Sends the new scene to the gateway, except when the gateway's mType is non-zero and the
     * target is mesh 255 and powered off, where a turn-on notice is shown instead and the add is
     * cancelled.
     */
    private void addSceneSuccess(BltcScene scene) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), scene.toString());
        if (eBEE_gateway.mType != 0) {
            if (nodeItem.meshId == 255 && !nodeItem.isPowerOn) showTurnOnGateway();
            else
                socketConnect.sendSceneAdd(nodeItem.meshId, addSceneName, scene);

        } else {
            socketConnect.sendSceneAdd(nodeItem.meshId, addSceneName, scene);
        }
    }

    /**
     * Deletes the scene named in textName, locally and then on the gateway. It does nothing unless
     * edit mode is active and no add is pending; removeScene is set even if no scene was found,
     * and the next getScene consumes it.
     */
    private void doRemoveScene() {
        if (!isEditingScene) return;
        if (addScene) return;

        String sceneName = textName.getText().toString();
        BltcScene scene = sceneController.getSceneByName(nodeItem.meshId, sceneName);
        if (scene != null)
            sceneController.removeScene(scene);
        removeScene = true;
        if (scene != null)
            socketConnect.setSceDel(nodeItem.meshId, scene.sceneId);
    }

    /**
     * Saves the light's current state into the scene named in textName through the controller,
     * then overwrites its brightness and colour temperature with the last slider values and sends
     * the edit. The gateway's mType and mesh 255 power check work as in addSceneSuccess.
     */
    private void modifyScene() {
        String sceneName = textName.getText().toString();
        sceneController.updateScene(nodeItem, sceneName);
        hideEditSceneUI();
        BltcScene scene = sceneController.getSceneByName(nodeItem.meshId, sceneName);
        scene.colorTemperature = currentCt;
        scene.brightness = currentBrightness;
        if (eBEE_gateway.mType != 0) {
            if (nodeItem.meshId == 255 && !nodeItem.isPowerOn) showTurnOnGateway();
            else
                socketConnect.sendSceneEdit(nodeItem.meshId, scene.sceneId, scene.name, scene);
        } else {
            socketConnect.sendSceneEdit(nodeItem.meshId, scene.sceneId, scene.name, scene);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textName.setText(nodeItem.nodeName);
            }
        });
    }

    /**
     * Copies the scene's colour, brightness, colour temperature, cycle time and mode into
     * nodeItem, updates the controls and tells the gateway to load the scene. The separate r, g, b
     * fields of nodeItem are not updated from the scene's colour.
     */
    private void applyScene(String sceneName) {
        BltcScene scene = sceneController.getSceneByName(nodeItem.meshId, sceneName);
        nodeItem.color = scene.color;
        nodeItem.brightness = scene.brightness;
        nodeItem.ct = scene.colorTemperature;
        nodeItem.cycleTime = scene.cycleTime;
        nodeItem.mode = scene.mode;
        scene.toString();

        applyUiByNodeItem();

        ShowMessenge.DbgLog(getClass().getSimpleName(), "nodeItem.meshId=" + nodeItem.meshId + ", scene.id=" + scene.sceneId);
        socketConnect.setSceLoad(nodeItem.meshId, scene.sceneId);
    }

    /**
     * Pushes nodeItem's colour, brightness and colour temperature into the controls; it calls the
     * widgets directly, so it must run on the UI thread.
     */
    private void applyUiByNodeItem() {
        colorPickerWheel.setColor(nodeItem.color);
        brightnessAndColorTemperature.setBrightness(nodeItem.brightness);
        brightnessAndColorTemperature.setTemperature(nodeItem.ct);
    }

    /**
     * Redraws the scene bar from the controller's scenes for this owner, in the controller's
     * order; the list is built on the calling thread and handed to the bar on the UI thread.
     */
    private void updateSceneFunctionBar() {
        ArrayList<String> sceneNames = new ArrayList<>();
        ArrayList<BltcScene> scenes = sceneController.getScenesByOwnerId(nodeItem.meshId);
        for (int i = 0; i < scenes.size(); i++) {
            sceneNames.add(scenes.get(i).name);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sceneFunctionBar.setSceneNames(sceneNames);
            }
        });
    }

    /**
     * Enters edit mode for a scene: shows its name, shows the edit bar, hides the timer and
     * disables the scene bar. The right button becomes Cancel for the Night scene (with its own
     * listener) and for a scene being added, and Remove otherwise; the Night scene does not show
     * the edit icon.
     */
    private void showEditSceneUI(final String sceneName) {
        textName.setText(sceneName);
        if (!sceneName.equals("Night"))
            imageEdit.setVisibility(View.VISIBLE);
        twoButtonBar.setVisibility(View.VISIBLE);
        imageTimer.setVisibility(View.INVISIBLE);
        if (sceneName.equals("Night")) {
            twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
            twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForEditNightScene);
        } else if (addScene) {
            twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        } else
            twoButtonBar.setRightButtonName(getString(R.string.button_remove));
        sceneFunctionBar.setEnableClick(false);
        isEditingScene = true;
    }

    /**
     * Leaves edit mode on the UI thread; isEditingScene only becomes false when that runnable
     * runs.
     */
    private void hideEditSceneUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textName.setOnClickListener(null);
                twoButtonBar.setVisibility(View.INVISIBLE);
                imageTimer.setVisibility(View.VISIBLE);
                sceneFunctionBar.setEnableClick(true);
                isEditingScene = false;
            }
        });
    }

    /**
     * Allows at most five scenes per owner: with 0 to 4 it asks for a name prefilled with the
     * default name of the next free scene id, with five or more it shows the full message.
     */
    private void prepareAddScene() {
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForAddScene);
        ArrayList<BltcScene> scenes = sceneController.getScenesByOwnerId(nodeItem.meshId);
        if (scenes.size() < 5) {
            int sceneId = sceneController.getFreeSceneId(nodeItem.meshId);
            String defaultName = sceneController.getDefaultSceneName(sceneId);
            showAddSceneNameDialog(defaultName);
        } else {
            String title = getString(R.string.ebee_warning_title);
            String message = nodeItem.nodeName + getString(R.string.scene_full_message);
            showMessageDialog(title, message);
        }
    }

    private void showAddSceneNameDialog(String defaultName) {
        dialogEditName.setTitle(getString(R.string.scene_name_input_title));
        dialogEditName.setInputText(defaultName);
        dialogEditName.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogEditName.setOnButtonClickListener(onAddSceneNameDialogButtonClickListener);
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogEditName.show();
                }
            });
        }
    }

    private void showMessageDialog(String title, String message) {
        dialogMessage.setTitle(title);
        dialogMessage.setMessage(message);
        dialogMessage.setButtonName(getString(R.string.button_confirm));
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
     * Cancels a pending scene add and tells the user to power on the gateway, naming the first
     * node in the socket's list, which must not be empty.
     */
    private void showTurnOnGateway() {
        busyDismiss();
        addScene = false;
        BltcDialogMessage dialog = new BltcDialogMessage(this);
        dialog.setTitle(getString(R.string.ebee_warning_title));
        dialog.setMessage(String.format(getString(R.string.bt_alert_gateway_turn_on), eBEE_gateway.socketConnect.NODES.get(0).nodeName));
        dialog.setButtonName(getString(R.string.button_i_know));
        dialog.setOnButtonClickListener(v -> runOnUiThread(dialog::dismiss));
        if (!isFinishing())
            runOnUiThread(dialog::show);
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    private void hideVirtualKeyboard(View v) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void modifySceneName() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showEditSceneNameDialog();
            }
        });
    }

    /**
     * Public visibility setters for the individual controls; none of them is called within this
     * class.
     */
    public void setColorPickerVisibility(int visibility) {
        colorPickerWheel.setVisibility(visibility);
    }

    public void setLayoutRadioRgbVisibility(int visibility) {
        layoutRadioRgb.setVisibility(visibility);
    }

    public void setColorTemperatureVisibility(int visibility) {
        brightnessAndColorTemperature.setCtVisibility(visibility);
    }

    public void setEditIconVisibility(int visibility) {
        imageEdit.setVisibility(visibility);
    }

    public void setImageTimerVisibility(int visibility) {
        imageTimer.setVisibility(visibility);
    }

    public void setSceneBarVisibility(int visibility) {
        sceneFunctionBar.setVisibility(visibility);
    }

    public void setBottomBarVisibility(int visibility) {
        bottomBar.setVisibility(visibility);
    }

    public void setBrightnessAndColorTemperatureVisibility(int visibility) {
        brightnessAndColorTemperature.setVisibility(visibility);
    }

    /**
     * Closes the busy dialog and reloads brightness and colour temperature from the stored node
     * for meshId into the cached values and sliders, skipping a slider that is being pressed. It
     * always uses getNodeItem(meshId), also when the target is a group.
     */
    private void addLightSetting() {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "addLightSetting");
        busyDismiss();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!brightnessPress) {
                    currentBrightness = gatewayItem.socketConnect.getNodeItem(meshId).brightness;
                    brightnessAndColorTemperature.setBrightness(currentBrightness);
                }
                if (!colorTemperaturePress) {
                    currentCt = gatewayItem.socketConnect.getNodeItem(meshId).ct;
                    brightnessAndColorTemperature.setTemperature(currentCt);
                }
            }
        });
    }

    /**
     * Builds the slider touch listener: a DOWN event cancels the pending reset and raises that
     * slider's press flag, an UP event clears it two seconds later, so a gateway echo that arrives
     * just after release cannot move the slider back.
     */
    private void setTouchEventListener() {
        touchEventListener = new BrightnessAndColorTemperature.OnTouchEventListener() {
            Runnable pressBrRunnable;
            Runnable pressCtRunnable;

            @Override
            public void Event(BrightnessAndColorTemperature.TouchEvent event) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "touch event: " + event.name());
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
                        handler.postDelayed(pressBrRunnable, 2000L);
                        break;
                    case TEMPERATURE_BAR_DOWN:
                        handler.removeCallbacks(pressCtRunnable);
                        colorTemperaturePress = true;
                        break;
                    case TEMPERATURE_BAR_UP:
                        handler.postDelayed(pressCtRunnable, 2000L);
                        break;
                }
            }
        };
    }

    /**
     * Shows the busy dialog only when none is open; nested calls do not stack, so a single
     * busyDismiss closes it.
     */
    private void busyShow() {
        if (busyCnt == 0) {
            busyCnt++;
            if (!isFinishing())
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        busyDialog.show();
                    }
                });
        }
    }

    /**
     * Closes the busy dialog once the counter is raised; calls beyond that do nothing.
     */
    private void busyDismiss() {
        if (busyCnt > 0) {
            busyCnt--;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    busyDialog.dismiss();
                }
            });
        }
    }

}
