/*
 * Lets the user choose whether a switch node acts on a single target, a group or all. It then
 * opens BltcSwitchSettingActivity with that choice as the WMODE extra, along with the mesh id and
 * position it received. The node's type picks the header image on each resume. When the setting
 * screen returns RESULT_OK, this screen passes RESULT_OK to its own caller and closes, so a
 * completed setup unwinds through it.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

public class BltcSwitchSelectedOptionActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    private int meshId;
    private NodeItem nodeItem;

    private RelativeLayout layoutSelecte;
    private RelativeLayout selectSingle;
    private RelativeLayout selectGroup;
    private RelativeLayout selectAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bltc_switch_selected_option);


        // Both default to 0 when the caller leaves the extras out.
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        eBEE_position = getIntent().getIntExtra("POSITION", 0);

        ImageView imgBack = (ImageView) findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);

        layoutSelecte = (RelativeLayout) findViewById(R.id.layout_setting_option);

        selectSingle = (RelativeLayout) findViewById(R.id.layout_select_single);
        selectSingle.setOnClickListener(this);

        selectGroup = (RelativeLayout) findViewById(R.id.layout_select_group);
        selectGroup.setOnClickListener(this);

        selectAll = (RelativeLayout) findViewById(R.id.layout_select_all);
        selectAll.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without a gateway connection the header keeps the image from the layout.
        if (eBEE_gateway == null || eBEE_gateway.socketConnect == null) {
            return;
        }

        nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
        ImageView image_switch = (ImageView) findViewById(R.id.image_switch);


        // onResume already runs on the UI thread, so runOnUiThread executes this block at once.
        runOnUiThread(() -> {

            // Type 20 shows the switch image and 13 the motion image; any other type leaves the
            // current image in place.
            switch (nodeItem.typeId) {
                case 20:
                    image_switch.setImageResource(R.drawable.switch_logo);
                    break;
                case 13:
                    image_switch.setImageResource(R.drawable.motion_logo);
                    break;
                default:
                    break;
            }

        });


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.layout_select_single:
                startSetting(BltcSwitchSettingOptionActivity.SWITCH_SINGLE);
                break;
            case R.id.layout_select_group:
                startSetting(BltcSwitchSettingOptionActivity.SWITCH_GROUP);
                break;
            case R.id.layout_select_all:
                startSetting(BltcSwitchSettingOptionActivity.SWITCH_ALL);
                break;
        }
    }


    /**
     * wMode is one of the three SWITCH_* constants chosen in onClick and travels under the WMODE
     * key.
     */
    private void startSetting(int wMode) {
        Intent intent = new Intent(BltcSwitchSelectedOptionActivity.this, BltcSwitchSettingActivity.class);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("WMODE", wMode);
        intent.putExtra("POSITION", eBEE_position);
        // The request code is not checked when the result comes back.
        startActivityForResult(intent,BltcSwitchSettingOptionActivity.SWITCH_SETTING_CODE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, including a cancel, keeps this screen open for another choice.
        if (resultCode == RESULT_OK) {
            // Passes success on without data so the caller can close as well.
            this.setResult(RESULT_OK);
            finish();
        }

    }
}
