/*
 * Edits a node's PIR motion settings: an enable flag, a hold time of 30, 60 or 120 seconds, and a
 * threshold of 10, 25 or 50. initView reads meshId and position from the intent and sends every
 * widget's clicks to this activity. onResume fetches the NodeItem for meshId from the gateway
 * connection, and setView checks the matching widgets. Each click writes its value straight into
 * the shared NodeItem.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

public class BltcMotionSensorSettingActivity extends Bltc_eBEEActivity implements View.OnClickListener {
    /**
     * Node id from the MESH_ID extra (default 0), used in onResume to look up the node.
     */
    private int         meshId;

    private CheckBox motionCheck;
    private RadioButton motion30sec, motion1min, motion2min, sensitivityhigh, sensitivitymedium, sensitivitylow;
    private NodeItem    nodeItem;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_motion_sensor_setting);
        initView();
    }

    private void initView(){
        eBEE_position   = getIntent().getIntExtra("POSITION", 0);
        meshId          = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        ((ImageView)findViewById(R.id.image_back)).setOnClickListener(this);
        motionCheck = (CheckBox)findViewById(R.id.motion_checkbox);
        motionCheck.setOnClickListener(this);
        motion30sec = (RadioButton)findViewById(R.id.time_30_sec);
        motion30sec.setOnClickListener(this);
        motion1min = (RadioButton)findViewById(R.id.time_1_min);
        motion1min.setOnClickListener(this);
        motion2min = (RadioButton)findViewById(R.id.time_2_min);
        motion2min.setOnClickListener(this);
        sensitivitylow = (RadioButton)findViewById(R.id.sensitivity_low);
        sensitivitylow.setOnClickListener(this);
        sensitivitymedium = (RadioButton)findViewById(R.id.sensitivity_medium);
        sensitivitymedium.setOnClickListener(this);
        sensitivityhigh = (RadioButton)findViewById(R.id.sensitivity_high);
        sensitivityhigh.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a gateway connection, nodeItem is not loaded and the widgets keep their layout
        // defaults.
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null){
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            setView();
        }
    }

    /**
     * A pir_time or pir_threshold value other than the three listed matches no case, so no radio
     * button in that group is checked by this method.
     */
    private void setView(){
        runOnUiThread(() -> {
            if (nodeItem.pir_enable == 1){
                motionCheck.setChecked(true);
            }else {
                motionCheck.setChecked(false);
            }
            // pir_time in seconds
            switch (nodeItem.pir_time){
                case 30:
                    motion30sec.setChecked(true);
                    break;
                case 60:
                    motion1min.setChecked(true);
                    break;
                case 120:
                    motion2min.setChecked(true);
                    break;
            }
            // Lower threshold means higher sensitivity
            switch (nodeItem.pir_threshold){
                case 10:
                    sensitivityhigh.setChecked(true);
                    break;
                case 25:
                    sensitivitymedium.setChecked(true);
                    break;
                case 50:
                    sensitivitylow.setChecked(true);
                    break;
            }
        });
    }
    @Override
    public void onClick(View v) {
        // Each radio case writes its value only if the button is checked after the click, so the
        // node ends up holding the last value selected.
        switch (v.getId()){
            case R.id.time_30_sec:
                if (motion30sec.isChecked()){
                    nodeItem.pir_time = 30;
                }
                break;
            case R.id.time_1_min:
                if (motion1min.isChecked()){
                    nodeItem.pir_time = 60;
                }
                break;
            case R.id.time_2_min:
                if (motion2min.isChecked()){
                    nodeItem.pir_time = 120;
                }
                break;
            case R.id.sensitivity_high:
                if (sensitivityhigh.isChecked()){
                    nodeItem.pir_threshold = 10;
                }
                break;
            case R.id.sensitivity_medium:
                if (sensitivitymedium.isChecked()){
                    nodeItem.pir_threshold = 25;
                }
                break;
            case R.id.sensitivity_low:
                if (sensitivitylow.isChecked()){
                    nodeItem.pir_threshold = 50;
                }
                break;
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.motion_checkbox:
                // The checkbox state maps to pir_enable as 1 for checked and 0 for unchecked,
                // matching how setView reads it.
                if (motionCheck.isChecked()){
                    nodeItem.pir_enable = 1;
                }else {
                    nodeItem.pir_enable = 0;
                }
                break;
        }
    }
}
