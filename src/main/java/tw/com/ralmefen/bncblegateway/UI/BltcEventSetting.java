/*
 * Lets the user view and change a gateway's push notification, event light and recording mode,
 * using the inherited eBEE_gateway item as the local copy of those settings. Each user change is
 * written into that item first. It is then sent as a one-key JSON object to the gateway's
 * config.cgi through a GatewaySetting, and a busy dialog stays up until the reply or failure
 * callback dismisses it. The reply callback redraws all three controls from the returned item.
 * Full-time and event recording are refused unless the SD status reads SD_MOUNT.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.httpDigest.GatewaySetting;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Receives radio group changes for the recording mode, and clicks on the back image and the two
 * checkboxes.
 */
public class BltcEventSetting extends Bltc_eBEEActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    private ImageView imgBack;

    private EBEEDB eBEEDB;
    private DBItem dbItem;
    private Handler handler;
    private BltcDialogMessage dialogMessage;
    private int position;

    private RadioGroup sensitivityStatusGroup;
    private RadioButton closeRadio;
    private RadioButton lowRadio;
    private RadioButton mediumRadio;
    private RadioButton highRadio;
    private RadioGroup videoStatusGroup;
    private RadioButton fullTimeRadio;
    private RadioButton eventRadio;
    private CheckBox cbxNotification;
    private CheckBox cbxEvent;
    /**
     * Last recording mode this screen accepted (0 off, 1 full time, 2 event), used to move the
     * radios back after a refused pick.
     */
    private int recMode;

    /**
     * Bright text colour marks a checkbox that is on, normal colour one that is off.
     */
    private int mColorSelected;
    private int mColorNoSelected;

    /**
     * While true, the next onCheckedChanged call only clears it and sends nothing, so a radio
     * change made by code is not sent to the gateway.
     */
    private boolean first;

    private BltcBusyDialog busyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_event_setting);

        // Index from the POSITION extra, 0 if absent, also stored in the inherited eBEE_position.
        position = getIntent().getIntExtra("POSITION", 0);
        eBEE_position = position;

        // busyCnt is static, so it is reset here to drop any count left by an earlier instance of
        // this screen.
        busyCnt = 0;

        imgBack = (ImageView) findViewById(R.id.image_back);

        imgBack.setOnClickListener(this);

        videoStatusGroup = (RadioGroup) findViewById(R.id.video_status_group);
        videoStatusGroup.setOnCheckedChangeListener(this);
        closeRadio = (RadioButton) findViewById(R.id.close_radio);
        fullTimeRadio = (RadioButton) findViewById(R.id.full_time_radio);
        eventRadio = (RadioButton) findViewById(R.id.event_radio);

        cbxNotification = (CheckBox) findViewById(R.id.cbx_notification);
        cbxNotification.setOnClickListener(this);
        cbxEvent = (CheckBox) findViewById(R.id.cbx_event);
        cbxEvent.setOnClickListener(this);

        mColorSelected = ResourcesCompat.getColor(getResources(), R.color.bltc_text_bright, null);
        mColorNoSelected = ResourcesCompat.getColor(getResources(), R.color.bltc_text_normal, null);

        // Set so that the radio check made in onStart is swallowed rather than sent as a command.
        first = true;
        videoStatusClick = false;

        eBEEDB = new EBEEDB(this);
        dbItem = new DBItem();
        busyDialog = new BltcBusyDialog(this);
        handler = new Handler();
        dialogConfirm = new BltcDialogConfirm(this);
        dialogMessage = new BltcDialogMessage(this);
        dialogMessage.setTitle(getString(R.string.ebee_reminder_title));
        dialogMessage.setMessage(getString(R.string.gateway_event_setting_alert_no_sdcord));
        dialogMessage.setButtonName(getString(R.string.button_i_know));

        // After a refused full-time or event pick, onCheckedChanged has already set first. Moving
        // the selection back to the current mode's radio here therefore sends no command.
        dialogMessage.setOnButtonClickListener(view -> {
            runOnUiThread(() -> {
                recordModeCheck(recMode);
                dialogMessage.dismiss();
            });
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (eBEE_gateway != null) {
            recMode = eBEE_gateway.mVideoStatus;
            // A value outside 0 to 2 leaves the radios as they are, though recMode still takes it.
            switch (eBEE_gateway.mVideoStatus) {
                case 0:
                    closeRadio.setChecked(true);
                    break;
                case 1:
                    fullTimeRadio.setChecked(true);
                    break;
                case 2:
                    eventRadio.setChecked(true);
                    break;
            }

            pushNotificationChecked(eBEE_gateway.mPushNotification);

            eventChecked(eBEE_gateway.mEventLight);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (eBEE_gateway != null) {
            // Rebuilds the GatewaySetting, its callback and Url on every resume; the three send
            // helpers use these fields, so they rely on this having run.
            setGatewaySetting();
        }
    }

    @Override
    protected void ebee_open_port(P2P_Port port) {
        super.ebee_open_port(port);

        // Only a port opened for this gateway's DID triggers a refresh.
        if (port.did.equals(eBEE_gateway.mDID)) {
            setGatewaySetting();
        }
    }

    private GatewaySetting gatewaySetting;
    private String Url;
    private void setGatewaySetting() {
        // Server and local port are joined exactly as stored, followed by the config.cgi path.
        Url = "http://" +
                eBEE_gateway.mP2PServer + eBEE_gateway.mLocalPort +
                "/cgi-bin/config.cgi";
        ShowMessenge.DbgLog(getClass().getSimpleName(), "Url: " + Url);
        gatewaySetting = new GatewaySetting(eBEE_gateway, eBEEDB);

        gatewaySetting.set_GatewaySettingCallBack(new GatewaySetting.GatewaySettingCallBack() {
            @Override
            public void settingCallBack(GatewayItem gatewayItem) {
                // Controls are redrawn on the UI thread; moving the radio here fires
                // onCheckedChanged, which sends a command unless first is set.
                runOnUiThread(() -> {
                    pushNotificationChecked(gatewayItem.mPushNotification);

                    eventChecked(gatewayItem.mEventLight);

                    recordModeCheck(gatewayItem.mVideoStatus);
                });

                // After a recording mode change the busy dialog stays three more seconds; any
                // other reply dismisses it at once.
                if (videoStatusClick) {
                    videoStatusClick = false;

                    handler.postDelayed(() -> busyDismiss(), 3000);
                } else {
                    busyDismiss();
                }
            }

            @Override
            public void Fail(String errCode) {
                runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(BltcEventSetting.this, getString(R.string.ebee_alert_web_api_command_failed)));
                busyDismiss();
            }
        });

        // The empty JSON object is sent only while mEventChange is set, and the flag is cleared
        // first, so a later resume or port open does not repeat it.
        if (eBEE_gateway.mEventChange) {
            eBEE_gateway.mEventChange = false;
            gatewaySetting.sendCommand(Url, "{}", getResources().getInteger(R.integer.retry_connect));
            busyShow();
        }
    }

    /**
     * Keeps checked state, on/off label and bright or normal colour in step.
     */
    private void pushNotificationChecked(boolean onOff) {
        if (onOff) {
            cbxNotification.setChecked(true);
            cbxNotification.setText(R.string.button_on);
            cbxNotification.setTextColor(mColorSelected);
        } else {
            cbxNotification.setChecked(false);
            cbxNotification.setText(R.string.button_off);
            cbxNotification.setTextColor(mColorNoSelected);
        }
    }

    private void eventChecked(boolean triggered) {
        if (triggered) {
            cbxEvent.setChecked(true);
            cbxEvent.setText(R.string.button_on);
            cbxEvent.setTextColor(mColorSelected);
        } else {
            cbxEvent.setChecked(false);
            cbxEvent.setText(R.string.button_off);
            cbxEvent.setTextColor(mColorNoSelected);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back: {
                onBackPressed();
                break;
            }
            case R.id.cbx_notification: {
                // The click has already toggled the box, so isChecked is the wanted state; it is
                // stored in the gateway item, redrawn and sent as event_push on or off.
                if (cbxNotification.isChecked()) {
                    eBEE_gateway.mPushNotification = true;
                    pushNotificationChecked(true);
                    sendEventPushCommand("on");
                } else {
                    eBEE_gateway.mPushNotification = false;
                    pushNotificationChecked(false);
                    sendEventPushCommand("off");
                }
                break;
            }
            case R.id.cbx_event: {
                // Same pattern as the notification box, sent as event_light on or off.
                if (cbxEvent.isChecked()) {
                    eBEE_gateway.mEventLight = true;
                    eventChecked(true);
                    sendEventLightCommand("on");
                } else {
                    eBEE_gateway.mEventLight = false;
                    eventChecked(false);
                    sendEventLightCommand("off");
                }
                break;
            }
            default:
                break;
        }
    }

    private boolean videoStatusClick;

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // Each call while first is false is a user pick and marks videoStatusClick, so the reply
        // keeps the busy dialog up longer.
        if(!first) {
            videoStatusClick = true;
            switch (i) {
                case R.id.close_radio: {
                    recMode = 0;
                    eBEE_gateway.mVideoStatus = 0;
                    sendRecModeCommand("off");
                    break;
                }
                case R.id.full_time_radio: {
                    // Without SD_MOUNT, recMode and the gateway item stay unchanged, first is set,
                    // and the dialog is shown only while the activity is not finishing.
                    if(eBEE_gateway.mSDStatus.equals("SD_MOUNT")) {
                        recMode = 1;
                        eBEE_gateway.mVideoStatus = 1;
                        sendRecModeCommand("full");
                    } else {
                        first = true;
                        if (!isFinishing()) {
                            runOnUiThread(() -> dialogMessage.show());
                        }
                    }
                    break;
                }
                case R.id.event_radio: {
                    if(eBEE_gateway.mSDStatus.equals("SD_MOUNT")) {
                        recMode = 2;
                        eBEE_gateway.mVideoStatus = 2;
                        sendRecModeCommand("event");
                    }else{
                        first = true;
                        if (!isFinishing()) {
                            runOnUiThread(() -> dialogMessage.show());
                        }
                    }
                    break;
                }
            }
        } else {
            first = false;
        }
    }

    /**
     * Checks the radio for mode 0, 1 or 2; any other value changes nothing.
     */
    private void recordModeCheck(int mode){
        switch (mode) {
            case 0:
                closeRadio.setChecked(true);
                break;
            case 1:
                fullTimeRadio.setChecked(true);
                break;
            case 2:
                eventRadio.setChecked(true);
                break;
        }
    }

    private void sendEventPushCommand(String option) {
        // For example, option on gives {"event_push":"on"}; the retry count comes from the
        // retry_connect integer resource.
        String cmd = "{\"event_push\":\"" + option + "\"}";
        gatewaySetting.sendCommand(Url, cmd, getResources().getInteger(R.integer.retry_connect));
        busyShow();
    }

    private void sendEventLightCommand(String option) {
        String cmd = "{\"event_light\":\"" + option + "\"}";
        gatewaySetting.sendCommand(Url, cmd, getResources().getInteger(R.integer.retry_connect));
        busyShow();
    }

    private void sendRecModeCommand(String option) {
        String cmd = "{\"rec_mode\":\"" + option + "\"}";
        gatewaySetting.sendCommand(Url, cmd, getResources().getInteger(R.integer.retry_connect));
        busyShow();
    }

    /**
     * Shared by every instance; busyShow only raises it from 0 to 1, so it holds 0 or 1 and a
     * single busyDismiss clears it however many commands were sent.
     */
    private static int busyCnt;

    private void busyShow() {
        if (busyCnt == 0) {
            busyCnt++;
            // The count still rises while the activity is finishing, though no dialog is shown
            // then.
            if (!isFinishing()) {
                runOnUiThread(() -> busyDialog.show());
            }
        }
    }

    private void busyDismiss() {
        if (busyCnt > 0) {
            busyCnt--;
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }

    /**
     * Pair mode and OTA mode notifications need no handling on this screen.
     */
    @Override
    protected void ebee_notifyPairMode(String s, boolean b) {

    }

    @Override
    protected void ebee_notifyOTAMode(String s, boolean b) {

    }
}
