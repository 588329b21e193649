/*
 * Collects the Wi-Fi password a new gateway device should join, using the phone's currently
 * connected network as the SSID. On every resume it reads the connection info: when the link is on
 * 5 GHz it scans and warns if that SSID is not also seen on 2.4 GHz. If Wi-Fi is off, or a 5 GHz
 * link has no quoted SSID, it shows a message instead. Continue requires two matching, non-empty
 * passwords and then hands KIND, DEVICE, WIFI_SSID and PASSWORD to the bridging screen. A
 * RESULT_OK from that screen is passed back to this screen's caller, and this screen finishes.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.List;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.WiFiGpsUtil;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * BltcGatewayNewDeviceWifiActivity
 * <pre> BLE Gateway WiFi SSID Settings </pre>
 */
public class BltcGatewayNewDeviceWifiActivity extends Activity implements View.OnClickListener {
    private BltcDialogMessage dialogMessage;
    private EditText wifi, pwd, repwd;
    private CheckBox showPwd;
    /**
     * Scan-results receiver; non-null only between its registration in scanDevice and onPause.
     */
    private BroadcastReceiver wifiscan;
    /**
     * Connected SSID without quotes; stays null until IsEnable reads a quoted SSID.
     */
    private String ssid;
    private WifiManager wifiManager;
    // UI BusyDialog
    private BltcBusyDialog busyDialog;
    /**
     * Either 0 or 1, because busyShow only increments from 0; it pairs one show with one dismiss.
     */
    private int busyCnt;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_gateway_new_device_wifi);

        busyCnt = 0;
        busyDialog = new BltcBusyDialog(this);

        wifi = (EditText) findViewById(R.id.wifi);
        pwd = (EditText) findViewById(R.id.password);
        repwd = (EditText) findViewById(R.id.repassword);
        showPwd = (CheckBox) findViewById(R.id.show);
        showPwd.setOnClickListener(this);
        findViewById(R.id.image_continue).setOnClickListener(this);
        findViewById(R.id.image_back).setOnClickListener(this);

        dialogMessage = new BltcDialogMessage(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IsEnable();
    }

    // The scan receiver that IsEnable registers on a 5 GHz network goes with the screen; the next
    // resume registers a new one.
    @Override
    protected void onPause() {
        super.onPause();
        if (wifiscan != null) {
            unregisterReceiver(wifiscan);
            wifiscan = null;
        }
    }

    private void IsEnable() {
        // The application context is used to obtain the WifiManager rather than this Activity.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()){

            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String wifiInfoFreq = String.valueOf(wifiInfo.getFrequency());

            ShowMessenge.DbgLog(getClass().getSimpleName(), "wifiInfo.getSSID(): " + wifiInfo.getSSID());

            // Frequency is in MHz, so only the first digit is tested: 5180 gives "5180" and takes
            // the 5 GHz branch, while 2437 takes the else branch.
            if (wifiInfoFreq.startsWith("5")){

                // The SSID is stored with its surrounding double quotes removed, e.g. "\"Home\""
                // becomes "Home", and that value is what is sent on. An unquoted SSID (such as
                // "<unknown ssid>" while not connected) counts as no connection.
                if (wifiInfo.getSSID().startsWith("\"")) {
                    ssid = wifiInfo.getSSID();
                    ssid = ssid.substring(1, ssid.lastIndexOf("\""));
                    runOnUiThread(()->wifi.setText(ssid));

                    // Scan to check whether the connected SSID is only available on 5 GHz
                    wifiscan = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            busyDismiss();

                            List<ScanResult> mScanResult = wifiManager.getScanResults();
                            // Assume the network is 5 GHz-only until a matching 2.4 GHz result
                            // proves otherwise.
                            boolean isIng5g = true;
                            for (int i=0;i<mScanResult.size();i++){
                                // The quoted connected SSID must match the whole scanned name: a
                                // hidden network's empty name, or a shorter name within it, is
                                // another network.
                                if (wifiInfo.getSSID().equals("\"" + mScanResult.get(i).SSID + "\"")){

                                    String freq = String.valueOf(mScanResult.get(i).frequency);
                                    // A 2.4 GHz channel such as 2412 MHz starts with "2", which
                                    // shows the same SSID is reachable on 2.4 GHz.
                                    if (freq.startsWith("2")){
                                        isIng5g = false;
                                    }
                                }
                            }

                            // The warning appears only when no matching scan result reports a 2.4
                            // GHz frequency, so an empty result list also shows it.
                            if (isIng5g){
                                dialog5GMessage();
                            }
                        }
                    };

                    // The receiver must be built before scanDevice registers it.
                    scanDevice();
                } else {
                    WiFiGpsUtil.showWiFiConnectMessage(this, this);
                }

            } else {
                // On a non-5 GHz link an unquoted SSID is ignored silently: the field stays empty
                // and ssid keeps its previous value.
                if (wifiInfo.getSSID().startsWith("\"")) {
                    ssid = wifiInfo.getSSID();
                    ssid = ssid.substring(1, ssid.lastIndexOf("\""));
                    runOnUiThread(()->wifi.setText(ssid));
                }
            }
        } else {
            // Wi-Fi is off, so no SSID is read and no scan runs.
            WiFiGpsUtil.showWiFiOpenMessage(this, this, true);
        }
    }

    private void scanDevice(){
        busyShow();
        // The receiver is registered before startScan so a quick results broadcast is not missed.
        registerReceiver(wifiscan, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_continue:
                continueButton();
                break;
            case R.id.show:
                // The checkbox has already toggled when onClick runs, so isChecked reflects the
                // new state.
                if (showPwd.isChecked()) {
                    showPassword();
                } else {
                    hidePassword();
                }
                break;
            default:
                break;
        }
    }

    private void showPassword() {
        runOnUiThread(()-> {
            pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            repwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        });
    }

    private void hidePassword() {
        runOnUiThread(()-> {
            pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            repwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        });
    }

    private void continueButton() {
        // Continue only when both fields match and are non-empty; for example "abc"/"abc"
        // proceeds, while ""/"" or "abc"/"abd" shows the password warning.
        if (pwd.getText().toString().equals(repwd.getText().toString())) {
            if (pwd.getText().toString().equals("")) {
                dialogMessage();
            } else if (repwd.getText().toString().equals("")) {
                dialogMessage();
            } else {
                Intent intent = new Intent(BltcGatewayNewDeviceWifiActivity.this, BltcGatewayBridgingActivity.class);
                intent.putExtra("KIND", "WIFI");
                intent.putExtra("DEVICE", getIntent().getStringExtra("DEVICE"));
                // The SSID sent is the one read from the connection in IsEnable, not the current
                // text of the wifi field.
                intent.putExtra("WIFI_SSID", ssid);
                intent.putExtra("PASSWORD", pwd.getText().toString());
                // Request code 0; the outcome is handled in onActivityResult.
                startActivityForResult(intent, 0);
            }
        } else {
            dialogMessage();
        }
    }

    private void dialogMessage() {
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.gateway_add_wifi_alert_password));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        // One dialog instance serves both warnings, so each call replaces the title, message and
        // button listener set by the other.
        dialogMessage.setOnButtonClickListener((View v)-> runOnUiThread(()-> dialogMessage.dismiss()));
        // Showing a dialog on a finishing Activity would fail, so it is skipped then.
        if (!this.isFinishing()){
            runOnUiThread(()-> dialogMessage.show());
        }
    }

    private void dialog5GMessage() {
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.gateway_add_alert_5g));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener((View v)-> runOnUiThread(()->{
            dialogMessage.dismiss();
            Intent intent = new Intent(BltcGatewayNewDeviceWifiActivity.this, BltcGatewayNewDeviceInstructionActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing instruction screen in the task,
            // removing the screens above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }));

        if (!this.isFinishing()){
            runOnUiThread(()-> dialogMessage.show());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK leaves this screen open so the user can try again.
        if (resultCode == Activity.RESULT_OK) {
            // The bridging result is forwarded whole only when it carries a DID; otherwise the
            // caller gets RESULT_OK with no data.
            if (data.getStringExtra("DID") != null) {
                setResult(RESULT_OK, data);
            } else {
                setResult(RESULT_OK);
            }

            finish();
        }
    }

    //UI DIALOG
    private void busyShow(){
        if (!this.isFinishing()){
            // Repeated calls while the dialog is already up do nothing, so nested shows never
            // stack.
            if (busyCnt == 0) {
                busyCnt++;
                runOnUiThread(()-> busyDialog.show());
            }
        }
    }

    private void busyDismiss(){
        // A dismiss without a matching show is ignored, which keeps busyCnt from going negative.
        if (busyCnt > 0) {
            busyCnt--;
            runOnUiThread(()-> busyDialog.dismiss());
        }
    }
}
