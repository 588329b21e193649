/*
 * Title page for a switch node with back and edit buttons, where a left swipe opens the
 * setting-option screen if the node is online and the instructions screen otherwise. Each resume
 * with a connected socket runs a firmware check, shows its message when getNewVer returns false,
 * and fetches the node. Change and trigger callbacks from the gateway refresh that node, so the
 * swipe decision uses its current online state.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

public class BltcSwitchTitlePageActivity extends Bltc_eBEEActivity implements View.OnClickListener{
    private RelativeLayout relativeLayout;
    private ImageView imgBack, imgEdit;
    private NodeItem nodeItem;
    private LiteSwipeDetector swipeDetector;

    /**
     * Read from the launching intent and passed on unchanged to every screen this page opens.
     */
    private int meshId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_switch_title_page);

        meshId = getIntent().getIntExtra(MainActivity.MESH_ID,0);
        eBEE_position = getIntent().getIntExtra("POSITION",0);

        imgBack = (ImageView) findViewById(R.id.image_back);
        imgBack.setOnClickListener(this::onClick);
        imgEdit = (ImageView) findViewById(R.id.image_edit);
        imgEdit.setOnClickListener(this::onClick);
        relativeLayout = (RelativeLayout) findViewById(R.id.layout_switch_title_page);
        relativeLayout.setOnTouchListener(onTouchListener);
        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            // The check runs on every resume, so its message can appear again each time the page
            // returns to the front.
            BltcFWUpdateCheck check = new BltcFWUpdateCheck(this, this, eBEE_position, eBEE_gateway, 0, null, null);
            if (!check.getNewVer()) {
                check.showMessage();
            }
            // nodeItem stays null until the gateway socket is connected, and a left swipe before
            // that treats the node as offline.
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
        }
    }

    @Override
    protected void ebee_notifyChange(String did, boolean showProgressDialog) {
        super.ebee_notifyChange(did, showProgressDialog);
        // Only socketConnect is checked here; eBEE_gateway itself is dereferenced directly.
        if(eBEE_gateway.socketConnect != null) {
            if (did.equals(eBEE_gateway.mDID)) {
                // Keeps isOnline current for the next swipe without waiting for another resume.
                nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            }
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String did, int status) {
        super.ebee_notifyTriggerListen(did, status);
        if(eBEE_gateway.socketConnect != null) {
            if (did.equals(eBEE_gateway.mDID)) {
                nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.image_back:
                onBackPressed();
                break;

            case R.id.image_edit:
                startSwitchEdit();
                break;
        }
    }

    private void startSwitchEdit(){
        // The edit screen gets the same mesh id and position extras as the other screens this page
        // opens.
        Intent intent = new Intent(BltcSwitchTitlePageActivity.this, BltcLightEditActivity.class);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
    }

    private void startSwitchSettingOption(){
        // Online status is read from the last fetched node, not queried at swipe time.
        if(nodeItem != null && nodeItem.isOnline) {
            Intent intent = new Intent(BltcSwitchTitlePageActivity.this, BltcSwitchSettingOptionActivity.class);
            intent.putExtra(MainActivity.MESH_ID, meshId);
            intent.putExtra("POSITION", eBEE_position);
            startActivity(intent);
        }else {
            // An offline or unknown node gets the instructions screen, with the same extras as the
            // online path.
            Intent intent = new Intent(BltcSwitchTitlePageActivity.this, BltcSwitchInstructionsActivity.class);
            intent.putExtra(MainActivity.MESH_ID, meshId);
            intent.putExtra("POSITION", eBEE_position);
            startActivity(intent);
        }
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return swipeDetector.detectSwipe(motionEvent);
        }
    };

    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {

        @Override
        public void toLeft() {
            // Left swipe is the only way to reach the setting options from this page.
            startSwitchSettingOption();
        }

        @Override
        public void toRight() {

        }
    };
}
