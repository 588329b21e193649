/*
 * Gateway settings screen: it shows one gateway's name and password, lists the setting pages that
 * gateway allows, and lets the user edit its name and password. The gateway is the inherited
 * eBEE_gateway, and the POSITION extra gives its index in BltcHomeActivity.mGatewayItems. Edits
 * change that object in place, then write it back to the shared list and map and to EBEEDB.
 * Connection state arrives through the inherited ebee_* callbacks, which call setPasswordError to
 * switch the change-password button and mark the rows. Password changes go through the gateway's
 * web API and a P2P reconnect, with a busy dialog shown until a callback for this gateway's DID
 * dismisses it.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Listens to its own list rows, buttons and text fields; the meaning of a row index depends on
 * eBEE_gateway.mType.
 */
public class BltcGatewaySettingActivity extends Bltc_eBEEActivity implements BltcIconListAdapter.OnItemClickListener, View.OnClickListener, TextView.OnEditorActionListener, View.OnLongClickListener {

    /**
     * Row indices for the five-row list built when mType is not 0. With mType 0 the list has three
     * rows, and onItemClick maps those rows itself.
     */
    private static final int DEVICE_DETAIL = 0;
    private static final int EVENT_SETTING = 1;
    private static final int NIGHT_SETTING = 2;
    private static final int WIFI_CONNECT = 3;
    /**
     * Index of this gateway in BltcHomeActivity.mGatewayItems, taken from the POSITION extra (0 if
     * absent), and also copied to the inherited eBEE_position.
     */
    private int position;
    private String alertDevice, alertPasswordError;
    private static final int INSTRUCTIONS = 4;
    private TextView deviceName, password;
    /**
     * Static so getGatewaySettingActivity can return the live instance. It is set in onCreate and
     * cleared in onDestroy only while it still points at the instance being destroyed, so an older
     * instance's teardown does not wipe a newer one.
     */
    private static Activity _Activity;
    private GatewaySettingAdapter gatewaySettingAdapter;
    private Button changePwd;
    private BltcDialogMessage dialogMessage;
    private BltcDialogChangePassword dialogChangePassword;
    private Handler handler;
    /**
     * Static flag set when the password is edited through the input dialog. ebee_open_port and
     * ebee_p2p_pwd_error consume it to report the result of the reconnect that follows, and every
     * instance shares it.
     */
    private static boolean pwdChange;
    private BltcDialogInputText dialogInputText;
    /**
     * While true, the next code-3 reply for this gateway is parsed as a Wi-Fi status reply instead
     * of going to parseJson. It is set after the status request and cleared once one reply has
     * been consumed.
     */
    private boolean wifiStatus;
    /**
     * Password from the change-password dialog, held until the gateway answers; it is copied into
     * eBEE_gateway only when parseJson sees result ok.
     */
    private String newPassword;
    private EBEEDB eBEEDB;
    private DBItem dbItem;
    /**
     * Index 0 records a name change and index 1 a password change; if either is true, the save
     * blocks persist the gateway.
     */
    private boolean[] isChange;
    private BltcBusyDialog busyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bltc_gateway_setting);

        position = getIntent().getIntExtra("POSITION", 0);
        eBEE_position = position;
        _Activity = BltcGatewaySettingActivity.this;

        wifiStatus = false;

        deviceName = (TextView) findViewById(R.id.device_name);
        deviceName.setOnClickListener(this);
        password = (TextView) findViewById(R.id.gateway_setting_device_password);
        password.setOnClickListener(this);
        password.setOnLongClickListener(this);
        dialogInputText = new BltcDialogInputText(this);
        changePwd = (Button) findViewById(R.id.btn_change_password);
        changePwd.setOnClickListener(this);
        ImageView imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);
        ImageView imageShare = (ImageView) findViewById(R.id.image_share);
        imageShare.setOnClickListener(this);

        // Created on the main thread, so the delayed runnables posted to it run on the UI thread.
        handler = new Handler();

        alertDevice = getString(R.string.ebee_alert_check_device);
        alertPasswordError = getString(R.string.gateway_setting_alert_gateway_password_error);
        // Resets the shared static flag so a value left by an earlier instance is not read as a
        // pending password check.
        pwdChange = false;

        eBEEDB = new EBEEDB(BltcGatewaySettingActivity.this);
        dbItem = new DBItem();

        // Two slots, matching the name edit and the password edit.
        isChange = new boolean[2];

        busyDialog = new BltcBusyDialog(BltcGatewaySettingActivity.this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Everything below needs the inherited gateway. When it is null, no adapter or dialogs are
        // built, and the later callbacks that use them assume this ran with a gateway.
        if (eBEE_gateway != null) {
            String deviceDetail = getResources().getString(R.string.gateway_setting_device_detail);
            String eventSetting = getResources().getString(R.string.gateway_event_setting);
            String nightSetting = getResources().getString(R.string.gateway_setting_night_setting);
            String instructions = getResources().getString(R.string.gateway_setting_instructions);
            String wifiConnectTitle = getString(R.string.gateway_setting_wifi_connect_title);
            ArrayList<String> titleList = new ArrayList<>();
            ArrayList<Integer> iconList = new ArrayList<>();

            titleList.add(deviceDetail);
            iconList.add(R.drawable.icon_camera_detail);
            // A type other than 0 gives five rows: detail 0, event 1, night 2, Wi-Fi 3,
            // instructions 4. Type 0 gives three rows: detail 0, Wi-Fi 1, instructions 2.
            // onItemClick, setPasswordError and parseStatusGet all depend on these positions.
            if (eBEE_gateway.mType != 0) {
                titleList.add(eventSetting);
                iconList.add(R.drawable.cl_record);
                titleList.add(nightSetting);
                iconList.add(R.drawable.icon_night_small);
                titleList.add(wifiConnectTitle);
                iconList.add(R.drawable.icon_wifi_connecting_n);
            } else {
                titleList.add(wifiConnectTitle);
                iconList.add(R.drawable.icon_wifi_connecting_n);
            }
            titleList.add(instructions);
            iconList.add(R.drawable.icon_manual_n);

            gatewaySettingAdapter = new GatewaySettingAdapter(BltcGatewaySettingActivity.this, titleList, iconList);
            gatewaySettingAdapter.setOnItemClickListeners(this);

            ListView lvDeviceSetting = (ListView) findViewById(R.id.gateway_setting_list);
            lvDeviceSetting.setAdapter(gatewaySettingAdapter);

            // Sets the initial state. A stored password error calls setPasswordError(true).
            // Otherwise the rows are enabled only when the home list entry has mWifi 1 and an open
            // socket; for type 0, row 1 is also marked whenever mWifiStatus is not 1.
            runOnUiThread(() -> {
                deviceName.setText(eBEE_gateway.mName);
                password.setText(eBEE_gateway.mPassword);
                if (eBEE_gateway.mPasswordError) {
                    eBEE_gateway.setPasswordErrorState();
                    setPasswordError(true);
                } else {
                    eBEE_gateway.setPasswordCorrect();

                    if (BltcHomeActivity.mGatewayItems != null) {
                        if (BltcHomeActivity.mGatewayItems.get(position).mWifi == 1
                                && BltcHomeActivity.mGatewayItems.get(position).mSocket) {
                            setPasswordError(false);
                            if (eBEE_gateway.mType == 0) {
                                if (eBEE_gateway.mWifiStatus == 1) {
                                    // Row 1 is the Wi-Fi row only in the three-row layout. It is
                                    // marked false when mWifiStatus is 1, which parseStatusGet
                                    // sets for state connect, and true otherwise.
                                    gatewaySettingAdapter.setSelected(1, false);
                                } else {
                                    gatewaySettingAdapter.setSelected(1, true);
                                }
                            }
                        } else {
                            setPasswordError(true);
                        }
                    }
                }
            });

            // Warning dialog reused by every alert on this screen; its button only dismisses it.
            // parseJson can clear its title, and the title then stays empty until onStart builds a
            // new dialog.
            dialogMessage = new BltcDialogMessage(BltcGatewaySettingActivity.this);
            dialogMessage.setTitle(getString(R.string.ebee_warning_title));
            String textConfirm = getResources().getString(R.string.button_i_know);
            dialogMessage.setButtonName(textConfirm);
            dialogMessage.setOnButtonClickListener(view -> dialogMessage.dismiss());

            dialogChangePassword = new BltcDialogChangePassword(BltcGatewaySettingActivity.this);

            // Only type 0 gateways with a P2P connection ask for Wi-Fi status; the reply comes
            // back through ebee_notifyChange.
            if (eBEE_gateway.mP2PConnect && eBEE_gateway.mType == 0) {
                startWiFiStatus(eBEE_gateway);
            }
        }
    }

    @Override
    protected void ebee_notifyChange(String dev_id, int msg_code, String json_msg) {
        super.ebee_notifyChange(dev_id, msg_code, json_msg);
        // Events for other gateways are ignored. Any event for this gateway dismisses the busy
        // dialog 100 ms later.
        if (dev_id.equals(eBEE_gateway.mDID)) {
            handler.postDelayed(() -> {
                runOnUiThread(() -> {
                    busyDialog.dismiss();
                });
            }, 100);

            switch (msg_code) {
                // Code 3 is routed by wifiStatus: the first reply after startWiFiStatus goes to
                // parseStatusGet, and every other one goes to parseJson.
                case 3:
                    if (wifiStatus) {
                        parseStatusGet(eBEE_gateway, json_msg);
                        wifiStatus = false;
                    } else {
                        parseJson(json_msg);
                    }
                    break;
                // Code 6 only shows the command-failed toast; the busy dialog was already
                // scheduled for dismissal above.
                case 6:
                    runOnUiThread(() -> {
                        ShowMessenge.showToastMessengeSHORT(BltcGatewaySettingActivity.this, getString(R.string.ebee_alert_web_api_command_failed));
                    });
                    break;
            }
        }
    }

    /**
     * OTA and pair mode changes cause no reaction on this screen.
     */
    @Override
    protected void ebee_notifyOTAMode(String did, boolean is_on) {

    }

    @Override
    protected void ebee_notifyPairMode(String did, boolean is_on) {

    }

    @Override
    protected void ebee_notifySocketConnect(String did) {
        super.ebee_notifySocketConnect(did);
        // When this gateway's socket connects, the button and rows are recomputed from the home
        // list entry, using the same rule as onStart.
        if (eBEE_gateway.mDID.equals(did)) {
            if (BltcHomeActivity.mGatewayItems != null) {
                if (BltcHomeActivity.mGatewayItems.get(position).mWifi == 1
                        && BltcHomeActivity.mGatewayItems.get(position).mSocket) {
                    setPasswordError(false);
                    if (eBEE_gateway.mType == 0) {
                        if (eBEE_gateway.mWifiStatus == 1) {
                            gatewaySettingAdapter.setSelected(1, false);
                        } else {
                            gatewaySettingAdapter.setSelected(1, true);
                        }
                    }
                } else {
                    setPasswordError(true);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog is not left attached to a destroyed window.
        busyDialog.dismiss();
        if (_Activity == this) {
            _Activity = null;
        }
        super.onDestroy();
    }

    @Override
    protected void ebee_open_port(P2P_Port port) {
        // On a port open for this gateway, the busy dialog is dismissed and the password state
        // reapplied. Then, if a password edit is pending, the successful open is taken as
        // acceptance and the flag is cleared.
        if (port.did.equals(eBEE_gateway.mDID)) {
            runOnUiThread(() -> {
                busyDialog.dismiss();
            });
            if (eBEE_gateway.mPasswordError) {
                eBEE_gateway.setPasswordErrorState();
                setPasswordError(true);
            } else {
                eBEE_gateway.setPasswordCorrect();
                if (BltcHomeActivity.mGatewayItems.get(position).mWifi == 1
                        && BltcHomeActivity.mGatewayItems.get(position).mSocket) {
                    setPasswordError(false);
                } else {
                    setPasswordError(true);
                }
            }

            // This runs after the block above, so a pending edit overrides an error state set from
            // mPasswordError or the home list.
            if (pwdChange) {
                pwdChange = false;
                eBEE_gateway.setPasswordCorrect();
                setPasswordError(false);
            }
        }
    }

    @Override
    protected void ebee_p2p_pwd_error(String did) {
        // An error is shown only while a password edit is pending; other password errors leave the
        // screen unchanged.
        if (did.equals(eBEE_gateway.mDID)) {
            runOnUiThread(() -> {
                busyDialog.dismiss();
            });
            if (pwdChange) {
                pwdChange = false;
                eBEE_gateway.setPasswordErrorState();
                setPasswordError(true);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // In the five-row layout, the position maps straight onto the constants. Instructions
        // always opens. Every other row first needs no password error and a home list entry with
        // mWifi 1 and an open socket; otherwise a toast names the check that failed.
        if (eBEE_gateway.mType != 0) {
            if (position == INSTRUCTIONS) {
                startInstructions();
            } else if (eBEE_gateway.mPasswordError) {
                runOnUiThread(() -> {
                    ShowMessenge.showToastMessengeSHORT(BltcGatewaySettingActivity.this, alertPasswordError);
                });
            } else if (BltcHomeActivity.mGatewayItems.get(this.position).mWifi == 1
                    && BltcHomeActivity.mGatewayItems.get(this.position).mSocket) {
                switch (position) {
                    case DEVICE_DETAIL:
                        startGatewayDeviceDetail();
                        break;
                    case EVENT_SETTING:
                        startEventSetting();
                        break;
                    case NIGHT_SETTING:
                        startNightSetting();
                        break;
                    case WIFI_CONNECT:
                        startWifiConnect();
                        break;
                    default:
                        break;
                }
            } else {
                runOnUiThread(() -> {
                    ShowMessenge.showToastMessengeSHORT(BltcGatewaySettingActivity.this, alertDevice);
                });
            }
        } else {
            // In the three-row layout the constants do not match the rows: index 2 (NIGHT_SETTING)
            // is the instructions row and index 1 (EVENT_SETTING) is the Wi-Fi row, so tapping row
            // 1 opens the Wi-Fi list.
            if (position == NIGHT_SETTING) {
                startInstructions();
            } else if (eBEE_gateway.mPasswordError) {
                runOnUiThread(() -> {
                    ShowMessenge.showToastMessengeSHORT(BltcGatewaySettingActivity.this, alertPasswordError);
                });
            } else if (BltcHomeActivity.mGatewayItems.get(this.position).mWifi == 1
                    && BltcHomeActivity.mGatewayItems.get(this.position).mSocket) {
                switch (position) {
                    case DEVICE_DETAIL:
                        startGatewayDeviceDetail();
                        break;
                    case EVENT_SETTING:
                        startWifiConnect();
                        break;
                    default:
                        break;
                }
            } else {
                runOnUiThread(() -> {
                    ShowMessenge.showToastMessengeSHORT(BltcGatewaySettingActivity.this, alertDevice);
                });
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Changing the password needs no password error, gateway mWifi 1 and an open socket in
            // the home list entry.
            case R.id.btn_change_password:
                if (eBEE_gateway.mPasswordError) {
                    runOnUiThread(() -> {
                        ShowMessenge.showToastMessengeSHORT(BltcGatewaySettingActivity.this, alertPasswordError);
                    });
                } else {
                    if (eBEE_gateway.mWifi == 1 && BltcHomeActivity.mGatewayItems.get(position).mSocket) {
                        startChangePassword();
                    } else {
                        runOnUiThread(() -> {
                            ShowMessenge.showToastMessengeSHORT(BltcGatewaySettingActivity.this, alertDevice);
                        });
                    }
                }
                break;
            case R.id.image_back:
                activityFinish();
                break;
            case R.id.image_share:
                startShareQRCode();
                break;
            case R.id.device_name:
                // The title is the label string with its colon removed; inputPositiveClick derives
                // the same string to decide which field was edited.
                showInputDialog(getString(R.string.gateway_setting_device_name).replace(":", ""), deviceName.getText().toString());
                break;
            case R.id.gateway_setting_device_password:
                showInputDialog(getString(R.string.gateway_setting_device_password).replace(":", ""), password.getText().toString());
                break;
        }
    }

    private void startWiFiStatus(GatewayItem item) {
        // The URL joins mP2PServer and mLocalPort as they are, then adds the status CGI path. The
        // body asks only for staInfo, and the retry count comes from the retry_connect integer
        // resource.
        String api = "http://" + item.mP2PServer + item.mLocalPort + "/cgi-bin/status.cgi";
        item.webAPIDigest.requestCommand(api, "{\"command\":\"getStatus\",\"data\":[\"staInfo\"]}", getResources().getInteger(R.integer.retry_connect));
        // Set after sending, so the reply that arrives through ebee_notifyChange goes to
        // parseStatusGet.
        wifiStatus = true;
    }

    private void startShareQRCode() {
        Intent intent = new Intent(BltcGatewaySettingActivity.this, BltcQRCodeShareActivity.class);
        // Passes eBEE_position, which onCreate made equal to position.
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Handles the keyboard action for the name and password fields. It hides the soft keyboard
        // and applies a changed, non-empty value to eBEE_gateway; if the field was emptied, it
        // restores the stored value and shows a toast.
        switch (textView.getId()) {
            case R.id.device_name:
                runOnUiThread(() -> {
                    InputMethodManager inputMethodManager = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                });
                String getName = deviceName.getText().toString();
                if (!getName.equals(eBEE_gateway.mName)) {
                    if (!getName.equals("")) {
                        eBEE_gateway.mName = getName;
                        isChange[0] = true;
                    } else {
                        isChange[0] = false;
                        runOnUiThread(() -> {
                            ShowMessenge.showToastMessengeSHORT(BltcGatewaySettingActivity.this,
                                    getResources().getString(R.string.gateway_setting_alert_gateway_name_empty));
                        });
                        runOnUiThread(() -> {
                            deviceName.setText(eBEE_gateway.mName);
                        });
                    }
                }
                break;
            case R.id.gateway_setting_device_password:
                runOnUiThread(() -> {
                    InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                });
                String getPassword = password.getText().toString();
                if (!getPassword.equals(eBEE_gateway.mPassword)) {
                    if (!getPassword.equals("")) {
                        eBEE_gateway.mPassword = getPassword;
                        isChange[1] = true;
                        // A new password here reconnects the web API and sends an empty config
                        // request. Its reply is handled by parseJson, and the busy dialog stays
                        // until ebee_notifyChange dismisses it.
                        eBEE_gateway.connect_webapi();
                        String api = "http://" + eBEE_gateway.mP2PServer + eBEE_gateway.mLocalPort + "/cgi-bin/config.cgi";
                        eBEE_gateway.webAPIDigest.requestCommand(api, "{}", getResources().getInteger(R.integer.retry_connect));
                        runOnUiThread(() -> {
                            busyDialog.show();
                        });
                    } else {
                        isChange[1] = false;
                        runOnUiThread(() -> {
                            password.setText(eBEE_gateway.mPassword);
                            ShowMessenge.showToastMessengeSHORT(BltcGatewaySettingActivity.this,
                                    getResources().getString(R.string.gateway_setting_alert_gateway_password_empty));
                        });
                    }
                }
                break;
        }
        // Saves 100 ms later, after the field handling above. The loop yields isChange[0] ||
        // isChange[1]: with [false, true], index 0 sets ok to false and index 1 turns it true. A
        // saved gateway replaces its list slot and map entry and is written to EBEEDB.
        handler.postDelayed(() -> {
            boolean ok = true;
            for (int index = 0; index < isChange.length; index++) {
                if (index == 0) {
                    ok = isChange[index];
                } else if (ok || isChange[index]) {
                    ok = true;
                } else {
                    ok = false;
                }
            }
            if (ok) {
                if (BltcHomeActivity.mGatewayItems.size() > 0)
                    BltcHomeActivity.mGatewayItems.set(position, eBEE_gateway);
                if (BltcHomeActivity.mGatewayMap != null)
                    BltcHomeActivity.mGatewayMap.put(eBEE_gateway.mDID, eBEE_gateway);
                dbItem = dbItem.putGatewayItemToJSON(eBEE_gateway);
                boolean update = eBEEDB.update(dbItem);
                ShowMessenge.DbgLog(getClass().getSimpleName(), "update: " + update);
            }
        }, 100);
        return true;
    }

    /**
     * Shows the password field as plain text; hidePasswordText masks it again.
     */
    private void showPasswordText() {
        password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }

    private void hidePasswordText() {
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * Clears the dialog on the UI thread, attaches the button listener, then shows the dialog.
     */
    private void startChangePassword() {
        runOnUiThread(() -> {
            dialogChangePassword.setClear();
        });

        dialogChangePassword.setOnButtonClickListener(new BltcDialogChangePassword.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                // The old password typed in the dialog must equal eBEE_gateway.mPassword before
                // the new one is checked.
                if (dialogChangePassword.getOriginalPassword().equals(eBEE_gateway.mPassword)) {

                    // changePasswordPositive validates the fields. Results 1 to 4 each show a
                    // different alert in dialogMessage and leave the dialog open; only 5 sends the
                    // change.
                    switch (dialogChangePassword.changePasswordPositive()) {
                        case 1:
                            runOnUiThread(() -> {
                                dialogMessage.setMessage(getResources().getString(R.string.gateway_setting_alert_password_null));
                                dialogMessage.show();
                            });
                            break;
                        case 2:
                            runOnUiThread(() -> {
                                dialogMessage.setMessage(getResources().getString(R.string.gateway_setting_alert_password_count));
                                dialogMessage.show();
                            });
                            break;
                        case 3:
                            runOnUiThread(() -> {
                                dialogMessage.setMessage(getResources().getString(R.string.gateway_setting_alert_original_new));
                                dialogMessage.show();
                            });
                            break;
                        case 4:
                            runOnUiThread(() -> {
                                dialogMessage.setMessage(getResources().getString(R.string.gateway_setting_alert_new_confirm));
                                dialogMessage.show();
                            });
                            break;
                        case 5:

                            String api = "http://" + eBEE_gateway.mP2PServer + eBEE_gateway.mLocalPort + "/cgi-bin/setpwd.cgi";
                            newPassword = dialogChangePassword.getNewPassword();
                            // JSONObject.quote adds quotes and escapes the value, so the password
                            // ab"c becomes the body {"pwd":"ab\"c"}.
                            String body = "{\"pwd\":" + JSONObject.quote(newPassword) + "}";
                            // The reply arrives as code 3 and, since wifiStatus is false, goes to
                            // parseJson, which applies newPassword only on result ok.
                            eBEE_gateway.webAPIDigest.requestCommand(api, body, getResources().getInteger(R.integer.retry_connect));
                            runOnUiThread(() -> {
                                dialogChangePassword.dismiss();
                                busyDialog.show();
                            });
                            break;
                    }
                } else {
                    runOnUiThread(() -> {
                        dialogMessage.setMessage(getResources().getString(R.string.gateway_setting_message_password_no_match));
                        dialogMessage.show();
                    });
                }
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> {
                    dialogChangePassword.dismiss();
                });
            }
        });

        runOnUiThread(() -> {
            dialogChangePassword.show();
        });
    }

    private void startGatewayDeviceDetail() {
        Intent gatewayDeviceDetail = new Intent(BltcGatewaySettingActivity.this, BltcGatewayDeviceDetailActivity.class);
        gatewayDeviceDetail.putExtra("POSITION", position);
        // The only screen opened for a result; onActivityResult finishes this screen when it
        // returns RESULT_OK.
        startActivityForResult(gatewayDeviceDetail, 1);
    }

    private void startEventSetting() {
        Intent eventSetting = new Intent(BltcGatewaySettingActivity.this, BltcEventSetting.class);
        eventSetting.putExtra("POSITION", position);
        startActivity(eventSetting);
    }

    private void startNightSetting() {
        Intent nightSetting = new Intent(BltcGatewaySettingActivity.this, BltcNightSettingActivity.class);
        nightSetting.putExtra("POSITION", position);
        startActivity(nightSetting);
    }

    private void startInstructions() {
        Intent instructions = new Intent(BltcGatewaySettingActivity.this, BltcGatewayInstructionsActivity.class);
        instructions.putExtra("POSITION", position);
        startActivity(instructions);
    }

    private void startWifiConnect() {
        Intent wifiConnect = new Intent(BltcGatewaySettingActivity.this, BltcWifiListActivity.class);
        wifiConnect.putExtra("POSITION", position);
        startActivity(wifiConnect);
    }

    /**
     * Handles every non-status reply for this gateway. It drops the gateway's P2P link first and
     * asks for a reconnect 500 ms later whatever the reply holds, including after a parse failure.
     */
    private void parseJson(String json_raw) {
        try {
            JSONObject json = new JSONObject(json_raw);
            eBEEApplication.connectP2P.set_gateway_disconnect(eBEE_position);
            // A substring check on the raw text, not a key lookup. Result ok commits newPassword:
            // the field is stored, the web API reconnected, the database updated and the text view
            // refreshed; any other result shows the failure message.
            if (json_raw.contains("result")) {
                if (json.getString("result") != null) {
                    if (json.getString("result").equals("ok")) {
                        runOnUiThread(() -> {
                            busyDialog.dismiss();

                            dialogMessage.setMessage(getString(R.string.gateway_setting_message_password_succeed));
                            if (!isFinishing())
                                runOnUiThread(() -> {
                                    dialogMessage.show();
                                });
                        });

                        // Assigned before connect_webapi is posted, so the posted call runs once
                        // eBEE_gateway already holds the new password.
                        eBEE_gateway.mPassword = newPassword;
                        handler.post(() -> {
                            eBEE_gateway.connect_webapi();
                        });
                        dbItem = dbItem.putGatewayItemToJSON(eBEE_gateway);
                        boolean b = eBEEDB.update(dbItem);
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "update: " + b);
                        runOnUiThread(() -> {
                            password.setText(eBEE_gateway.mPassword);
                        });
                    } else {
                        runOnUiThread(() -> {
                            busyDialog.dismiss();

                            // Clears the shared dialog's title, which stays cleared for later
                            // alerts until onStart creates a new dialog.
                            dialogMessage.setTitle("");
                            dialogMessage.setMessage(getString(R.string.gateway_setting_message_password_failed));
                            if (!isFinishing())
                                runOnUiThread(() -> {
                                    dialogMessage.show();
                                });
                        });
                    }
                } else {
                    runOnUiThread(() -> {
                        busyDialog.dismiss();

                        dialogMessage.setTitle("");
                        dialogMessage.setMessage(getString(R.string.gateway_setting_message_password_failed));
                        if (!isFinishing())
                            runOnUiThread(() -> {
                                dialogMessage.show();
                            });
                    });
                }
            } else if (json_raw.contains("night_light_level")) {
                eBEE_gateway.setPasswordCorrect();
                setPasswordError(false);
            } else {
                eBEE_gateway.setPasswordErrorState();
                setPasswordError(true);
            }

        } catch (JSONException e) {
            eBEE_gateway.setPasswordErrorState();
            setPasswordError(true);
            e.printStackTrace();
        }

        handler.postDelayed(() -> {
            eBEEApplication.connectP2P.set_p2p_connect(eBEE_gateway.mDID);
        }, 500);
    }

    /**
     * Expects {"status":"succeed","data":{"staInfo":{"state":...}}}. Only state connect sets
     * mWifiStatus to 1; any other state sets 0. Other status values change nothing. A missing key
     * throws before mWifiStatus is touched, so the item stays unchanged.
     */
    private void parseStatusGet(GatewayItem item, String json_raw) {
        try {
            JSONObject json = new JSONObject(json_raw);
            String status = json.getString("status");
            if (status.equals("succeed")) {
                JSONObject data = json.getJSONObject("data");
                JSONObject staInfo = data.getJSONObject("staInfo");
                String state = staInfo.getString("state");
                if (state.equals("connect")) {
                    item.mWifiStatus = 1;
                } else {
                    item.mWifiStatus = 0;
                }
                ShowMessenge.DbgLog(getClass().getSimpleName(), "mWifiStatus: " + item.mWifiStatus);

                // Row 1 is the Wi-Fi row in the three-row layout. The only caller passes
                // eBEE_gateway as item, so reading eBEE_gateway here sees the value just set.
                if (eBEE_gateway.mType == 0) {
                    if (eBEE_gateway.mWifiStatus == 1) {
                        gatewaySettingAdapter.setSelected(1, false);
                    } else {
                        gatewaySettingAdapter.setSelected(1, true);
                    }
                }
                // Written back at item.mPosition and under its DID, so readers of the shared list
                // and map get the new status.
                BltcHomeActivity.mGatewayItems.set(item.mPosition, item);
                BltcHomeActivity.mGatewayMap.put(item.mDID, item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The button background turns gray on error and returns to the round drawable otherwise.
     */
    private void setPasswordError(boolean is_error) {
        if (is_error) {
            runOnUiThread(() -> {
                changePwd.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_round_gray, null));
            });
        } else {
            runOnUiThread(() -> {
                changePwd.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_round, null));
            });
        }

        // Every row gets is_error as its selected mark. The instructions row (4 or 2, depending on
        // type) is then cleared, so it stays unmarked.
        gatewaySettingAdapter.setAllSelected(is_error);
        if (eBEE_gateway.mType != 0) {
            gatewaySettingAdapter.setSelected(4, false);
        } else {
            gatewaySettingAdapter.setSelected(2, false);
        }

        // One redraw on the UI thread after both adapter changes.
        runOnUiThread(() -> {
            gatewaySettingAdapter.notifyDataSetChanged();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK from a child started for a result closes this screen too.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * The dialog object is reused. Title, text and listener are set on each call, and the title is
     * later passed to inputPositiveClick to tell which field was edited.
     */
    private void showInputDialog(String title, String text) {

        dialogInputText.setTitle(title);
        dialogInputText.setInputText(text);
        dialogInputText.setButtonName(getResources().getString(R.string.button_confirm),
                getResources().getString(R.string.button_cancel));
        dialogInputText.setOnButtonClickListener(new BltcDialogInputText.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                inputPositiveClick(title);
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> {
                    dialogInputText.dismiss();
                });
            }
        });

        if (!isFinishing())
            runOnUiThread(() -> {
                dialogInputText.show();
            });
    }

    private void inputPositiveClick(String title) {
        // An unchanged value leaves the fields alone but still reaches the save check below.
        if (title.equals(getString(R.string.gateway_setting_device_name).replace(":", ""))) {
            String getName = dialogInputText.getInputText();
            if (!getName.equals(eBEE_gateway.mName)) {
                if (!getName.equals("")) {
                    boolean exist = false;
                    // Names are compared exactly across every gateway in the home list. The
                    // current gateway cannot match, because an unchanged name was already
                    // excluded.
                    for (int i = 0; i < BltcHomeActivity.mGatewayItems.size(); i++) {
                        if (BltcHomeActivity.mGatewayItems.get(i).mName.equals(getName)) {
                            exist = true;
                            break;
                        }
                    }
                    if (exist) {
                        runOnUiThread(() -> {
                            dialogInputText.dismiss();

                            dialogMessage.setMessage(getResources().getString(R.string.gateway_setting_alert_device_name_is_exist));
                            if (!isFinishing())
                                dialogMessage.show();
                        });
                    } else {
                        eBEE_gateway.mName = getName;
                        isChange[0] = true;
                        runOnUiThread(() -> {
                            dialogInputText.dismiss();

                            deviceName.setText(getName);
                        });
                    }
                } else {
                    isChange[0] = false;
                    runOnUiThread(() -> {
                        dialogInputText.dismiss();

                        dialogMessage.setMessage(getResources().getString(R.string.gateway_setting_alert_gateway_name_empty));
                        if (!isFinishing())
                            dialogMessage.show();
                    });
                }
            }
        } else if (title.equals(getString(R.string.gateway_setting_device_password).replace(":", ""))) {
            String getPassword = dialogInputText.getInputText();
            if (!getPassword.equals(eBEE_gateway.mPassword)) {
                if (!getPassword.equals("")) {
                    eBEE_gateway.mPassword = getPassword;
                    isChange[1] = true;
                    // pwdChange makes the next ebee_open_port or ebee_p2p_pwd_error for this
                    // gateway report whether the password works; the busy dialog shows until then.
                    pwdChange = true;
                    // Reconnect P2P so the new password is checked
                    eBEEApplication.connectP2P.set_gateway_disconnect(eBEE_position);
                    handler.postDelayed(() -> {
                        eBEEApplication.connectP2P.set_p2p_connect(eBEE_gateway.mDID);
                    }, 500);
                    runOnUiThread(() -> {
                        dialogInputText.dismiss();

                        password.setText(getPassword);
                        if (!isFinishing())
                            busyDialog.show();
                    });
                } else {
                    isChange[1] = false;
                    runOnUiThread(() -> {
                        dialogInputText.dismiss();

                        dialogMessage.setMessage(getResources().getString(R.string.gateway_setting_alert_gateway_password_empty));
                        if (!isFinishing())
                            dialogMessage.show();
                    });
                }
            }
        }

        // The same OR of both flags as in onEditorAction, but run at once. The flags are reset
        // only by an empty entry, so after one successful edit every later confirm saves again.
        boolean ok = true;
        for (int i = 0; i < isChange.length; i++) {
            if (i == 0) {
                ok = isChange[i];
            } else if (ok || isChange[i]) {
                ok = true;
            } else {
                ok = false;
            }
        }

        if (ok) {
            if (BltcHomeActivity.mGatewayMap != null)
                BltcHomeActivity.mGatewayMap.put(eBEE_gateway.mDID, eBEE_gateway);
            if (BltcHomeActivity.mGatewayItems.size() > 0)
                BltcHomeActivity.mGatewayItems.set(position, eBEE_gateway);
            dbItem = dbItem.putGatewayItemToJSON(eBEE_gateway);
            boolean update = eBEEDB.update(dbItem);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "update: " + update);
        }

    }

    /**
     * Returns the most recently created instance, or null once it is destroyed. That instance may
     * already be finishing.
     */
    public static Activity getGatewaySettingActivity() {
        return _Activity;
    }

    private void activityFinish() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Finishes the screen explicitly, then still passes the key on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onLongClick(View view) {
        // Returns false so the long press is not consumed.
        return false;
    }

    /**
     * Icon list adapter preset for this screen, with no selection mode and the gateway-settings
     * item type.
     */
    private class GatewaySettingAdapter extends BltcIconListAdapter {

        public GatewaySettingAdapter(@NonNull Context context, ArrayList<String> titleList, ArrayList<Integer> iconList) {
            super(context);
            // setData takes icons before titles, the reverse of the constructor's argument order.
            setData(iconList, titleList);
            setSelectedMode(SelectMode.NO_SELECT);
            setItemType(ItemType.GATEWAY_SETTING);
        }
    }
}
