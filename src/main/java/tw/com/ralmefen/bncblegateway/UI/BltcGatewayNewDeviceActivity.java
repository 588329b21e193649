/*
 * Offers two ways to add a device: one option opens the new-device instruction screen and the
 * other opens the gateway add screen, both started with request code 0. When either child screen
 * returns RESULT_OK, onActivityResult passes that success back to this screen's caller and closes
 * this screen, so the result travels up the chain. A cancelled child leaves this screen open.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcGatewayNewDeviceActivity extends Activity implements View.OnClickListener {

    /**
     * Public static flag set to true on every onCreate; because it is static, it outlives this
     * instance and can be read from any class.
     */
    public static boolean AddDevice;

    private ImageView imgBack;
    private TextView descriptionTxv;
    private LinearLayout addNewDevice, addDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_gateway_new_device);

        AddDevice = true;

        imgBack = findViewById(R.id.image_back);
        descriptionTxv = findViewById(R.id.device_description_txv);

        // For Japanese text the description gets a smaller size of 14 scaled pixels and new layout
        // params: wrap-content size, margins of 16, 10, 16 and 16 raw pixels, and placement below
        // image_device. These params replace any set in the layout XML.
        if(Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
            descriptionTxv.setTextSize(14);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(16, 10, 16, 16);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.image_device);
            descriptionTxv.setLayoutParams(layoutParams);
        }

        imgBack.setOnClickListener(this);
        addNewDevice = findViewById(R.id.add_new_device);
        addNewDevice.setOnClickListener(this);
        addDevice = findViewById(R.id.gateway_add_device);
        addDevice.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.add_new_device:
                startAddNewGateway();
                break;
            case R.id.gateway_add_device:
                startAddGateway();
                break;
            default:
                break;
        }
    }

    private void startAddGateway() {
        Intent intent = new Intent(this, BltcGatewayAddActivity.class);
        startActivityForResult(intent, 0);
    }

    private void startAddNewGateway() {
        Intent intent = new Intent(this, BltcGatewayNewDeviceInstructionActivity.class);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK){
            ShowMessenge.DbgLog(getClass().getSimpleName(),"activity result ok");
            // The child's data is forwarded only when it carries a "DID" extra; otherwise the
            // caller gets RESULT_OK with no data.
            if(data != null && data.getStringExtra("DID") != null) {
                setResult(RESULT_OK, data);
            } else {
                setResult(RESULT_OK);
            }
            finish();
        }
    }
}
