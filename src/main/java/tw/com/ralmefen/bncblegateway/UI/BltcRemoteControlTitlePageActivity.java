/*
 * Title page for one remote control node, opened with a mesh id and gateway position in its
 * intent. Each resume runs a firmware update check and reloads nodeItem from the gateway, and
 * change and trigger callbacks from the current gateway reload it again. A left swipe opens the
 * setting options when that node is online and the instructions page otherwise, while the edit
 * icon opens the light edit page.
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

public class BltcRemoteControlTitlePageActivity extends Bltc_eBEEActivity implements View.OnClickListener {
    private NodeItem nodeItem;
    private int meshId;
    private RelativeLayout relativeLayout;
    private ImageView imgBack;
    private ImageView imgEdit;
    private LiteSwipeDetector swipeDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_remote_control_title_page);

        // Both extras default to 0 and are passed unchanged to every page started from here.
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        eBEE_position = getIntent().getIntExtra("POSITION", 0);

        imgBack = findViewById(R.id.image_back);
        imgBack.setOnClickListener(this::onClick);
        imgEdit = findViewById(R.id.image_edit);
        imgEdit.setOnClickListener(this::onClick);

        relativeLayout = findViewById(R.id.layout_remote_title_page);
        relativeLayout.setOnTouchListener(onTouchListener);

        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            // A new checker is built on each resume, so the check and its message can repeat every
            // time the page comes back to the front.
            BltcFWUpdateCheck fwUpdateCheck = new BltcFWUpdateCheck(this, this, eBEE_position, eBEE_gateway, 0, null, null);
            if (!fwUpdateCheck.getNewVer()) {
                fwUpdateCheck.showMessage();
            }
            // nodeItem is refreshed here and on each gateway callback, so a swipe uses the latest
            // online state. Until one of these has set it, a swipe treats the node as offline.
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
        }
    }

    @Override
    protected void ebee_notifyChange(String eBEE_did, boolean isWifiEBEE) {
        super.ebee_notifyChange(eBEE_did, isWifiEBEE);
        // Callbacks can arrive before a socket exists; in that case nodeItem keeps its previous
        // value.
        if (eBEE_gateway.socketConnect == null) return;

        if (eBEE_did.equals(eBEE_gateway.mDID)) {
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String eBEE_did, int meshId) {
        super.ebee_notifyTriggerListen(eBEE_did, meshId);
        if (eBEE_gateway.socketConnect == null) return;

        if (eBEE_did.equals(eBEE_gateway.mDID)) {
            // Uses this.meshId because the parameter with the same name is the mesh id reported by
            // the callback, not this page's node.
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(this.meshId);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_edit:
                startSwitchEdit();
                break;
        }
    }

    //按下編輯鈕，進入控制器編輯
    private void startSwitchEdit() {
        Intent intent = new Intent(BltcRemoteControlTitlePageActivity.this, BltcLightEditActivity.class);
        intent.putExtra(MainActivity.MESH_ID, meshId);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
    }

    /**
     * Every touch on the page layout goes to the swipe detector, and its result is returned as the
     * consumed flag.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return swipeDetector.detectSwipe(event);
        }
    };

    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toLeft() {
            //判斷目前遙控是否在線
            startRemoteControlSettingOption();
        }

        @Override
        public void toRight() {
        }
    };

    //遙控器在線則進入設定選項，反之進入設定注意事項
    private void startRemoteControlSettingOption() {
        // A null nodeItem counts as offline, for example when a swipe comes before any reload has
        // found the node.
        if (nodeItem != null && nodeItem.isOnline) {
            Intent intent = new Intent(BltcRemoteControlTitlePageActivity.this, BltcRemoteControlSettingOptionActivity.class);
            intent.putExtra(MainActivity.MESH_ID, meshId);
            intent.putExtra("POSITION", eBEE_position);
            startActivity(intent);
        } else {
            Intent intent = new Intent(BltcRemoteControlTitlePageActivity.this, BltcRemoteControlInstructionsActivity.class);
            intent.putExtra(MainActivity.MESH_ID, meshId);
            intent.putExtra("POSITION", eBEE_position);
            startActivity(intent);
        }
    }
}
