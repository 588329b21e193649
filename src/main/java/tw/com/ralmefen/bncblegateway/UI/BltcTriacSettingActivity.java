/*
 * Lets the user choose one of three working modes for a mesh node. The chosen mode is sent through
 * the gateway socket, and a completion screen opens once the gateway answers. onResume loads the
 * node for the mesh id from the intent. Tapping a mode highlights it, writes wMode into that node
 * and shows the confirm and cancel bar. Confirm sends the node once and sets isSetWMode. The first
 * change or trigger callback that carries the gateway DID while that flag is set clears the flag
 * and starts the completion activity.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

public class BltcTriacSettingActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    private NodeItem nodeItem;
    private int meshId;
    private boolean isSetWMode;

    private ConstraintLayout singleMode;
    private ConstraintLayout doubleMode;
    private ConstraintLayout fourMode;
    private BltcTwoButtonBar twoButtonBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_triac_setting);

        // Both extras fall back to 0 when they are absent.
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        eBEE_position = getIntent().getIntExtra("POSITION", 0);

        isSetWMode = false;

        ((ImageView)findViewById(R.id.image_back)).setOnClickListener( this );

        singleMode = findViewById(R.id.layout_single_mode);
        singleMode.setOnClickListener( this );
        doubleMode = findViewById(R.id.layout_double_mode);
        doubleMode.setOnClickListener( this );
        fourMode = findViewById(R.id.layout_four_mode);
        fourMode.setOnClickListener( this );

        twoButtonBar = findViewById(R.id.two_button_bar_select_mode);
        twoButtonBar.setRightButtonName( getString( R.string.button_cancel ) );
        twoButtonBar.setLeftButtonName( getString( R.string.button_confirm ) );
        twoButtonBar.setOnTwoButtonClickListener(new BltcTwoButtonBar.OnTwoButtonClickListener() {
            @Override
            public void clickLeft() {

                // Prevents a second send while a reply is pending. Only the two gateway callbacks
                // clear the flag.
                if (!isSetWMode) {

                    isSetWMode = true;

                    eBEE_gateway.socketConnect.sendNodeSetWMode(nodeItem);
                }
            }

            @Override
            public void clickRight() {

                // Removes the highlight from all three options and hides the bar. The wMode last
                // written to nodeItem is not reset.
                runOnUiThread(() -> {
                    singleMode.setBackgroundResource(0);
                    doubleMode.setBackgroundResource(0);
                    fourMode.setBackgroundResource(0);
                });

                setTwoButtonBarVisibility( View.INVISIBLE );
            }
        });
        setTwoButtonBarVisibility( View.INVISIBLE );
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            // Fetched again on every resume, so nodeItem reflects the socket's current node for
            // meshId.
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);

            // Nodes of type 26 are offered only the single and double options.
            if (nodeItem.typeId == 26) {

                runOnUiThread(() -> fourMode.setVisibility(View.INVISIBLE));
            }
        }
    }

    @Override
    protected void ebee_notifyChange(String event, boolean isAllProperty) {
        super.ebee_notifyChange(event, isAllProperty);

        // Both callbacks share this logic. Whichever arrives first clears the flag, so the other
        // does not open a second completion screen.
        if (event.equals(eBEE_gateway.mDID)) {
            if (isSetWMode) {

                isSetWMode = false;

                startTriacCompleted();
            }
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String did, int triggerId) {
        super.ebee_notifyTriggerListen(did, triggerId);

        if (did.equals(eBEE_gateway.mDID)) {
            if (isSetWMode) {

                isSetWMode = false;

                startTriacCompleted();
            }
        }
    }

    private void startTriacCompleted() {

        Intent intent = new Intent(this, BltcPeripheralSettingCompletedActivity.class);

        // The completion screen receives TYPE 26 for type-26 nodes and 24 for any other type.
        if (nodeItem.typeId == 26) {

            intent.putExtra("TYPE", 26);

        } else {

            intent.putExtra("TYPE", 24);
        }

        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Until onResume has loaded a node, mode taps are ignored, but the back button still
        // works.
        if (nodeItem == null && v.getId() != R.id.image_back) return;
        switch (v.getId()) {

            case R.id.image_back:

                onBackPressed();

                break;

            // The picked option gets background 0, which clears it, while the other two get the
            // dark overlay. The mode values written are single 1, double 2 and four 5.
            // sendNodeSetWMode later sends this same nodeItem.
            case R.id.layout_single_mode:

                runOnUiThread(() -> {
                    singleMode.setBackgroundResource(0);
                    doubleMode.setBackgroundResource(R.drawable.triac_select_mode_black);
                    fourMode.setBackgroundResource(R.drawable.triac_select_mode_black);
                });

                setTwoButtonBarVisibility( View.VISIBLE );

                nodeItem.wMode = 1;

                break;

            case R.id.layout_double_mode:

                runOnUiThread(() -> {
                    singleMode.setBackgroundResource(R.drawable.triac_select_mode_black);
                    doubleMode.setBackgroundResource(0);
                    fourMode.setBackgroundResource(R.drawable.triac_select_mode_black);
                });

                setTwoButtonBarVisibility( View.VISIBLE );

                nodeItem.wMode = 2;

                break;

            case R.id.layout_four_mode:

                runOnUiThread(() -> {
                    singleMode.setBackgroundResource(R.drawable.triac_select_mode_black);
                    doubleMode.setBackgroundResource(R.drawable.triac_select_mode_black);
                    fourMode.setBackgroundResource(0);
                });

                setTwoButtonBarVisibility( View.VISIBLE );

                nodeItem.wMode = 5;

                break;
        }
    }

    /**
     * Posts the change to the UI thread, so callers need not be on it.
     */
    private void setTwoButtonBarVisibility( int visibility ) {
        runOnUiThread(() -> twoButtonBar.setVisibility( visibility ));
    }
}
