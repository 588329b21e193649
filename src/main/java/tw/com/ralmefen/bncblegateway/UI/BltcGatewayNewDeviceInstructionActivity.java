/*
 * Gates the device list behind two checks run in order, Wi-Fi first and then location, each off
 * state showing its own WiFiGpsUtil prompt instead of going on. The list is started with request
 * code 0 while the location settings return with WiFiGpsUtil.GPS_CODE, so onActivityResult tells
 * the two apart by code. Returning from settings re-runs the checks; a RESULT_OK from the list
 * closes this screen with that result.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.WiFiGpsUtil;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Tells the user to put the device in set-up mode. "Next" checks Wi-Fi and location, then opens
 * the list of devices; a RESULT_OK from there is passed back with its "DID".
 */
public class BltcGatewayNewDeviceInstructionActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_gateway_new_device_instruction);

        findViewById(R.id.image_back).setOnClickListener(this);
        findViewById(R.id.image_continue).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_continue:
                checkAndStart();
                break;
            default:
                break;
        }
    }

    private void checkAndStart() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            WiFiGpsUtil.showWiFiOpenMessage(this, this, false);
        } else if (!WiFiGpsUtil.isOpenGps(this)) {
            WiFiGpsUtil.showGpsOpenMessage(this, this, false);
        } else {
            Intent intent = new Intent(this, BltcGatewayNewDeviceListActivity.class);
            // Request code 0; any RESULT_OK not under GPS_CODE is taken as the list's answer.
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checked before resultCode, because the return from settings is handled whatever its
        // result; if location is still off the user simply stays here.
        if (requestCode == WiFiGpsUtil.GPS_CODE) {
            // back from the location settings: go on if location is now on
            ShowMessenge.DbgLog(getClass().getSimpleName(), "activity gps");
            if (WiFiGpsUtil.isOpenGps(this))
                checkAndStart();
        } else if (resultCode == RESULT_OK) {
            // The list's intent is passed on only when it carries a DID; otherwise RESULT_OK goes
            // back with no data.
            if (data != null && data.getStringExtra("DID") != null) {
                setResult(RESULT_OK, data);
            } else {
                setResult(RESULT_OK);
            }
            finish();
        }
    }
}
