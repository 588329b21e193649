/*
 * Lets the user pick online lights from the gateway's node list and either create a new group from
 * them or add them to an existing group, then sends the group's members to the gateway in batches
 * of ten. The "GROUP_ADDR_STRING" extra sets the mode in onCreate: if present, lights are added to
 * that group; if absent, a new group gets a default name that the user can edit first. Confirm
 * runs an offline check, then setNewGroup or addNewMember, which validate the input and send the
 * first request. The gateway's notify callbacks then drive each later batch through the shared
 * counters groupEdit, groupEditCnt and groupEditId. The screen returns RESULT_OK with a
 * "BACKSTAGE" flag when the last batch is acknowledged, or when a group change is notified while a
 * request is pending.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.BltcUtil;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcGroupAddActivity extends Bltc_eBEEActivity implements View.OnClickListener, View.OnLongClickListener {

    private ImageView                       imageBack;
    private BltcTwoButtonBar                twoButtonBar;
    private GridView                        gridLights;
    private TextView                        textGroupName;
    /**
     * Filtered node list shown in the grid; adapter positions index this list, so a selected
     * position maps straight to a meshId through it.
     */
    private ArrayList<NodeItem>             targetLights;
    private ArrayList<GroupItem>            groupItems;
    /**
     * True only when the intent carried a numeric group address; it picks the add-member path for
     * filtering, for confirm and for cancelling the name dialog.
     */
    private boolean                         isGroupAddNewMember        = false;
    private int                             addMemberGroupAddress;
    /**
     * Group whose name is edited and sent: a fresh GroupItem for a new group, or the gateway's
     * item for the address being extended.
     */
    private GroupItem                       groupEditing;
    private BltcBusyMessageDialog           busyDialog;
    private BltcDialogInputText             dialogInput;
    private BltcAddLightGridListAdapter     mAdapter;
    /**
     * Used as a 0/1 flag by busyShow and busyDismiss, so the busy dialog is shown at most once
     * until it is dismissed.
     */
    private int                             busyCoutn;
    /**
     * Created with the activity on the main thread, so every runnable posted to it runs on the
     * main looper.
     */
    private Handler                         mHandler                   = new Handler();
    /**
     * newGroup and editGroup mark that a create or add request has been sent; they stop the
     * confirm action from sending it twice and tell the notify callbacks to finish the screen.
     */
    private boolean                         newGroup;
    private boolean                         editGroup;
    /**
     * Set when the screen is closed because the application went to the background; it is returned
     * to the caller as the "BACKSTAGE" extra.
     */
    private boolean                         backstage;
    /**
     * groupEdit is the index of the batch of ten addresses sent last, groupEditCnt is the index of
     * the final batch, and groupEditId is the gateway group id that the batches target.
     */
    private int                             groupEdit;
    private int                             groupEditCnt;
    private int                             groupEditId;
    private BltcDialogQueueMessage warningQueueDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_group_add);

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        textGroupName = (TextView) findViewById(R.id.text_group_name);
        textGroupName.setOnLongClickListener(this);

        twoButtonBar = (BltcTwoButtonBar) findViewById(R.id.two_button_bar_group_add);
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);

        dialogInput = new BltcDialogInputText(this);
        busyCoutn = 0;
        newGroup = false;
        editGroup = false;
        backstage = false;
        groupEdit = 0;
        groupEditCnt = 0;

        // Everything below needs a live socket connection; without one, the grid, the adapter and
        // the busy and warning dialogs are never created.
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            groupItems = eBEE_gateway.socketConnect.GROUPS;

            String groupAdress = getIntent().getStringExtra("GROUP_ADDR_STRING");
            if (groupAdress != null) {
                try {
                    // isGroupAddNewMember becomes true only after the address parses; a
                    // non-numeric extra is only logged and leaves the flag false.
                    addMemberGroupAddress = Integer.parseInt(groupAdress);
                    isGroupAddNewMember = true;

                    groupEditing = eBEE_gateway.socketConnect.getGroupItem(addMemberGroupAddress);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textGroupName.setText(groupEditing.groupName);
                            textGroupName.setEnabled(false);
                        }
                    });
                }catch(Exception e){
                    ShowMessenge.DbgLog(getClass().getSimpleName(), e.toString());
                }
            }
            else{
                isGroupAddNewMember = false;
                // New-group mode picks a default name and opens the name dialog right away.
                prepareCreateNewGroup();
            }

            // Must run before the adapter is built, because the adapter's constructor reads
            // targetLights to build its icons and names.
            bltcLightsToTargetLights();

            gridLights = (GridView) findViewById(R.id.grid_list_light);
            mAdapter = new BltcAddLightGridListAdapter(BltcGroupAddActivity.this);
            mAdapter.setOnItemClickListeners(onItemClickListener);
            gridLights.setAdapter(mAdapter);

            busyDialog = new BltcBusyMessageDialog(this);
            busyDialog.setMessage("");

            warningQueueDialog = new BltcDialogQueueMessage(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If the application is flagged as in the background when this screen starts, the screen
        // closes at once and reports backstage to the caller.
        if(eBEEApplication.isBackstage == true) {
            backstage = true;
            finishActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the in-flight flags each time the screen resumes, so later gateway notifications
        // do not finish it until a new request sets them again.
        newGroup = false;
        editGroup = false;
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Hides the busy dialog when the screen leaves the foreground; busyDismiss skips this if
        // the activity is already finishing.
        busyDismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void ebee_notifyGroupChange(String did, ArrayList list) {
        // Notifications from other gateways are ignored; only the one whose id matches mDID
        // counts.
        if(did.equals(eBEE_gateway.mDID)) {
            runOnUiThread(() ->
                    busyDialog.dismiss()
            );
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "notifyGroupChange newGroup: " + newGroup + ", editGroup: " + editGroup);
            // Any group change reported while a create or add request is pending ends the screen,
            // whatever batch the counters have reached.
            if (newGroup == true)
                finishActivity();
            else if (editGroup == true)
                finishActivity();
        }
    }

    @Override
    protected void ebee_notifyGroupAdd(String did, int id) {
        super.ebee_notifyGroupAdd(did, id);
        if (did.equals(eBEE_gateway.mDID)) {
            // The gateway's reply carries the id of the newly created group; it is kept so that
            // later batches in ebee_notifyGroupEdit address the same group.
            groupEditId = id;
            ArrayList<Integer> group_addr = mAdapter.getSelectedDeviceAddrList();
            // Index of the last batch of ten: 25 selected lights give (25 - 1) / 10 = 2, so
            // batches 0, 1 and 2 carry 10, 10 and 5 addresses; exactly 10 lights give 0, a single
            // batch.
            groupEditCnt = (group_addr.size() - 1) / 10;
            groupEdit = 0;

            //ADRL: 設定ADRL
            ArrayList<Integer> ADRL = new ArrayList<>();
            // The first batch is the first ten addresses if more than ten are selected, otherwise
            // all of them.
            if((group_addr.size()) > (groupEdit + 1) * 10){
                for(int i = 0; i < (groupEdit + 1) * 10; i++){
                    ADRL.add(group_addr.get(i));
                }
            }else{
                for(int i = 0; i < group_addr.size(); i++){
                    ADRL.add(group_addr.get(i));
                }
            }

            // The first membership batch goes out right away on the main looper; each
            // acknowledgement then arrives in ebee_notifyGroupEdit.
            mHandler.post(() -> eBEE_gateway.socketConnect.sendGListEdit(id, groupEditing.groupName, ADRL, 1));
        }
    }

    @Override
    protected void ebee_notifyGroupEdit(String did, ArrayList<GroupItem> groups) {
        super.ebee_notifyGroupEdit(did, groups);
        if (did.equals(eBEE_gateway.mDID)) {

            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "notifyGroupEdit newGroup: " + newGroup + ", editGroup: " + editGroup);
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "groupEdit: " + groupEdit + ", groupEditCnt: " + groupEditCnt);
            // The reply to the final batch ends the flow: with groupEditCnt 2, the third
            // acknowledgement (groupEdit already 2) dismisses the busy dialog and finishes the
            // screen.
            if (groupEdit == groupEditCnt) {
                runOnUiThread(() ->
                        busyDialog.dismiss()
                );
                if (newGroup == true)
                    finishActivity();
                else if (editGroup == true)
                    finishActivity();
            }
            else {
                // Moves on to the next batch before the progress is shown and the next slice is
                // built.
                groupEdit++;
                showPercent();
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "groupEdit: " + groupEdit);
                //ADRL: 設定ADRL
                ArrayList<Integer> group_addr = mAdapter.getSelectedDeviceAddrList();
                ArrayList<Integer> ADRL = new ArrayList<>();
                // The slices are rebuilt from the adapter's current selection each time, so they
                // line up with the first batch only while the selection stays the same. Batch
                // groupEdit covers indexes groupEdit*10 up to the next multiple of ten, capped at
                // the list size: for 25 addresses, batch 2 takes indexes 20 to 24.
                if((groupEdit + 1) * 10 < group_addr.size()){
                    for(int i = groupEdit * 10; i < (groupEdit + 1) * 10; i++){
                        ADRL.add(group_addr.get(i));
                    }
                }else{
                    for(int i = groupEdit * 10; i < group_addr.size(); i++){
                        ADRL.add(group_addr.get(i));
                    }
                }

                final int fi_id = groupEditId;
                mHandler.post(() -> eBEE_gateway.socketConnect.sendGListEdit(fi_id, groupEditing.groupName, ADRL, 1));
            }
        }
    }

    /**
     * 準備新增群組，並給予預設的群組名稱
     */
    private void prepareCreateNewGroup(){
        groupEditing = new GroupItem();

        String defalt_group_name = "";

        // Tries suffixes 1 to 16 and stops at the first one whose group id (1000 plus the suffix)
        // is not in GROUPS. With ids 1001 and 1002 taken, the name ends in 3; if all sixteen are
        // taken, the loop ends with suffix 16.
        for(int i = 0; i < 16; i++){
            defalt_group_name = getString(R.string.group_default_group_name) + (i + 1);

            //ADRL: 設定GID
            boolean idUsed = false;
            for(int j = 0; j < eBEE_gateway.socketConnect.GROUPS.size(); j++){
                if((i + 1 + 1000) == eBEE_gateway.socketConnect.GROUPS.get(j).groupId){
                    idUsed = true;
                }
            }

            //group id not used yet
            if(!idUsed) {
                break;
            }
        }

        groupEditing.groupName = defalt_group_name;

        // Opens the dialog filled in with this default; in this mode, cancelling the dialog leaves
        // the screen.
        showEditGroupNameDialog(groupEditing.groupName);//show edit box
    }

    /**
     * Builds targetLights from the gateway's nodes: online nodes of type 1 to 5, 24 or 26,
     * skipping meshId 255 when the gateway's mType is 0. In add-member mode, nodes whose meshId is
     * already in the group are left out too.
     */
    private void bltcLightsToTargetLights() {

        targetLights = new ArrayList<>();
        ArrayList<NodeItem> blts = eBEE_gateway.socketConnect.NODES;

        if(isGroupAddNewMember == true) {
            GroupItem groupItem = eBEE_gateway.socketConnect.getGroupItem(addMemberGroupAddress);
            for (int i = 0; i < blts.size(); i++) {
                NodeItem item = blts.get(i);
                boolean bNodeExist = false;

                // Membership is matched by meshId, not by object identity.
                for (int j = 0; j < groupItem.groupNodeItems.size(); j++) {
                    NodeItem member = groupItem.groupNodeItems.get(j);
                    if (member.meshId == item.meshId) {
                        bNodeExist = true;
                        break;
                    }
                }

                if (bNodeExist == false) {
                    if (item.isOnline) {
                        if (eBEE_gateway.mType != 0 || item.meshId != 255) {
                            if (item.typeId == 1
                                    || item.typeId == 2
                                    || item.typeId == 3
                                    || item.typeId == 4
                                    || item.typeId == 5
                                    || item.typeId == 24
                                    || item.typeId == 26
                                    ) {
                                targetLights.add(item);
                            }
                        }
                    }
                }
            }
        } else {
            for(int i = 0; i < blts.size(); i++) {
                NodeItem item = blts.get(i);
                if (item.isOnline) {
                    if (eBEE_gateway.mType != 0 || item.meshId != 255) {
                        if (item.typeId == 1
                                || item.typeId == 2
                                || item.typeId == 3
                                || item.typeId == 4
                                || item.typeId == 5
                                || item.typeId == 24
                                || item.typeId == 26
                                ) {
                            targetLights.add(item);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow is handled; it behaves like the system back key.
        switch(v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
        }
    }

    /**
     * Messages are queued, so several warnings raised in a row are shown in turn; once the
     * activity is finishing, the message is still queued but not shown.
     */
    private void showWarningDialog(String title, String message, String buttonName) {
        warningQueueDialog.offer(title, message,buttonName);
        if(!isFinishing()) {
            runOnUiThread(() ->
                    warningQueueDialog.show()
            );
        }
    }

    /**
     * 設定群組的動作
     */
    @SuppressLint("StringFormatMatches")
    private void setNewGroup() {
        String groupName = textGroupName.getText().toString();

        //Check name is eligible
        if(groupName == null || groupName.isEmpty()){
            showWarningDialog(getString(R.string.group_name_empty_title), getString(R.string.group_name_empty_message), getString(R.string.button_i_know));
            // Each rejection clears the double-tap guard, so the user can press confirm again
            // after correcting the input.
            clickLeft = false;
            return;
        }

        //Check name is duplicate
        if(eBEE_gateway.socketConnect.isGroupNameExist(groupName)){
            showWarningDialog(getString(R.string.group_name_duplicate_title), getString(R.string.group_name_dulplicate_message), getString(R.string.button_i_know));
            clickLeft = false;
            return;
        }

        //check if device has been chosen
        ArrayList<Integer> group_addr = mAdapter.getSelectedDeviceAddrList();
        int nodes = group_addr.size();
        if (nodes == 0) {
            showWarningDialog(getString(R.string.ebee_warning_title),
                                getString(R.string.group_alert_add_group_null),
                                getString(R.string.button_i_know));
            clickLeft = false;
            return;
        }

        // Checks the limit of 128 lights per group; the message is formatted with the limit and
        // the total the group would reach, for example 128 and 130.
        int nodes_count = groupEditing.groupNodeItems.size() + nodes;
        if(nodes_count > 128){
            String str = getString(R.string.group_alert_add_group_light_full_msg);

            showWarningDialog(getString(R.string.ebee_warning_title),
                            String.format(str, 128, nodes_count),
                            getString(R.string.button_i_know));
            clickLeft = false;
            return;
        }

        // Set before sending, so the confirm action will not call setNewGroup again and the notify
        // callbacks know to finish the screen.
        newGroup = true;

        // The create request is sent after a one-second delay; the gateway's reply with the new id
        // arrives in ebee_notifyGroupAdd, which starts the membership batches.
        mHandler.postDelayed(() -> eBEE_gateway.socketConnect.sendGListAdd(groupEditing.groupName), 1000);
        busyShow();
        showPercent();
    }

    /**
     * 加群的動作
     */
    @SuppressLint("StringFormatMatches")
    private void addNewMember() {
        //check if device has been chosen
        ArrayList<Integer> group_addr = mAdapter.getSelectedDeviceAddrList();
        int nodes = group_addr.size();
        if (nodes == 0) {
            showWarningDialog(getString(R.string.ebee_warning_title),
                                getString(R.string.group_alert_add_group_null),
                                getString(R.string.button_i_know));
            clickLeft = false;
            return;
        }
        // The limit counts the lights already in the gateway's copy of the group plus the lights
        // selected now.
        int nodes_count = eBEE_gateway.socketConnect.getGroupItem(addMemberGroupAddress).groupNodeItems.size() + nodes;
        if(nodes_count > 128){
            final String str = getString(R.string.group_alert_add_group_light_full_msg);
            showWarningDialog(getString(R.string.ebee_warning_title),
                                String.format(str, 128, nodes_count),
                                getString(R.string.button_i_know));
            clickLeft = false;
            return;
        }
        editGroup = true;

        // Batches for an existing group use that group's own id, whereas a new group's id comes
        // from the gateway's reply.
        groupEditId = groupEditing.groupId;
        groupEditCnt = (nodes - 1) / 10;
        groupEdit = 0;

        //ADRL: 設定ADRL
        ArrayList<Integer> ADRL = new ArrayList<>();
        // With exactly ten lights selected, 10 > 10 is false and the else branch sends indexes 0
        // to 9, which is the same set.
        if((groupEdit + 1) * 10 > group_addr.size()){
            for(int i = 0; i < group_addr.size(); i++){
                ADRL.add(group_addr.get(i));
            }
        }
        else{
            for(int i = 0; i < (groupEdit + 1) * 10; i++){
                ADRL.add(group_addr.get(i));
            }
        }

        // The first batch is sent after one second; ebee_notifyGroupEdit sends the rest and
        // finishes the screen after the last one.
        mHandler.postDelayed(() -> eBEE_gateway.socketConnect.sendGListEdit(groupEditing.groupId, groupEditing.groupName, ADRL, 1), 1000);
        busyShow();
        showPercent();
    }

    private void showPercent(){
        // Progress is batches acknowledged over the last batch index: groupEdit 1 with
        // groupEditCnt 2 shows 50%. With a single batch, 0/0 in float is NaN, and the int cast
        // turns it into 0%.
        int Percent = (int)((float)groupEdit / (float)groupEditCnt * 100);
        runOnUiThread(() ->
                busyDialog.setMessage("" + Percent + "%")
        );
    }

    /**
     * A long press on the name reopens the name dialog with the current name; returning false
     * leaves the event unconsumed.
     */
    @Override
    public boolean onLongClick(View v) {
        switch(v.getId()) {
            case R.id.text_group_name:
                showEditGroupNameDialog(groupEditing.groupName);
                break;
        }
        return false;
    }

    /**
     * Positive button of the name dialog: on any failed check the dialog stays open, and only a
     * non-empty, unused name that does not start with a space is stored and shown.
     */
    private BltcDialogInputText.OnButtonClickListener inputDialogButtonClickListener = new BltcDialogInputText.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View v) {
            // Hiding the keyboard is best effort; any exception, such as when no view has focus,
            // is only logged.
            try {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), e.toString());
            }

            String groupName = dialogInput.getInputText();
            if (groupName != null && !groupName.isEmpty()) {
                if(eBEE_gateway.socketConnect.isGroupNameExist(groupName)){
                    showWarningDialog(getString(R.string.group_name_duplicate_title), getString(R.string.group_name_dulplicate_message), getString(R.string.button_i_know));
                    return;
                }

                if (isNameLegal(groupName)) {
                    groupEditing.groupName = groupName;
                    updateLabel(groupEditing.groupName);
                    dialogInput.dismiss();
                }
                else {
                    showWarningDialog(getString(R.string.group_name_illegal_title), getString(R.string.group_name_illegal_message), getString(R.string.button_i_know));
                    return;
                }
            }
            else {
                showWarningDialog(getString(R.string.group_name_empty_title), getString(R.string.group_name_empty_message), getString(R.string.button_i_know));
                return;
            }
        }

        @Override
        public void onNegativeButtonClick(View v) {
            // In new-group mode, cancelling the name dialog also leaves the screen; when adding
            // members, the dialog just closes.
            dialogInput.dismiss();

            if(isGroupAddNewMember == false)
                onBackPressed();
        }
    };

    private void showEditGroupNameDialog(String name) {
        // A null name leaves whatever text the dialog held before.
        if(name != null) {
            dialogInput.setInputText(name);
        }

        dialogInput.setTitle(getString(R.string.group_name_input_title));
        dialogInput.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogInput.setOnButtonClickListener(inputDialogButtonClickListener);
        if(!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogInput.show();
                }
            });
        }
    }

    private void updateLabel(String name) {
        // Goes through runOnUiThread, so the label is updated on the UI thread whichever thread
        // calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textGroupName.setText(name);
            }
        });
    }

    //**********************************************************************************************
    // 防連點
    //**********************************************************************************************
    private boolean clickLeft = false;

    //**********************************************************************************************
    // 確認是否有燈是離線的
    //**********************************************************************************************
    private void checkOffLineTargetLight(Runnable goRunnable, Runnable noGoRunnable) {
        // If a light is offline, the user chooses through the warning between going ahead and
        // leaving; otherwise the go action runs at once.
        NodeItem offlineNode = getOffLineTargetLight();

        if(offlineNode != null)
            BltcUtil.showOffLineWarning(this, offlineNode.nodeName, goRunnable, noGoRunnable);
        else
            goRunnable.run();
    }

    private NodeItem getOffLineTargetLight() {
        // Walks the adapter's item names and looks up each node by name, returning the first
        // offline one; null means every listed light is online.
        for(int i=0;i < mAdapter.getCount();i++){
            String nodeName = mAdapter.getItem(i);
            NodeItem node = eBEE_gateway.socketConnect.getNodeByName(nodeName);
            if(node.isOnline == false)
                return node;
        }
        return null;
    }

    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        // Sends confirm to the current mode's action, skipping it if a request of that kind has
        // already been sent.
        final Runnable goRunable = new Runnable() {
            @Override
            public void run() {
                if(isGroupAddNewMember == true) {
                    if(editGroup != true)    //沒有作加群或減群，才做加群
                        addNewMember();
                } else {
                    if(newGroup != true)    //沒有建立過新群就做
                        setNewGroup();       //儲存新增的群組
                }
            }
        };

        final Runnable noGoRunable =  new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        };

        @Override
        public void clickLeft() {
            // clickLeft stays true after a request is sent, so confirm can run again only after an
            // input is rejected.
            if(clickLeft==false) {
                clickLeft = true;
                checkOffLineTargetLight(goRunable, noGoRunable);
            }
        }

        @Override
        public void clickRight() {
            // Cancel leaves through onBackPressed, the same as declining the offline warning.
            noGoRunable.run();
        }
    };

    private boolean isNameLegal(String groupName) {
        // Callers pass only non-empty names, so charAt(0) cannot fail; " Lamp" is rejected while
        // "Lamp " is accepted.
        char firstChar = groupName.charAt(0);
        return (firstChar != ' ');
    }

    /**
     * Grid adapter over targetLights in multi-select mode; item positions match targetLights
     * indexes, which getSelectedDeviceAddrList uses to turn the selection into meshIds.
     */
    private class BltcAddLightGridListAdapter extends BltcIconListAdapter{

        /**
         * Power states collected in getLightIcon, appended in the same order as the icons.
         */
        private ArrayList<Boolean> powers;

        public BltcAddLightGridListAdapter(@NonNull Context context) {
            super(context);
            //設置多選模式
            setSelectedMode(SelectMode.MULTI_SELECT);

            //設置選取的圖示
            setSelectedIcon(R.drawable.icon_mark_plus);

            powers = new ArrayList<>();

            ArrayList<Integer> iconItem = new ArrayList<>();
            ArrayList<String> lightNameItem = new ArrayList<>();

            //設置資料
            super.setData(getLightIcon(), getLightName());
        }

        public void setData() {
            ArrayList<String> items = getLightName();
            super.setData(getLightIcon(), items);
        }

        /**
         * Picks each light's icon by type, power state and group count: a light already in 8 or
         * more groups gets its type's over-limit icon, otherwise an on or off icon. For types 24
         * and 26, wMode 2 and 5 choose the double and four icons, and any other value chooses the
         * single one.
         */
        private ArrayList<Integer> getLightIcon(){
            ArrayList<Integer> result = new ArrayList<>();
            for(int i = 0; i < targetLights.size(); i++) {
                NodeItem item = targetLights.get(i);
                powers.add(item.isPowerOn);

                ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), " ");

                // Refreshes the node's groupTable from the current GROUPS before its size is
                // checked.
                item.getGroupTable(eBEE_gateway.socketConnect.GROUPS);
                if (item.typeId == 5 ||      // RGB
                        item.typeId == 4 ||
                        item.typeId == 3) {
                    if (item.groupTable.size() < 8) {
                        if (item.isPowerOn) {
                            result.add(R.drawable.icon_bulb_rgb);
                        }
                        else {
                            result.add(R.drawable.icon_bulb_off);
                        }
                    }
                    else {
                        result.add(R.drawable.icon_bulb_rgb_over);
                    }
                }
                else if (item.typeId == 2 ||      // MONO
                        item.typeId == 1) {
                    if (item.groupTable.size() < 8) {
                        if (item.isPowerOn) {
                            result.add(R.drawable.icon_bulb_mono);
                        }
                        else {
                            result.add(R.drawable.icon_bulb_off);
                        }
                    }
                    else {
                        result.add(R.drawable.icon_bulb_mono_over);
                    }
                }
                else if (item.typeId == 6) {      // dimmer
                    if (item.groupTable.size() < 8) {
                        if (item.isPowerOn) {
                            if (item.alert) {
                                result.add(R.drawable.icon_dimmer_low_on);
                            }
                            else {
                                result.add(R.drawable.icon_dimmer_on);
                            }
                        }
                        else {
                            if (item.alert) {
                                result.add(R.drawable.icon_dimmer_low_off);
                            }
                            else {
                                result.add(R.drawable.icon_dimmer_off);
                            }
                        }
                    }
                    else {
                        result.add(R.drawable.icon_bulb_mono_over);
                    }
                }
                else if (item.typeId == 24 ||
                        item.typeId == 26) {
                    if (item.groupTable.size() < 8) {
                        if (item.isPowerOn) {
                            switch (item.wMode) {
                                case 1:
                                    result.add(R.drawable.icon_triac_single);
                                    break;
                                case 2:
                                    result.add(R.drawable.icon_triac_double);
                                    break;
                                case 5:
                                    result.add(R.drawable.icon_triac_four);
                                    break;
                                default:
                                    result.add(R.drawable.icon_triac_single);
                                    break;
                            }
                        }
                        else {
                            result.add(R.drawable.icon_triac_off);
                        }
                    }
                    else {
                        result.add(R.drawable.icon_triac_over);
                    }
                }
            }

            return result;
        }

        private ArrayList<String> getLightName(){
            ArrayList<String> result = new ArrayList<>();
            // Names follow targetLights order, so each name lines up with the icon at the same
            // position.
            for(int i = 0; i < targetLights.size(); i++) {
                NodeItem item = targetLights.get(i);

                ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), " ");

                result.add(item.nodeName);
            }
            return result;
        }

        /**
         * Returns the meshIds of selected positions in targetLights order; this order decides how
         * the addresses are split into batches of ten.
         */
        public ArrayList<Integer> getSelectedDeviceAddrList(){
            ArrayList<Integer> result = new ArrayList<>();
            for(int i = 0; i < targetLights.size(); i++){
                if(isSelected(i))
                    result.add(targetLights.get(i).meshId);
            }
            return result;
        }
    }

    private void finishActivity() {
        // Polls every 100 ms until the warning dialog is closed, so a warning raised during the
        // flow is seen before the screen finishes.
        Runnable wrapup = new Runnable() {
            @Override
            public void run() {
                if(warningQueueDialog.isShowing()) {
                    mHandler.postDelayed(this, 100);
                }
                else {
                    newGroup = false;
                    editGroup = false;

                    getIntent().getStringExtra("GROUP_ADDR_STRING");
                    Intent data = new Intent();
                    // The caller receives RESULT_OK with a flag saying whether the screen closed
                    // because the application went to the background.
                    data.putExtra("BACKSTAGE", backstage);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        };
        mHandler.post(wrapup);
    }

    private BltcIconListAdapter.OnItemClickListener onItemClickListener = new BltcIconListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(final int position) {
            //限制可加入群的數量
            ArrayList<Integer> group_addr = mAdapter.getSelectedDeviceAddrList();

            // When no group is found for addMemberGroupAddress, only the current selection counts
            // toward the limit of 128.
            GroupItem groupItem = eBEE_gateway.socketConnect.getGroupItem(addMemberGroupAddress);
            int count = 0;
            if(groupItem != null){
                count = groupItem.groupNodeItems.size() + group_addr.size();
            }
            else{
                count = group_addr.size();
            }
            // Over the limit, the clicked light is unselected and the count is recomputed for the
            // message: with 120 members and 9 selected the check sees 129, and the warning shows
            // the total after the light is unselected.
            if(count > 128){
                mAdapter.setSelected(position, false);
                //群組內的裝置數量超過上限，無法加入
                if(groupItem != null){
                    count = groupItem.groupNodeItems.size() + mAdapter.getSelectedDeviceAddrList().size();
                }
                else{
                    count = mAdapter.getSelectedDeviceAddrList().size();
                }
                String msg = getString(R.string.group_alert_add_group_light_full_msg);
                showWarningDialog(getString(R.string.ebee_warning_title),
                                    String.format(msg, 128, count),
                                    getString(R.string.button_i_know));
            }
            else {
                //群組數量有超過8筆的警告
                NodeItem tarNode = targetLights.get(position);
                tarNode.getGroupTable(eBEE_gateway.socketConnect.GROUPS);

                ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(), "targetLights: " + targetLights.get(position).groupTable.size());

                // A light already in 8 or more groups is unselected, with a warning that names it.
                if (targetLights.get(position).groupTable.size() >= 8) {
                    mAdapter.setSelected(position, false);
                    //所選裝置的群組數量超過8，無法加入
                    String str = targetLights.get(position).nodeName + "\n" + getString(R.string.group_device_group_table_full);
                    showWarningDialog(getString(R.string.ebee_warning_title), str, getString(R.string.button_i_know));
                }

                //點亮
                targetPowerRunnable = () -> eBEE_gateway.socketConnect.setNodeShow(targetLights.get(position).meshId, "");

                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "isSelected: " + mAdapter.isSelected(position));

                // Only a light that stays selected gets the delayed setNodeShow call half a second
                // later; an unselected or rejected light sends nothing.
                if (mAdapter.isSelected(position))
                    mHandler.postDelayed(targetPowerRunnable, 500);
            }
        }
    };

    //**********************************************************************************************
    // 燈亮滅
    //**********************************************************************************************
    private Runnable targetPowerRunnable;

    //**********************************************************************************************
    //BUSY DIALOG
    //**********************************************************************************************
    private void busyShow() {
        if(isFinishing() == false) {
            // Shows the dialog only while the count is 0, so repeated calls before a dismissal
            // show it just once.
            if(busyCoutn ==0) {
                busyCoutn++;
                runOnUiThread(() ->
                        busyDialog.show()
                );
            }
        }
    }

    private void busyDismiss() {
        if(isFinishing() == false) {
            // Dismisses only if busyShow counted a show; the notify callbacks dismiss busyDialog
            // directly without changing the count.
            if(busyCoutn>0) {
                busyCoutn--;
                runOnUiThread(() ->
                        busyDialog.dismiss()
                );
            }
        }
    }
}
