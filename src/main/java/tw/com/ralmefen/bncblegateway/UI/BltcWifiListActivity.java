/*
 * Lists the Wi-Fi networks a gateway can see and lets the user join one, through JSON commands
 * posted to the gateway's CGI endpoints. Once the gateway's web API is ready, either in onResume
 * or 500 ms after its P2P port opens, resume() sends getScan. The reply comes back through
 * ebee_notifyChange, is parsed into WIFI entries and shown in a list. Tapping a network asks for a
 * password and sends setInfo; when that succeeds, a confirm dialog offers a reboot, which sends
 * reboot, saves the gateway as disconnected and closes the screen. PostData always holds the last
 * command sent, and parseJson relies on it to tell which reply it is handling.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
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

public class BltcWifiListActivity extends Bltc_eBEEActivity implements View.OnClickListener{
    private Context mContext;

    private EBEEDB eBEEDB;
    private DBItem dbItem;
    Handler handler;
    /**
     * Copied from the application flag in onStart; when set, onResume does not query the gateway.
     */
    private boolean backstage;

    private ListView wifiList;
    /**
     * Networks from the last getScan reply, in the gateway's order; list positions index the names
     * built from it.
     */
    private ArrayList<BltcGatewayBridgingActivity.WIFI> wifis;
    private WifiAdapter adapter;
    BltcBusyMessageDialog busyDialog;
    BltcDialogWifiPassword dialogWifiPassword;
    private BltcDialogConfirm dialogConfirm;
    BltcDialogMessage dialogMessage;

    /**
     * Every command overwrites Url and PostData, and PostData also tells parseJson which command a
     * reply answers.
     */
    String Url, PostData, newPassword;
    /**
     * Set in resume() to the same object as eBEE_gateway; the requests and dialog handlers read
     * it.
     */
    GatewayItem gatewayItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bltc_wifi_list);

        Intent intent = getIntent();
        // Gateway position from the caller, 0 if absent, kept in the inherited eBEE_position.
        int pageNumber = intent.getIntExtra("POSITION", 0);
        this.eBEE_position = pageNumber;
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "wifiList position: " + pageNumber);

        mContext = this;

        findViewById(R.id.image_back).setOnClickListener(this);
        wifiList = (ListView)findViewById(R.id.list_wifi);

        eBEEDB = new EBEEDB(this);
        dbItem = new DBItem();
        handler = new Handler();

        busyDialog = new BltcBusyMessageDialog(this.mContext);

        dialogWifiPassword = new BltcDialogWifiPassword(mContext);
        dialogMessage = new BltcDialogMessage(mContext);
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                runOnUiThread(() -> dialogMessage.dismiss() );
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closes all dialogs when the screen pauses, so none stays attached to a screen that may
        // be finishing.
        if (busyDialog != null) {
            runOnUiThread(() -> {
                busyDialog.dismiss();
                // only created once the gateway connection is up
                if (dialogConfirm != null) {
                    dialogConfirm.dismiss();
                }
                dialogMessage.dismiss();
                dialogWifiPassword.dismiss();
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        backstage = eBEEApplication.isBackstage;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The busy dialog shows during the scan and is dismissed when the list is built.
        if (!isFinishing()) {
            runOnUiThread(() -> {
                busyDialog.setMessage(getString(R.string.gateway_add_searching));
                busyDialog.show();
            });
        }

        // Queries at once only when not in the background and the gateway's web API object exists;
        // otherwise ebee_open_port calls resume() once the port opens.
        if (backstage == false && eBEE_gateway != null && eBEE_gateway.webAPIDigest != null) {
            resume();
        }
    }

    @Override
    protected void ebee_open_port(P2P_Port port) {
        super.ebee_open_port(port);
        // resume() runs 500 ms after this screen's gateway port opens; ports of other gateways are
        // ignored.
        if (port.did.equals(eBEE_gateway.mDID)) {
            handler.postDelayed(()-> resume(), 500);
        }
    }

    private void resume() {
        gatewayItem = eBEE_gateway;

        startWebAPI();

        // Each call to resume() builds a new confirm dialog, replacing the previous one.
        dialogConfirm = new BltcDialogConfirm(mContext);
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setButtonName(getString(R.string.button_reboot), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                // mP2PServer and mLocalPort are joined with no separator between them.
                Url = "http://" + gatewayItem.mP2PServer + gatewayItem.mLocalPort + "/cgi-bin/reboot.cgi";
                PostData = "{\"command\":\"reboot\"}";
                gatewayItem.webAPIDigest.requestCommand(Url, PostData, getResources().getInteger(R.integer.retry_connect));

                if (!isFinishing()) {
                    runOnUiThread(() -> {
                        busyDialog.setMessage(getString(R.string.gateway_setting_wifi_device_reboot));
                        busyDialog.show();
                    });
                }

                // Saves the gateway as offline with no Wi-Fi, power or P2P link; NODES becomes
                // null, so any code that reads it afterwards must allow for null.
                gatewayItem.mWifi = 0;
                gatewayItem.mPower = 0;
                gatewayItem.mP2PConnect = false;
                gatewayItem.socketConnect.NODES.clear();
                gatewayItem.socketConnect.NODES = null;
                dbItem = dbItem.putGatewayItemToJSON(gatewayItem);
                eBEEDB.update(dbItem);

                // The screen closes 2 s after the reboot request, without waiting for the
                // gateway's reply.
                handler.postDelayed(() -> {
                    runOnUiThread(() -> {
                        busyDialog.dismiss();
                    });
                    finish();
                }, 2000);
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> dialogConfirm.dismiss() );
            }
        });
    }

    @Override
    public void onClick(View v) {

        int viewID = v.getId();

        if (viewID == R.id.image_back) {
            onBackPressed();
        }
    }

    private void startWebAPI() {
        // 取得環境周遭 wifi 列表
        Url = "http://" + gatewayItem.mP2PServer + gatewayItem.mLocalPort + "/cgi-bin/network.cgi";
        PostData = "{\"command\":\"getScan\"}";
        // The retry count comes from an integer resource; the reply arrives later through
        // ebee_notifyChange.
        gatewayItem.webAPIDigest.requestCommand(Url, PostData, getResources().getInteger(R.integer.retry_connect));
    }

    @Override
    protected void ebee_notifyChange(String _did, int _state, String _json) {
        super.ebee_notifyChange(_did, _state, _json);
        if (_did.equals(eBEE_gateway.mDID)) {

            // State 3 carries a reply body to parse, and state 6 shows a failed-command toast;
            // other states are ignored.
            switch (_state) {
                case 3:
                    parseJson(_json);
                    break;
                case 6:
                    runOnUiThread(() -> {
                        ShowMessenge.showToastMessengeSHORT(this, getString(R.string.ebee_alert_web_api_command_failed));
                    });
                    break;
            }
        }
    }

    private void parseJson(String _json) {
        JSONObject jsonObject;
        String command, status;
        try {
            jsonObject = new JSONObject(_json);
            // The command name comes from the last PostData sent, not from the reply, so each
            // reply is read as answering the most recent request.
            JSONObject jsonObjectPostData = new JSONObject(PostData);
            command = jsonObjectPostData.getString("command");
            status = jsonObject.getString("status");

            // Any status other than "succeed" is only logged; a missing status key throws and is
            // logged in the catch.
            if (status.equals("succeed")) {
                switch (command) {
                    case "getScan":
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        wifis = new ArrayList<>();
                        // Each entry needs essid, bssid and flag; one missing key throws, so no
                        // list is shown and the busy dialog stays up.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            BltcGatewayBridgingActivity.WIFI wifi = new BltcGatewayBridgingActivity.WIFI();
                            wifi.essid = object.getString("essid");
                            wifi.bssid = object.getString("bssid");
                            wifi.flags = object.getString("flag");
                            wifis.add(wifi);
                        }
                        startWifiList();
                        break;
                    case "setInfo":
                        if (!isFinishing()) {
                            runOnUiThread(()-> {
                                busyDialog.dismiss();
                                // The confirm dialog's positive button sends the reboot command
                                // set up in resume().
                                dialogConfirm.setMessage(getString(R.string.gateway_setting_wifi_message_wifi_change));
                                dialogConfirm.show();
                            });
                        }
                        break;
                    case "reboot":
                        // After a reboot reply, the busy dialog closes and the screen finishes 10
                        // s later.
                        handler.postDelayed(() -> {
                            busyDialog.dismiss();
                            finish();
                        }, 10000);
                        break;
                }
            } else {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "failed");
            }
        } catch (JSONException e) {
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void startWifiList() {

        // Both lists hold one entry per network in the same order, each with the same icon, so a
        // row position maps straight to a name.
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Integer> icon = new ArrayList<>();

        for (BltcGatewayBridgingActivity.WIFI listAP : wifis) {
            names.add(listAP.essid);
            icon.add(R.drawable.icon_wifi_connecting_n);
        }

        // Posted to the handler created on the main thread in onCreate, so the adapter is set on
        // the UI thread.
        handler.post(() -> {

            busyDialog.dismiss();

            adapter = new WifiAdapter(mContext, names, icon);
            // The adapter is its own click listener, so taps reach onItemClick below.
            adapter.setOnItemClickListeners(adapter);
            wifiList.setAdapter(adapter);
        });
    }

    @Override
    protected void ebee_notifyPairMode(String _MAC, boolean _IsPairMode) { }

    @Override
    protected void ebee_notifyOTAMode(String _MAC, boolean Ota_enable) { }

    /**
     * Shows one row per network name and opens the password dialog for the tapped row.
     */
    class WifiAdapter extends BltcIconListAdapter implements BltcIconListAdapter.OnItemClickListener {

        private ArrayList<String> names;

        public WifiAdapter(@NonNull Context context, ArrayList<String> _names, ArrayList<Integer> _icon) {
            super(context);

            setData(_icon, _names);
            names = _names;
            setItemType(ItemType.NEW_DEVICES);
        }

        @Override
        public void onItemClick(int position) { showWifiPassword(position); }

        private void showWifiPassword(int position) {

            // The SSID is read when the row is tapped, and the setInfo command uses that name.
            final String SSID = names.get(position);

            handler.post(() -> {

                if (!isFinishing()) {
                    runOnUiThread(() -> dialogWifiPassword.show());
                }

                // The listener is replaced on each tap, so the positive button always uses the
                // SSID of the latest row tapped.
                dialogWifiPassword.setOnButtonClickListener(new BltcDialogChangePassword.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View view) {
                        // Codes 1, 2 and 3 show a warning from resources and leave the password
                        // dialog open; only code 4 sends the new settings.
                        int currentTask = dialogWifiPassword.wifiPasswordPositive();

                        switch (currentTask) {
                            case 1:
                                dialogMessage.setMessage(getString(R.string.gateway_setting_alert_password_null));
                                if (!isFinishing()) {
                                    runOnUiThread(() -> dialogMessage.show());
                                }
                                break;
                            case 2:
                                dialogMessage.setMessage(getString(R.string.gateway_setting_alert_password_count));
                                if (!isFinishing()) {
                                    runOnUiThread(() -> dialogMessage.show());
                                }
                                break;
                            case 3:
                                dialogMessage.setMessage(getString(R.string.gateway_setting_alert_new_confirm));
                                if (!isFinishing()) {
                                    runOnUiThread(() -> dialogMessage.show());
                                }
                                break;
                            case 4:
                                Url = "http://" + gatewayItem.mP2PServer + gatewayItem.mLocalPort + "/cgi-bin/network.cgi";
                                newPassword = dialogWifiPassword.getNewPassword();

                                // SSID and password are quoted so that special characters stay inside the JSON strings
                                PostData = "{\"command\":\"setInfo\"," +
                                        "\"data\":{\"staInfo\":" +
                                        "{\"enable\":1," +
                                        "\"essid\":" + JSONObject.quote(SSID) + "," +
                                        "\"auth\":4,\"cipher\":0," +
                                        "\"password\":" + JSONObject.quote(newPassword) + "}}}";
                                // parseJson handles the reply under setInfo: it hides the busy
                                // dialog and asks for a reboot.
                                gatewayItem.webAPIDigest.requestCommand(Url, PostData, getResources().getInteger(R.integer.retry_connect));

                                // The password dialog closes and the busy dialog stays up until
                                // that reply arrives.
                                handler.post(() -> {

                                    dialogWifiPassword.dismiss();
                                    if (!isFinishing()) {
                                        busyDialog.show();
                                    }
                                });
                                break;
                        }
                    }

                    @Override
                    public void onNegativeButtonClick(View view) {

                        runOnUiThread(() -> dialogWifiPassword.dismiss() );
                        dialogWifiPassword.dismiss();
                    }
                });

                if (!isFinishing()) {
                    runOnUiThread(() -> dialogWifiPassword.show());
                }
            });
        }
    }
}
