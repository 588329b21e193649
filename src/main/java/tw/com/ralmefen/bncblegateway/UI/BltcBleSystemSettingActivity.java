/*
 * Shows the Bluetooth system menu for the gateway at the POSITION extra: setup guide, remove all
 * devices, and mesh OTA when the gateway has a socket connection and BltcFWUpdateCheck reports a
 * new enough version. Clicks are routed by comparing titles with strings kept in fields, which
 * onResume fills before the list can be clicked. Removing all devices checks that every mesh node
 * is online, or asks for consent if one is not. It then calls removeAllNode, shows a running
 * dialog and arms a 30 second timeout. Command 0 from this gateway in ebee_notifyChange cancels
 * the timeout and shows success; otherwise deleteRunnable shows failure.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.BltcMenuList;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

public class BltcBleSystemSettingActivity extends Bltc_eBEEActivity implements AdapterView.OnItemClickListener, View.OnClickListener{

    /**
     * Rebuilt on every onResume, so the OTA entry follows the current connection and firmware
     * state.
     */
    private ArrayList<BltcMenuList> editAction;

    private String stringSetupGuide, stringRemoveAllDevices, stringMeshOTA;

    private Handler mHandler = new Handler();
    /**
     * Failure path of the removal: posted 30 s ahead when removal starts and removed by
     * showDeleteSucceed when the gateway confirms.
     */
    private Runnable deleteRunnable;

    private BltcDialogInfo dialogInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_ble_system_setting);
        eBEE_position = getIntent().getIntExtra("POSITION", 0);

        deleteRunnable = () -> {
            showDeleteFailed();
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        editAction = new ArrayList<>();

        stringSetupGuide = getString(R.string.bt_setup_guide);
        BltcMenuList setupGuide = new BltcMenuList();
        setupGuide.mTitle = stringSetupGuide;
        setupGuide.mContent = "";
        setupGuide.Type = 0;
        editAction.add(setupGuide);

        stringRemoveAllDevices = getString(R.string.light_edit_remove_all_devices);
        BltcMenuList removeDevice = new BltcMenuList();
        removeDevice.mTitle = stringRemoveAllDevices;
        removeDevice.mContent = "";
        removeDevice.Type = 0;
        editAction.add(removeDevice);

        // With no socket connection, or when the version check fails, the OTA entry is not added
        // to the list.
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            BltcFWUpdateCheck check = new BltcFWUpdateCheck(eBEE_gateway, BltcFWUpdateCheck.bt_new_add_version);
            if (check.getNewVer()) {
                stringMeshOTA = getString(R.string.light_mesh_ota_option);
                BltcMenuList meshOTA = new BltcMenuList();
                meshOTA.mTitle = stringMeshOTA;
                meshOTA.mContent = "";
                meshOTA.Type = 0;
                editAction.add(meshOTA);
            }
        }

        ListView editListView = (ListView) findViewById(R.id.list_light_edit);
        // The adapter is replaced each time the screen resumes, so the list matches the editAction
        // just built.
        editListView.setAdapter(new BltcMenuAdapter(this, editAction));
        editListView.setOnItemClickListener(this);

        ImageView back = (ImageView) findViewById(R.id.image_back);
        back.setOnClickListener(this);

        // One dialogInfo is shared by the running, success and failure messages; only its title
        // and message change.
        dialogInfo = new BltcDialogInfo(this);
    }

    @Override
    protected void ebee_notifyChange(String messageFrom, int MsgCmd, String DeviceID) {
        // Only messages whose sender equals this gateway's DID are handled, and command 0 is taken
        // as the end of the removal.
        if(messageFrom.equals(eBEE_gateway.mDID)){
            switch (MsgCmd){
                case 0:
                    // The running dialog is dismissed before showDeleteSucceed shows the same
                    // instance again with the removed message.
                    runOnUiThread(() -> dialogInfo.dismiss());
                    showDeleteSucceed();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.image_back: onBackPressed();break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Routing goes by title text, so two entries with equal titles would both take the first
        // matching branch.
        if (editAction.get(position).mTitle.equals(stringSetupGuide)){
            startGuidePage();
        } else if (editAction.get(position).mTitle.equals(stringRemoveAllDevices)){
            showRemoveAllWarning();
        } else if (editAction.get(position).mTitle.equals(stringMeshOTA)) {
            startMeshOTA();
        }
    }

    private void startGuidePage(){
        Intent remote = new Intent(this, BltcGuidePage1.class);
        startActivity(remote);
    }

    private void startMeshOTA() {
        Intent intent = new Intent(this, BltcLightUpdateActivity.class);
        intent.putExtra("POSITION", eBEE_position);
        startActivity(intent);
    }

    private void showRemoveAllWarning(){
        BltcDialogConfirm dialogConfirm = new BltcDialogConfirm(this);
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setMessage(getString(R.string.light_message_remove_all_devices));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                // Confirming the warning goes on to the online check, which either starts removal
                // or asks again about an offline node.
                checkAllOnLine();
            }

            @Override
            public void onNegativeButtonClick(View v) {

            }
        });

        if (isFinishing() == false){
            runOnUiThread(dialogConfirm::show);
        }
    }

    private void checkAllOnLine(){
        boolean allOnLine = true;
        ArrayList<NodeItem> nodeItems = eBEE_gateway.socketConnect.NODES;
        int i = 0;
        for (i = 0; i < nodeItems.size(); i ++){
            NodeItem node = nodeItems.get(i);
            // Nodes whose meshId is 0xFF do not count in the online check.
            if (node.meshId == 0xFF) continue;
            if (node.isOnline == false){
                allOnLine = false;
                // Breaking keeps i on the first offline node so showOffLineWarning can name it;
                // for nodes [online, offline, online], i is 1.
                break;
            }
        }

        if (allOnLine == true){
            // The timeout is posted before removeAllNode is sent, so a success reply always finds
            // a pending timeout to cancel.
            mHandler.post(() -> {
                mHandler.postDelayed(deleteRunnable, 30000);
                eBEE_gateway.socketConnect.removeAllNode();
                showDialogInfo();
            });
        } else {
            showOffLineWarning(i);
        }
    }

    private void showOffLineWarning(int i){
        // i is the index of the offline node found by checkAllOnLine; its nodeName fills the
        // warning text.
        NodeItem nodeItem = eBEE_gateway.socketConnect.NODES.get(i);

        BltcDialogConfirm dialogConfirm = new BltcDialogConfirm(this);
        dialogConfirm.setTitle(getString(R.string.ebee_alert_target_offline_title));
        dialogConfirm.setMessage(String.format(getString(R.string.light_message_target_offline), nodeItem.nodeName));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                // The user chose to go on despite the offline node; the same 30 s timeout guards
                // this path.
                mHandler.postDelayed(deleteRunnable, 30000);
                mHandler.post(() -> {
                    eBEE_gateway.socketConnect.removeAllNode();
                });
                    // The confirm dialog is closed here before the running dialog replaces it.
                    runOnUiThread(dialogConfirm::dismiss);
                    showDialogInfo();
            }

            @Override
            public void onNegativeButtonClick(View v) {

            }
        });

        if (isFinishing() == false){
            runOnUiThread(dialogConfirm::show);
        }
    }

    private void showDialogInfo(){
        dialogInfo.setTitle(getString(R.string.light_message_remove_all_running_title));
        dialogInfo.setMessage(getString(R.string.light_message_remove_all_running));
        // The dialog is not shown while the activity is finishing.
        if (isFinishing() == false){
            runOnUiThread(() -> {
                dialogInfo.show();
            });

        }
    }

    private void showDeleteSucceed(){
        // Cancels the pending timeout so the failure message cannot replace the success message.
        mHandler.removeCallbacks(deleteRunnable);
        dialogInfo.setTitle(getString(R.string.light_message_remove_all_running_title));
        dialogInfo.setMessage(getString(R.string.light_removed_title));
        if (isFinishing() == false){
            runOnUiThread(() -> {
                dialogInfo.show();
            });
        }
        // Success and failure messages both close on their own after 2 s.
        mHandler.postDelayed(() -> {
            runOnUiThread(() -> {
               dialogInfo.dismiss();
            });
        }, 2000);
    }

    private void showDeleteFailed(){
        dialogInfo.setTitle(getString(R.string.light_message_remove_all_running_title));
        // Reached only when the 30 s timeout runs out without a success reply.
        dialogInfo.setMessage(getString(R.string.ebee_alert_web_api_command_failed));
        if (isFinishing() == false){
            runOnUiThread(() -> {
                dialogInfo.show();
            });
        }
        mHandler.postDelayed(() -> {
            runOnUiThread(() -> {
                dialogInfo.dismiss();
            });
        }, 2000);
    }
}
