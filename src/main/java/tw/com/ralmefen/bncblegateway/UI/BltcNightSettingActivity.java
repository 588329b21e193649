/*
 * Runs a night-light settings screen for one gateway, chosen by the POSITION intent extra. It
 * offers three mode buttons (on, off, auto), an hour/minute picker for the auto time, and
 * brightness and color-temperature sliders for the night scene. Mode buttons and sliders act at
 * once: a mode goes to the gateway's config.cgi as JSON through its web API client, and slider
 * values go over the socket to node address 255 and into the night scene. Replies return through
 * ebee_notifyChange: a socket notice merges the owner-255 scene list and picks scene id 1, and a
 * web API callback copies the JSON into the gateway and saves it to the database. The save/cancel
 * bar appears after the first picker scroll or slider change; save resends the scene and mode and
 * closes the screen on the next parsed reply.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.BltcUtil;
import tw.com.ralmefen.bncblegateway.model.BltcScene;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.SceneController;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Nightlight Setting screen
 */

public class BltcNightSettingActivity extends Bltc_eBEEActivity implements View.OnClickListener{
    private SceneController sceneController;
    private BltcBusyDialog busyDialog;
    /**
     * Set only by the save button; parseJson then closes the screen after the next reply it
     * parses. Mode buttons leave it false, so their replies keep the screen open.
     */
    private boolean clickConfirm;
    /**
     * Index of this gateway in BltcHomeActivity.mGatewayItems; save writes the updated gateway
     * back at this index.
     */
    private int position;

    private BrightnessAndColorTemperature.OnChangedListener onChangedListener;
    private BrightnessAndColorTemperature.OnTouchEventListener touchEventListener;
    private BrightnessAndColorTemperature brightnessAndColorTemperature = new BrightnessAndColorTemperature();
    private LinearLayout subLayout;
    private boolean brightnessPress;
    private boolean colorTemperaturePress;
    private int currentBrightness;
    private int currentCt;
    /**
     * Starts as an empty scene and is replaced by the scene with id 1 from the gateway's scene
     * list; the sliders write into it, and save sends it as a scene edit.
     */
    private BltcScene nightScene;
    private BltcTwoButtonBar twoButtonBar;

    private boolean oldPower;
    private int oldNight;
    private int oldBrightness;
    private int oldCt;
    /**
     * True while the save/cancel bar is still hidden. The first picker scroll or slider change
     * shows the bar and clears the flag, and cancel sets it again.
     */
    private boolean first;

    private TextView night_timer;

    private ImageView nightAuto;
    private ImageView nightOn;
    private ImageView nightOff;
    private ImageView imgBack;
    private ImageView imgConfirm;

    private DBItem dbItem;
    private EBEEDB eBEEDB;

