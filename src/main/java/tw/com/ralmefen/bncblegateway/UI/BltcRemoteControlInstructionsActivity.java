/*
 * Shows the instruction screen for one remote control, found by its mesh id, and waits for gateway
 * notifications. When a notification comes from this activity's gateway and the gateway's socket
 * connection reports that node as online, it opens the setting-option screen with the same mesh id
 * and position and closes itself. onCreate reads both extras. onResume refreshes the cached node.
 * Both notification callbacks run the same online check.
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

public class BltcRemoteControlInstructionsActivity extends Bltc_eBEEActivity implements View.OnClickListener{

    /**
     * UI Widget
     */
    private ImageView imgBack;

    /**
     * Object
     */
    private NodeItem nodeItem;

    /**
     * Variable
     */
    private int meshId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_remote_control_instructions);

        // Defaults to 0 when the extra is absent; it is the key for every getNodeItem lookup and
        // is forwarded unchanged to the next screen.
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID,0);
        // Kept in the inherited field so it can be passed on again under the same "POSITION" key.
        eBEE_position = getIntent().getIntExtra("POSITION",0);

        //Find Widget
        imgBack = (ImageView) findViewById(R.id.image_back);

        //Init Setting
        imgBack.setOnClickListener(this::onClick);
    }

    @Override
    protected void ebee_notifyChange(String did, boolean isOnline) {
        super.ebee_notifyChange(did, isOnline);
        // Notifications from a DID other than this gateway's are ignored.
        if(did.equals(eBEE_gateway.mDID)) {
            if(eBEE_gateway.socketConnect != null) {
                if(did.equals(eBEE_gateway.mDID)){
                    nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
                    // Only an online node advances the flow; an offline report leaves this screen
                    // showing.
                    if(nodeItem.isOnline){
                        startSettingOption();
                    }
                }
            }
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String did, int type) {
        // Same check as ebee_notifyChange, so whichever callback arrives first can advance the
        // screen.
        super.ebee_notifyTriggerListen(did, type);
        if(did.equals(eBEE_gateway.mDID)) {
            if(eBEE_gateway.socketConnect != null) {
                if(did.equals(eBEE_gateway.mDID)){
                    nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
                    if(nodeItem.isOnline){
                        startSettingOption();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(eBEE_gateway != null) {
            if(eBEE_gateway.socketConnect != null) {
                nodeItem =  eBEE_gateway.socketConnect.getNodeItem(meshId);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back :
                onBackPressed();
                break;
        }
    }

    private void startSettingOption() {
        Intent intent = new Intent(BltcRemoteControlInstructionsActivity.this, BltcRemoteControlSettingOptionActivity.class);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
        // Finishing removes this instruction screen from the back stack, so Back from the option
        // screen does not return here.
        finish();
    }
}
