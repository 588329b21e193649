/*
 * Shows switch instructions and waits until the node with the passed mesh id is reported online by
 * the gateway, then moves on to BltcSwitchSettingOptionActivity. Either a change notification or a
 * trigger notification can advance it. Both ignore events when no socket is open or when the
 * event's DID differs from the current gateway's. The mesh id and position received in the intent
 * are passed on unchanged.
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

public class BltcSwitchInstructionsActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    private int meshId;
    private ImageView imgBack;
    private NodeItem nodeItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bltc_switch_instructions);


        // Mesh id 0 and position 0 are used when the caller omits these extras.
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        eBEE_position = getIntent().getIntExtra("POSITION", 0);

        imgBack = (ImageView) findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);


    }

    @Override
    protected void ebee_notifyChange(String DID, boolean isOnline) {
        super.ebee_notifyChange(DID, isOnline);

        if (eBEE_gateway.socketConnect == null || !DID.equals(eBEE_gateway.mDID)) {
            return;
        }

        // Re-read on each event so the online flag reflects the latest state held by the socket
        // connection.
        nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);

        if (nodeItem.isOnline) {
            startSettingOption();
        }

    }


    @Override
    protected void ebee_notifyTriggerListen(String DID, int nodeId) {
        super.ebee_notifyTriggerListen(DID, nodeId);

        if (eBEE_gateway.socketConnect == null || !DID.equals(eBEE_gateway.mDID)) {
            return;
        }

        nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);

        if (nodeItem.isOnline) {
            startSettingOption();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (eBEE_gateway == null || eBEE_gateway.socketConnect == null) {
            return;
        }

        // Only refreshes the cached node and does not advance even if it is already online, so the
        // screen waits for the next notification.
        nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
        }
    }


    private void startSettingOption() {
        Intent intent = new Intent(BltcSwitchInstructionsActivity.this, BltcSwitchSettingOptionActivity.class);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
        // Finishing removes this screen, so going back from the setting options does not return
        // here.
        finish();
    }
}
