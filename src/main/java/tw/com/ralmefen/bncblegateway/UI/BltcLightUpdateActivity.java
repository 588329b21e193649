/*
 * Lets the user pick one firmware update option reported by a gateway. It sorts that gateway's
 * mesh nodes into updatable, up-to-date and offline groups for the option, shows the counts, and
 * can then start the mesh OTA screen. onResume asks the gateway for its OTA list and shows a busy
 * dialog. ebee_notifyOTAList stores the options and nodes and installs the tap handler that fills
 * the shared node lists and counters. The left button of the two-button bar reads those counters
 * to choose a notice, a confirmation or a direct start, so it is only meaningful after an option
 * has been tapped.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.OTAInfo;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcLightUpdateActivity extends Bltc_eBEEActivity implements View.OnClickListener{

    private Context mContext;

    private GridView lightGridView;

    private BltcDialogMessage dialogMessage;
    private BltcBusyDialog busyDialog;
    private BltcDialogConfirm dialogConfirm;

    private ImageView imgBack, imgIsNew, imgUpdate, imgOffline;
    private TextView totalTxv, isNewTxv, updateTxv, offlineTxv, matchTxv;
    private BltcNodesIconListAdapter nodesAdapter;

    private BltcLightUpdateActivity.LightUpdateListAdapter lightUpdateListAdapter;
    private ListView lightUpdateOptions;
    private ArrayList<OTAInfo> updateOptions;
    /**
     * nodeItems holds every node from the last OTA list reply. The other four lists are rebuilt on
     * each option tap, and totalNodes is the concatenation of the other three.
     */
    private ArrayList<NodeItem> nodeItems, showNodes, totalNodes, isNewNodes, offlineNodes;
    private BltcTwoButtonBar twoButtonBar;

    /**
     * Set by the option tap. total also counts online nodes with an empty firmwareRevision, which
     * land in no list, so total can exceed the sum of the other three counters. busyCnt is only
     * ever 0 or 1.
     */
    private int busyCnt, total, updateEnableCnt, isNewCnt, offlineCnt, otaCode, sendRetry;
    public static final String VERSION_FILENAME = "Version Filename";
    private String firmwareVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_light_update);

        // Gateway index passed in by the caller; it is forwarded unchanged to the OTA screen as
        // the same "POSITION" extra.
        eBEE_position = getIntent().getIntExtra("POSITION",0);

        mContext = this;
        busyCnt=0;
        firmwareVersion="";
        // otaCode stays -1 until an option is tapped. sendRetry is never reset, so after "Command
        // not complete" replies there are two resends in total for the life of the screen (3→2
        // resend, 2→1 resend, 1→0 stop).
        otaCode = -1;
        sendRetry = 3;

        dialogConfirm = new BltcDialogConfirm(this);
        busyDialog = new BltcBusyDialog(this);

        updateOptions = new ArrayList<>();
        nodeItems = new ArrayList<>();
        showNodes = new ArrayList<>();
        totalNodes = new ArrayList<>();
        isNewNodes = new ArrayList<>();
        offlineNodes = new ArrayList<>();

        imgBack = findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);

        lightUpdateListAdapter = new LightUpdateListAdapter(mContext);

        lightUpdateOptions = findViewById(R.id.list_update_option);
        lightGridView = findViewById(R.id.node_gridview);

        totalTxv = findViewById(R.id.light_total);
        totalTxv.setOnClickListener(this);
        isNewTxv = findViewById(R.id.light_is_new);
        isNewTxv.setOnClickListener(this);
        updateTxv = findViewById(R.id.light_update);
        updateTxv.setOnClickListener(this);
        offlineTxv = findViewById(R.id.light_offline);
        offlineTxv.setOnClickListener(this);
        matchTxv = findViewById(R.id.light_match_txv);
        matchTxv.setOnClickListener(this);

        imgIsNew = findViewById(R.id.circle_is_new);
        imgIsNew.setOnClickListener(this);
        imgUpdate = findViewById(R.id.circle_update);
        imgUpdate.setOnClickListener(this);
        imgOffline = findViewById(R.id.circle_offline);
        imgOffline.setOnClickListener(this);

        // Counts and legend circles stay hidden until showCount has real numbers to put in them.
        runOnUiThread(() -> {
            totalTxv.setVisibility(View.INVISIBLE);
            isNewTxv.setVisibility(View.INVISIBLE);
            updateTxv.setVisibility(View.INVISIBLE);
            offlineTxv.setVisibility(View.INVISIBLE);

            imgIsNew.setVisibility(View.INVISIBLE);
            imgUpdate.setVisibility(View.INVISIBLE);
            imgOffline.setVisibility(View.INVISIBLE);
        });

        dialogMessage = new BltcDialogMessage(this);

        // Built here but attached to the grid only when the first OTA list arrives.
        nodesAdapter = new BltcNodesIconListAdapter(this, BltcNodesIconListAdapter.MeshOTA);

        twoButtonBar = findViewById(R.id.two_button_bar_setting);
        // Stays hidden until an option is tapped, because the counters it checks are computed by
        // that tap.
        twoButtonBar.setVisibility(View.INVISIBLE);
        twoButtonBar.setOnTwoButtonClickListener(new BltcTwoButtonBar.OnTwoButtonClickListener() {
            @Override
            public void clickLeft() {
                // Update needs a chosen option with at least one online, updatable node, or with
                // every matching node already up to date. Otherwise
                // the no-match notice is shown, and that includes the case where no option was
                // ever tapped.
                if((updateEnableCnt != 0 || isNewCnt == total) && total != 0) {
                    // Example: total 3 with 2 up to date and 1 online node with an empty revision
                    // gives updateEnableCnt 0 and isNewCnt ≠ total, so the no-match notice is
                    // shown. Total 5 with 2 updatable and 1 offline goes to the offline
                    // confirmation instead.
                    if(total == isNewCnt) {
                        showAllDeviceIsNew();
                    }else{
                        if (offlineCnt > 0) {
                            showOffline();
                        } else {
                            startMeshOtaProgress();
                        }
                    }

                }else{
                    showCheckMatchDevice();
                }
            }

            @Override
            public void clickRight() {
                goActivity(MainActivity.class);
            }
        });

    }

    @Override
    public void onClick(View view) {
        // Each count label or legend circle swaps the grid to the matching node list. The null
        // checks stop a tap from reaching the adapter before a gateway is bound; the total and
        // match labels both show totalNodes.
        switch (view.getId()){
            case R.id.image_back:{
                onBackPressed();
            }break;
            case R.id.light_total:
            case R.id.light_match_txv:{
                if(nodesAdapter != null && eBEE_gateway != null && totalNodes != null){
                    nodesAdapter.notifyChanged(eBEE_gateway, totalNodes);
                }
            }break;
            case R.id.light_is_new:
            case R.id.circle_is_new:{
                if(nodesAdapter != null && eBEE_gateway != null && isNewNodes != null){
                    nodesAdapter.notifyChanged(eBEE_gateway, isNewNodes);
                }
            }break;
            case R.id.light_update:
            case R.id.circle_update:{
                if(nodesAdapter != null && eBEE_gateway != null && showNodes != null){
                    nodesAdapter.notifyChanged(eBEE_gateway, showNodes);
                }
            }break;
            case R.id.light_offline:
            case R.id.circle_offline:{
                if(nodesAdapter != null && eBEE_gateway != null && offlineNodes != null){
                    nodesAdapter.notifyChanged(eBEE_gateway, offlineNodes);
                }
            }break;
        }
    }

    /**
     * Reads the activity's updateOptions directly rather than keeping its own copy, so the list
     * view reflects whatever the last OTA reply stored there.
     */
    private class LightUpdateListAdapter extends BaseAdapter {
        private ArrayList<Boolean> checkeds = new ArrayList<>();
        private Context mContext;

        public LightUpdateListAdapter(Context context){
            this.mContext = context;
        }

        @Override
        public Object getItem(int position) {
            return updateOptions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the item click handler relies on position alone.
            return 0;
        }

        @Override
        public int getCount() {
            return updateOptions.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = getLayoutInflater().inflate(R.layout.item_text,null);
            }
            ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "position: "+position+", updateOptions: "+updateOptions.get(position).otaCode);
            if(position < updateOptions.size()){
                TextView text = convertView.findViewById(R.id.text1);

                // Only codes 4, 3 and 32 get a label plus the option's firmwareVersion; any other
                // code shows a blank row. Decimal 32 is the same code as the 0x20 tested in the
                // tap handler.
                if(updateOptions.get(position).otaCode == 4) {
                    text.setText(getString(R.string.light_mesh_ota_04_code) + " " + updateOptions.get(position).firmwareVersion);
                }else if (updateOptions.get(position).otaCode == 3){
                    text.setText(getString(R.string.light_mesh_ota_03_code) + " " + updateOptions.get(position).firmwareVersion);
                }else if (updateOptions.get(position).otaCode == 32){
                    text.setText(getString(R.string.light_mesh_ota_32_code) + " " + updateOptions.get(position).firmwareVersion);
                }else{
                    text.setText("");
                }
            }
            return convertView;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is requested again on every resume, so returning to this screen refreshes the
        // options. Counters from an earlier tap stay in place until the user taps an option again.
        if(eBEE_gateway != null && eBEE_gateway.socketConnect != null){
            eBEE_gateway.socketConnect.sendOTAList();
            busyShow();
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String DID, int meshId) {
        super.ebee_notifyTriggerListen(DID, meshId);
        if(eBEE_gateway.mDID.equals(DID)){

        }
    }

    @Override
    protected void ebee_notifyOTAList(String DID, ArrayList otalist, ArrayList nodeItemList) {
        super.ebee_notifyOTAList(DID, otalist, nodeItemList);
        // Replies for other gateways are ignored, and the busy dialog opened by the request is
        // closed first.
        if(DID.equals(eBEE_gateway.mDID)){
            busyDismiss();

            // Options and nodes are replaced wholesale, so stale entries from an earlier reply
            // never mix with new ones.
            updateOptions.clear();
            updateOptions.addAll(otalist);
            nodeItems.clear();
            nodeItems.addAll(nodeItemList);
            ShowMessenge.DbgLog(this.getClass().getSimpleName(),"nodes: "+nodeItemList.toString());
            runOnUiThread(() -> {
                // Setting the adapters again on each reply is what refreshes both views with the
                // new data.
                lightUpdateOptions.setAdapter(lightUpdateListAdapter);
                lightGridView.setAdapter(nodesAdapter);
                lightUpdateOptions.setOnItemClickListener((parent, view, position, id) -> {

                    // The tapped option's code and version are kept for the left button, the
                    // version comparison below and the OTA intent.
                    otaCode = updateOptions.get(position).otaCode;
                    firmwareVersion = updateOptions.get(position).firmwareVersion;

                    runOnUiThread(() -> {
                        twoButtonBar.setVisibility(View.VISIBLE);
                    });

                    lightUpdateOptions.setSelection(position);
                    // Everything is cleared so each tap recounts from scratch instead of adding
                    // onto the previous option's results.
                    showNodes.clear();
                    totalNodes.clear();
                    isNewNodes.clear();
                    offlineNodes.clear();

                    total = 0;
                    updateEnableCnt = 0;
                    isNewCnt = 0;
                    offlineCnt = 0;

                    // Example: an online node whose code matches the option and whose revision is
                    // "2.03", against option version "2.05", goes to showNodes. The same node
                    // offline goes to offlineNodes without its revision being checked. The second
                    // block excludes codes 3, 0x20 and 4, so no node is counted twice, and nodes
                    // with meshId 0xFF never join the code 4 option.
                    for(int i=0; i<nodeItems.size(); i++){
                        if(nodeItems.get(i).ota_code_compare == updateOptions.get(position).otaCode) {
                            total++;
                            if(nodeItems.get(i).isOnline) {
                                // An online node with an empty revision is counted in total but
                                // placed in no list.
                                if(!nodeItems.get(i).firmwareRevision.equals("")){
                                    if (updateEnable(nodeItems.get(i).firmwareRevision, firmwareVersion)) {
                                        updateEnableCnt++;
                                        showNodes.add(nodeItems.get(i));
                                    } else {
                                        isNewCnt++;
                                        isNewNodes.add(nodeItems.get(i));
                                    }
                                }
                            }else{
                                offlineCnt++;
                                offlineNodes.add(nodeItems.get(i));
                            }
                        }

                        // the code 4 option also covers mesh nodes whose code is not 3, 32 or 4
                        if(updateOptions.get(position).otaCode == 4
                                && nodeItems.get(i).meshId != 0xFF
                                && nodeItems.get(i).ota_code_compare != 3
                                && nodeItems.get(i).ota_code_compare != 0x20
                                && nodeItems.get(i).ota_code_compare != 4) {
                            total++;
                            if(nodeItems.get(i).isOnline) {
                                if(!nodeItems.get(i).firmwareRevision.equals("")){
                                    if (updateEnable(nodeItems.get(i).firmwareRevision, firmwareVersion)) {
                                        updateEnableCnt++;
                                        showNodes.add(nodeItems.get(i));
                                    } else {
                                        isNewCnt++;
                                        isNewNodes.add(nodeItems.get(i));
                                    }
                                }
                            }else{
                                offlineCnt++;
                                offlineNodes.add(nodeItems.get(i));
                            }
                        }
                    }
                    // Order is up-to-date, then updatable, then offline; this combined list is
                    // what the grid shows after each tap.
                    totalNodes.addAll(isNewNodes);
                    totalNodes.addAll(showNodes);
                    totalNodes.addAll(offlineNodes);
                    showCount();
                });
            });

        }
    }

    @Override
    protected void ebee_disconnect(String DID, String message) {
        super.ebee_disconnect(DID, message);
        if(DID.equals(eBEE_gateway.mDID)) {
            // Only this exact message triggers a resend of the OTA list request; other disconnect
            // messages are left to the base class.
            if(message.equals("Command not complete")) {
                sendRetry --;
                busyDismiss();
                if(sendRetry>0) {
                    // Busy is dismissed just before and shown again here, so the busy dialog stays
                    // up across a retry, and is finally closed when retries run out.
                    eBEE_gateway.socketConnect.sendOTAList();
                    busyShow();
                }
            }
        }
    }

    private void showCount(){
        ShowMessenge.DbgLog(this.getClass().getSimpleName(),"total: "+total+", isNewCnt:"+isNewCnt+", updateEnableCnt: "+updateEnableCnt+", offlineCnt: "+offlineCnt);
        runOnUiThread(() -> {
            // Resets the grid to the combined list, so any earlier filter chosen through onClick
            // is dropped after each tap.
            nodesAdapter.setData(eBEE_gateway, totalNodes);
            imgIsNew.setVisibility(View.VISIBLE);
            imgUpdate.setVisibility(View.VISIBLE);
            imgOffline.setVisibility(View.VISIBLE);

            totalTxv.setVisibility(View.VISIBLE);
            totalTxv.setText("("+total+")");
            isNewTxv.setVisibility(View.VISIBLE);
            isNewTxv.setText("("+isNewCnt+")");
            updateTxv.setVisibility(View.VISIBLE);
            updateTxv.setText("("+updateEnableCnt+")");
            offlineTxv.setVisibility(View.VISIBLE);
            offlineTxv.setText("("+offlineCnt+")");
        });
    }

    /**
     * Both versions have dots turned into commas and are split on commas, and the first field and
     * then the second field are compared as numbers. For example, option "2.05" against node
     * "2.03" gives 5 > 3, so the node can be updated. Two empty strings also
     * count as updatable, but callers never pass an empty node version.
     */
    private boolean updateEnable(String nodeFW, String optionFW){
        optionFW = optionFW.replace('.',',');
        nodeFW = nodeFW.replace('.',',');
        boolean result = false;
        if(nodeFW.equals("") && optionFW.equals("")){
            result = true;
        }else{
            // The second fields are read only when the first fields are equal, so both versions
            // then need a separator. Example: "3.1" against "2.9" is decided by 3 > 2 alone.
            String[] o = optionFW.split(","), n = nodeFW.split(",");
            int major = compareField(o[0], n[0]);
            result = major > 0 || (major == 0 && compareField(o[1], n[1]) > 0);
        }
        return result;
    }

    private static int compareField(String a, String b){
        // The lookahead keeps the last character, so "007" becomes "7" and "000" becomes "0"
        // rather than an empty string.
        a = a.replaceFirst("^0+(?=.)", "");
        b = b.replaceFirst("^0+(?=.)", "");
        // For digit strings a longer string is the larger number, and equal lengths compare
        // correctly character by character. Example: "10" against "9" gives 2 - 1 > 0, while a
        // plain compareTo would put "10" first.
        if(a.length() != b.length()) return a.length() - b.length();
        return a.compareTo(b);
    }

    private void startMeshOtaProgress(){
        // Only the gateway position and OTA code are handed over; the chosen firmwareVersion is
        // not put in the intent.
        Intent i = new Intent(this, BltcLightMeshOTAActivity.class);
        i.putExtra("POSITION", eBEE_position);
        i.putExtra("OTACODE", otaCode);
        startActivity(i);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The three notice methods share one dialogMessage, so each call replaces the title, text and
     * button listener left by the previous one. The isFinishing check keeps a dialog from being
     * shown on a closing activity.
     */
    private void showAllDeviceIsNew(){
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.light_mesh_ota_message_all_no_need_update));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(view -> {
            runOnUiThread(()->{
                dialogMessage.dismiss();
            });
        });
        if(!isFinishing()) {
            runOnUiThread(() -> {
                dialogMessage.show();
            });
        }
    }

    private void showCheckMatchDevice(){
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.light_mesh_ota_alert_no_match_device));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(view -> {
            runOnUiThread(()->{
                dialogMessage.dismiss();
            });
        });
        if(!isFinishing()) {
            runOnUiThread(() -> {
                dialogMessage.show();
            });
        }
    }

    /**
     * Confirming starts the OTA screen even though some matching nodes are offline; cancelling
     * only closes the dialog.
     */
    private void showOffline(){
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setMessage(getString(R.string.light_mesh_ota_alert_can_not_update));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                runOnUiThread(()->{
                    dialogConfirm.dismiss();
                });
                startMeshOtaProgress();
            }

            @Override
            public void onNegativeButtonClick(View v) {
                runOnUiThread(()->{
                    dialogConfirm.dismiss();
                });
            }
        });
        if(!isFinishing()) {
            runOnUiThread(() -> {
                dialogConfirm.show();
            });
        }
    }

    /**
     * Same single-button pattern as the other notices, with the command-failed message.
     */
    private void showFailed(){
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.ebee_alert_web_api_command_failed));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(view -> {
            runOnUiThread(()->{
                dialogMessage.dismiss();
            });
        });
        if(!isFinishing()) {
            runOnUiThread(() -> {
                dialogMessage.show();
            });
        }
    }

    /**
     * busyCnt acts as a flag: a show is skipped while one is already counted, so resume and retry
     * never stack two dialogs. Nothing is shown once the activity is finishing.
     */
    private void busyShow(){
        if(isFinishing())   return;
        if(busyCnt==0){
            busyCnt++;
            runOnUiThread(()->{
                busyDialog.show();
            });
        }
    }

    private void busyDismiss(){
        // Extra dismiss calls do nothing once the count is zero, so a reply that arrives without a
        // pending busy show leaves the counter at 0.
        if(busyCnt>0){
            busyCnt--;
            runOnUiThread(()->{
                busyDialog.dismiss();
            });
        }
    }

}