    private NumberPicker mPickerHour;
    private NumberPicker mPickerMinute;
    private RelativeLayout pickTime;
    /**
     * Hour and minute used by the auto command. onResume loads them from the gateway and save
     * loads them from the pickers, so the mode button sends whichever was set last.
     */
    private int pickHour;
    private int pickMinute;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_night_setting);
        // Defaults to 0 when the extra is missing.
        position = getIntent().getIntExtra("POSITION", 0);
        eBEE_position = position;

        nightOn = findViewById(R.id.image_night_on);
        nightOn.setOnClickListener(this);

        nightOff = findViewById(R.id.image_night_off);
        nightOff.setOnClickListener(this);

        nightAuto = findViewById(R.id.image_night_auto);
        nightAuto.setOnClickListener(this);

        imgBack = (ImageView) findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);

        night_timer = (TextView) findViewById(R.id.night_timer);

        eBEEDB = new EBEEDB(this);
        dbItem = new DBItem();

        // Create busyDialog
        busyDialog = new BltcBusyDialog(this);
        handler = new Handler();
        first = true;

        clickConfirm = false;

        new BltcUtil(this);

        subLayout = (LinearLayout) findViewById(R.id.sub_brightness_and_temperature);
        brightnessAndColorTemperature.initView(subLayout);

        setOnChangedListener();
        brightnessAndColorTemperature.setOnChangedListener(onChangedListener);

        setTouchEventListener();
        brightnessAndColorTemperature.setOnTouchEventListener(touchEventListener);

        sceneController = SceneController.getInstance();

        nightScene = new BltcScene();

        brightnessPress = false;
        colorTemperaturePress = false;

        twoButtonBar = (BltcTwoButtonBar) findViewById(R.id.light_setting_two_button_bar);
        // Called from onCreate, which already runs on the UI thread, so this runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                twoButtonBar.setLeftButtonName(getString(R.string.button_save));
                twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
            }
        });

        NumberPicker.OnScrollListener onScrollListener = new NumberPicker.OnScrollListener(){

            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                // Show the two-button bar on the first scroll
                if (first) {
                    first = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            twoButtonBar.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        };

        pickTime = (RelativeLayout) findViewById(R.id.layout_picker);

        mPickerHour = (NumberPicker) findViewById(R.id.picker_hour);
        mPickerHour.setOnScrollListener(onScrollListener);

        mPickerMinute = (NumberPicker) findViewById(R.id.picker_minute);
        mPickerMinute.setOnScrollListener(onScrollListener);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ranges match a 24-hour clock, so the picker values can be sent directly as the
                // auto hour and minute.
                mPickerHour.setMinValue(0);
                mPickerHour.setMaxValue(23);

                mPickerMinute.setMinValue(0);
                mPickerMinute.setMaxValue(59);
            }
        });
    }

    @Override
    protected void ebee_notifyChange(final String did, int event, final String remark) {
        // Events for other gateways are ignored, and so is their busy dialog.
        if (did.equals(eBEE_gateway.mDID)) {
            // Dismiss the busy dialog after a short delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            busyDialog.dismiss();
                        }
                    });
                }
            }, 500);

            switch (event) {
                case GatewayItem.SOCKET_NOTIFY:
                    getNightScene();
                    break;

                case GatewayItem.WEBAPI_POSTCALLBACK:
                    parseJson(remark);
                    break;

                case GatewayItem.WEBAPI_FAIL:
                    runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(this, getString(R.string.ebee_alert_web_api_command_failed)));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without a connected socket, neither the bar listener nor the first mode redraw is set
        // up.
        if (eBEE_gateway !=null && eBEE_gateway.socketConnect != null) {
            oldNight = eBEE_gateway.mNight;
            // Node 0 serves as the reference light; an empty NODES list would throw here.
            oldBrightness = eBEE_gateway.socketConnect.NODES.get(0).brightness;
            oldCt = eBEE_gateway.socketConnect.NODES.get(0).ct;
            oldPower = eBEE_gateway.socketConnect.NODES.get(0).isPowerOn;

            twoButtonBar.setOnTwoButtonClickListener(new BltcTwoButtonBar.OnTwoButtonClickListener() {
                @Override
                public void clickLeft() {
                    // Marks that the next parsed web API reply should close the screen.
                    clickConfirm = true;

                    // Each branch first sends the night scene, with any slider changes, as a scene
                    // edit for owner 255, and then resends the current mode.
                    if (eBEE_gateway.mNight == GatewayItem.NIGHT_OFF) {
                        // Night off

                        eBEE_gateway.socketConnect.sendSceneEdit(255, nightScene.sceneId, nightScene.name, nightScene);

                        sendNightModeCommand(GatewayItem.NIGHT_OFF);

                    } else {
                        if (eBEE_gateway.mNight == GatewayItem.NIGHT_AUTO) {
                            // Night auto
                            eBEE_gateway.socketConnect.sendSceneEdit(255, nightScene.sceneId, nightScene.name, nightScene);

                            // Only the auto branch reads the pickers. The time is stored on the
                            // gateway and in both shared home-screen collections before the
                            // command is built from pickHour and pickMinute.
                            pickHour = mPickerHour.getValue();
                            pickMinute = mPickerMinute.getValue();

                            eBEE_gateway.mNightAutoH = pickHour;
                            eBEE_gateway.mNightAutoM = pickMinute;
                            BltcHomeActivity.mGatewayItems.set(position, eBEE_gateway);
                            BltcHomeActivity.mGatewayMap.put(eBEE_gateway.mDID, eBEE_gateway);

                            sendNightModeCommand(GatewayItem.NIGHT_AUTO);

                        } else {

                            // Night on
                            if (eBEE_gateway.mNight == GatewayItem.NIGHT_ON) {
                                eBEE_gateway.socketConnect.sendSceneEdit(255, nightScene.sceneId, nightScene.name, nightScene);

                                sendNightModeCommand(GatewayItem.NIGHT_ON);
                            }
                        }
                    }
                }

                @Override
                public void clickRight() {
                    // Cancel hides the bar again and re-arms it for the next change. It asks for
                    // the scene list again so the sliders can be reloaded from the gateway's
                    // scene.
                    first = true;
                    eBEE_gateway.socketConnect.sendSceneList(255);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            twoButtonBar.setVisibility(View.INVISIBLE);
                            // Resets the pickers to the stored auto time, then redraws the mode
                            // icons from mNight. A mode button has already written mNight on the
                            // gateway, so cancel does not undo a mode change.
                            mPickerHour.setValue(eBEE_gateway.mNightAutoH);
                            mPickerMinute.setValue(eBEE_gateway.mNightAutoM);
                            setNight();
                        }
                    });
                }
            });
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setNight();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (eBEE_gateway !=null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This runs after onStart on every return to the screen. It hides the bar and
                    // restores the pickers, and the time the auto command sends, to the stored auto time.
                    twoButtonBar.setVisibility(View.INVISIBLE);
                    pickHour = eBEE_gateway.mNightAutoH;
                    pickMinute = eBEE_gateway.mNightAutoM;
                    mPickerHour.setValue(eBEE_gateway.mNightAutoH);
                    mPickerMinute.setValue(eBEE_gateway.mNightAutoM);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs on every destroy. It writes the gateway's current fields, including a mode set by a
        // mode button without saving, into the database.
        dbItem = dbItem.putGatewayItemToJSON(eBEE_gateway);
        eBEEDB.update(dbItem);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                busyDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;

            // Each mode button clears the icons, marks its own icon and sets mNight. It then sends
            // the mode straight away without waiting for save. Only auto enables the pickers and
            // shows them in the bright color; on and off disable them and use the hide color.
            case R.id.image_night_auto:
                clearNightStatus();
                nightAuto.setImageResource(R.drawable.icon_night_auto_press);
                eBEE_gateway.mNight = GatewayItem.NIGHT_AUTO;
                sendNightModeCommand(GatewayItem.NIGHT_AUTO);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPickerHour.setDividerColor(getResources().getColor(R.color.bltc_text_bright));
                        mPickerHour.setTextColor(getResources().getColor(R.color.bltc_text_bright));
                        mPickerHour.setSelectedTextColor(getResources().getColor(R.color.bltc_text_bright));
                        mPickerHour.setEnabled(true);
                        mPickerMinute.setDividerColor(getResources().getColor(R.color.bltc_text_bright));
                        mPickerMinute.setTextColor(getResources().getColor(R.color.bltc_text_bright));
                        mPickerMinute.setSelectedTextColor(getResources().getColor(R.color.bltc_text_bright));
                        mPickerMinute.setEnabled(true);
                        night_timer.setTextColor(getResources().getColor(R.color.bltc_text_bright));
                    }
                });
                break;

            case R.id.image_night_on:
                clearNightStatus();
                nightOn.setImageResource(R.drawable.icon_night_on_press);
                eBEE_gateway.mNight = GatewayItem.NIGHT_ON;
                sendNightModeCommand(GatewayItem.NIGHT_ON);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPickerHour.setDividerColor(getResources().getColor(R.color.hide));
                        mPickerHour.setTextColor(getResources().getColor(R.color.hide));
                        mPickerHour.setSelectedTextColor(getResources().getColor(R.color.hide));
                        mPickerHour.setEnabled(false);
                        mPickerMinute.setDividerColor(getResources().getColor(R.color.hide));
                        mPickerMinute.setTextColor(getResources().getColor(R.color.hide));
                        mPickerMinute.setSelectedTextColor(getResources().getColor(R.color.hide));
                        mPickerMinute.setEnabled(false);
                        night_timer.setTextColor(getResources().getColor(R.color.hide));
                    }
                });
                break;

            case R.id.image_night_off:
                clearNightStatus();
                nightOff.setImageResource(R.drawable.icon_night_off_press);
                eBEE_gateway.mNight = GatewayItem.NIGHT_OFF;
                sendNightModeCommand(GatewayItem.NIGHT_OFF);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPickerHour.setDividerColor(getResources().getColor(R.color.hide));
                        mPickerHour.setTextColor(getResources().getColor(R.color.hide));
                        mPickerHour.setSelectedTextColor(getResources().getColor(R.color.hide));
                        mPickerHour.setEnabled(false);
                        mPickerMinute.setDividerColor(getResources().getColor(R.color.hide));
                        mPickerMinute.setTextColor(getResources().getColor(R.color.hide));
                        mPickerMinute.setSelectedTextColor(getResources().getColor(R.color.hide));
                        mPickerMinute.setEnabled(false);
                        night_timer.setTextColor(getResources().getColor(R.color.hide));
                    }
                });
                break;

            default:
                break;
        }
    }

    /**
     * Resets all three mode icons to their unpressed images so that only one can look selected
     * afterwards.
     */
    private void clearNightStatus() {
        nightOn.setImageResource(R.drawable.icon_night_on);
        nightOff.setImageResource(R.drawable.icon_night_off_btn);
        nightAuto.setImageResource(R.drawable.icon_night_auto);
    }

    /**
     * Redraws the mode icons and picker state from the gateway's stored mNight, using the same
     * colors and enabled states as the mode buttons. An unknown mode leaves all icons unpressed
     * and the pickers unchanged.
     */
    private void setNight() {
        clearNightStatus();
        switch (eBEE_gateway.mNight) {
            case GatewayItem.NIGHT_OFF:
                nightOff.setImageResource(R.drawable.icon_night_off_press);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPickerHour.setDividerColor(getResources().getColor(R.color.hide));
                        mPickerHour.setTextColor(getResources().getColor(R.color.hide));
                        mPickerHour.setSelectedTextColor(getResources().getColor(R.color.hide));
                        mPickerHour.setEnabled(false);
                        mPickerMinute.setDividerColor(getResources().getColor(R.color.hide));
                        mPickerMinute.setTextColor(getResources().getColor(R.color.hide));
                        mPickerMinute.setSelectedTextColor(getResources().getColor(R.color.hide));
                        mPickerMinute.setEnabled(false);
                        night_timer.setTextColor(getResources().getColor(R.color.hide));
                    }
                });
                break;

            case GatewayItem.NIGHT_ON:
                nightOn.setImageResource(R.drawable.icon_night_on_press);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPickerHour.setDividerColor(getResources().getColor(R.color.hide));
                        mPickerHour.setTextColor(getResources().getColor(R.color.hide));
                        mPickerHour.setSelectedTextColor(getResources().getColor(R.color.hide));
                        mPickerHour.setEnabled(false);
                        mPickerMinute.setDividerColor(getResources().getColor(R.color.hide));
                        mPickerMinute.setTextColor(getResources().getColor(R.color.hide));
                        mPickerMinute.setSelectedTextColor(getResources().getColor(R.color.hide));
                        mPickerMinute.setEnabled(false);
                        night_timer.setTextColor(getResources().getColor(R.color.hide));
                    }
                });

                break;

            case GatewayItem.NIGHT_AUTO:
                nightAuto.setImageResource(R.drawable.icon_night_auto_press);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPickerHour.setDividerColor(getResources().getColor(R.color.bltc_text_bright));
                        mPickerHour.setTextColor(getResources().getColor(R.color.bltc_text_bright));
                        mPickerHour.setSelectedTextColor(getResources().getColor(R.color.bltc_text_bright));
                        mPickerHour.setEnabled(true);
                        mPickerMinute.setDividerColor(getResources().getColor(R.color.bltc_text_bright));
                        mPickerMinute.setTextColor(getResources().getColor(R.color.bltc_text_bright));
                        mPickerMinute.setSelectedTextColor(getResources().getColor(R.color.bltc_text_bright));
                        mPickerMinute.setEnabled(true);
                        night_timer.setTextColor(getResources().getColor(R.color.bltc_text_bright));
                    }
                });
                break;

            default:
                break;
        }
        // Asks the gateway for its owner-255 scenes. The busy dialog stays up until
        // ebee_notifyChange dismisses it 500 ms after the next event from this gateway.
        eBEE_gateway.socketConnect.sendSceneList(255);
        // Skips the dialog if the activity is already closing, since it is shown from the cancel
        // handler as well as from onStart.
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    busyDialog.show();
                }
            });
        }
    }

    private void sendNightModeCommand(int mode) {
        // Any mode other than the three known ones sends an empty JSON object.
        String cmd = "{}";
        switch (mode) {
            case GatewayItem.NIGHT_OFF:
                cmd = "{\"night_mode\":\"off\"}";
                break;
            case GatewayItem.NIGHT_ON:
                cmd = "{\"night_mode\":\"on\"}";
                break;
            case GatewayItem.NIGHT_AUTO:
                // The auto command sends pickHour and pickMinute as they currently stand: the
                // gateway's stored auto time from onResume, or the time the save handler read from
                // the pickers. For example, a saved 22:30 is sent as
                // "night_auto_off_h":22,"night_auto_off_m":30.
                cmd = "{\"night_mode\":\"auto\",\"night_auto_off_h\":" + pickHour + ",\"night_auto_off_m\":" + pickMinute + "}";
                break;
        }
        sendCommand(cmd);
    }

    /**
     * Shows the busy dialog, which stays until the 500 ms delayed dismiss that follows the next
     * event from this gateway.
     */
    private void sendCommand(String cmd) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                busyDialog.show();
            }
        });

        // The server and port fields are joined exactly as stored, with no separator added between
        // them.
        String urlString = "http://" + eBEE_gateway.mP2PServer +  eBEE_gateway.mLocalPort + "/cgi-bin/config.cgi";
        // The retry count comes from the retry_connect integer resource.
        eBEE_gateway.webAPIDigest.requestCommand(urlString, cmd, getResources().getInteger(R.integer.retry_connect));
    }

    private void getNightScene() {
        int ownerId = 255;
        sceneController.getScenesByOwnerId(ownerId);

        // Every scene from the socket is tagged with owner 255 before it is compared, so matches
        // are found by scene id within that owner.
        for (BltcScene scene : eBEE_gateway.socketConnect.sceneItems) {

            scene.ownerId = ownerId;

            // If several scenes have id 1, the last one wins; if none does, nightScene stays as it
            // was.
            if(scene.sceneId == 1) // Night light scene
                nightScene = scene;

            boolean isExisted = false;

            // The loop does not stop at a match, so every entry with the same owner and scene id
            // is replaced; add happens only when none matched.
            for (int i=0; i<sceneController.getScenesByOwnerId(ownerId).size(); i++) {

                if (sceneController.getScenesByOwnerId(ownerId).get(i).ownerId == scene.ownerId &&
                        sceneController.getScenesByOwnerId(ownerId).get(i).sceneId == scene.sceneId) {

                    sceneController.getScenesByOwnerId(ownerId).set(i, scene);
                    isExisted = true;
                }
            }

            if (!isExisted) {
                sceneController.addScene(scene);
            }
        }

        // Pushes the night scene's values into the sliders once the merge is done.
        addLightSetting();
    }

    /**
     * Brightness and ColorTemperature On change listener
     */
    private void setOnChangedListener() {
        // Each slider change records the value and sends it live to the lights. The press flags
        // record that the user moved a control.
        onChangedListener = new BrightnessAndColorTemperature.OnChangedListener() {
            @Override
            public void brightnessChanged(int brightness) {
                brightnessPress = true;
                currentBrightness = brightness;
                updateBrightness(brightness);
            }

            @Override
            public void temperatureChanged(int temperature) {
                colorTemperaturePress = true;
                currentCt = temperature;
                updateCT(temperature);
            }
        };
    }

    /**
     * Night scene
     */
    private void addLightSetting() {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "addLightSetting");

        // Show the night scene values on the controls
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The current values mirror the scene so that later changes start from what the
                // gateway reported.
                currentBrightness = nightScene.brightness;
                brightnessAndColorTemperature.setBrightness(currentBrightness);
                currentCt = nightScene.colorTemperature;
                brightnessAndColorTemperature.setTemperature(currentCt);
            }
        });
    }

    /**
     * Update the brightness data after changed
     * @param br
     */
    private void updateBrightness(int br) {
        // Two-button click bar display prompt
        if (first) {
            first = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    twoButtonBar.setVisibility(View.VISIBLE);
                }
            });
         }

        // Stored in the scene so that save sends it in the scene edit, even though the lights
        // already show it.
        nightScene.brightness = br;

        // When the gateway reports power off, the nodes are switched on first and the level is
        // sent 1000 ms later. Otherwise the level goes out at once.
        if (eBEE_gateway.mPower == GatewayItem.POWER_OFF) {
            eBEE_gateway.socketConnect.setNodePOW(255, true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    eBEE_gateway.socketConnect.setNodeLUX(255, br);
                }
            }, 1000);

        } else {
            eBEE_gateway.socketConnect.setNodeLUX(255, br);
        }

    }

    /**
     * Update the color temperature data after changed
     * @param ct
     */
    private void updateCT(int ct) {
        // Two-button click bar display prompt
        if (first) {
            first = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    twoButtonBar.setVisibility(View.VISIBLE);
                }
            });
        }

        nightScene.colorTemperature = ct;

        if (eBEE_gateway.mPower == GatewayItem.POWER_OFF) {
            eBEE_gateway.socketConnect.setNodePOW(255, true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    eBEE_gateway.socketConnect.setNodeCT(255, ct);
                }
            }, 1000);

        } else {
            eBEE_gateway.socketConnect.setNodeCT(255, ct);
        }
    }

    private void setTouchEventListener() {
        // Every touch event is ignored, because the switch has only a default branch.
        touchEventListener = new BrightnessAndColorTemperature.OnTouchEventListener() {
            @Override
            public void Event(BrightnessAndColorTemperature.TouchEvent event) {
                switch (event) {
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Copies a web API reply into the gateway, saves it, and closes the screen if save was
     * pressed. For example,
     * {"rec_mode":"full","night_mode":"auto","night_light_level":50,"event_push":"on","event_light":"off"}
     * gives VIDEO_FULL_TIME, NIGHT_AUTO, a level of 50, push on and event light off.
     */
    private void parseJson(String stringJson) {
        try {
            JSONObject jsonObject = new JSONObject(stringJson);

            // getString and getInt throw JSONException when a key is missing. The catch then skips
            // every later field, the database update and finish.
            String rec_mode = jsonObject.getString("rec_mode");
            // Only "off" and "full" are matched exactly; any other value counts as event
            // recording.
            if (rec_mode.equals("off")) {
                eBEE_gateway.mVideoStatus = GatewayItem.VIDEO_CLOSE;
            } else {
                if (rec_mode.equals("full")) {
                    eBEE_gateway.mVideoStatus = GatewayItem.VIDEO_FULL_TIME;
                } else {
                    eBEE_gateway.mVideoStatus = GatewayItem.VIDEO_EVENT;
                }
            }

            String night_mode = jsonObject.getString("night_mode");
            // Any value other than "off" or "auto" is taken as night mode on.
            if (night_mode.equals("off")) {
                eBEE_gateway.mNight = GatewayItem.NIGHT_OFF;
            } else {
                if (night_mode.equals("auto")) {
                    eBEE_gateway.mNight = GatewayItem.NIGHT_AUTO;
                } else {
                    eBEE_gateway.mNight = GatewayItem.NIGHT_ON;
                }
            }

            eBEE_gateway.mNightLux =  jsonObject.getInt("night_light_level");

            String event_push = jsonObject.getString("event_push");
            // Only the exact string "off" turns these flags off; any other value turns them on.
            if (event_push.equals("off")) {
                eBEE_gateway.mPushNotification = false;
            } else {
                eBEE_gateway.mPushNotification = true;
            }

            String event_light = jsonObject.getString("event_light");
            if (event_light.equals("off")) {
                eBEE_gateway.mEventLight = false;
            } else {
                eBEE_gateway.mEventLight = true;
            }

            dbItem = dbItem.putGatewayItemToJSON(eBEE_gateway);
            eBEEDB.update(dbItem);

            // Only a reply that follows the save button closes the screen; replies to mode buttons
            // keep it open.
            if (clickConfirm) {
                finish();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
