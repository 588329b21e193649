/*
 * Waiting screen for a motion node that opens the motion setting options once the node is
 * reachable. It reads the mesh id and position from its intent, and listens to the base activity's
 * change and trigger callbacks. When either callback comes for this gateway's device id and the
 * node is online, it starts BltcMotionSettingOptionActivity with the same extras and closes
 * itself.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

public class BltcMotionInstructionsActivity extends Bltc_eBEEActivity implements View.OnClickListener {
    private NodeItem nodeItem;
    private ImageView imgBack;
    private int meshId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_motion_instructions);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        imgBack = (ImageView) findViewById(R.id.image_back);
        imgBack.setOnClickListener(this::onClick);
    }

    @Override
    protected void ebee_notifyChange(String did, boolean state) {
        super.ebee_notifyChange(did, state);
        if (eBEE_gateway.socketConnect != null && did.equals(eBEE_gateway.mDID)) {
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            if (nodeItem.isOnline) {
                startSettingOption();
            }
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String did, int nodeId) {
        super.ebee_notifyTriggerListen(did, nodeId);
        if (eBEE_gateway.socketConnect != null && did.equals(eBEE_gateway.mDID)){
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            if (nodeItem.isOnline){
                startSettingOption();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null){
            // Refreshed here as well, but both callbacks fetch the node again before they read it.
            nodeItem    = eBEE_gateway.socketConnect.getNodeItem(meshId);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.image_back:
                onBackPressed();
                break;
        }
    }

    /**
     * Passes on the same MESH_ID and POSITION extras, and finish removes this screen so that back
     * from the options screen does not return here.
     */
    private void startSettingOption(){
        Intent intent = new Intent(BltcMotionInstructionsActivity.this, BltcMotionSettingOptionActivity.class);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
        finish();
    }
}
