/*
 * Shows an edit menu for one mesh node reached through a gateway and carries out the chosen
 * action. onStart looks the node up by mesh address and builds the menu rows from its type, or
 * only motion-sensor rows when the MOTION_SETTING extra is set; onItemClick dispatches by
 * comparing the tapped row's title with the stored title strings. Removal is asynchronous:
 * confirming starts a 10-second failure timer, sends removeNode and sets the static removeLight
 * flag. The next notification from the same gateway consumes that flag, cancels the timer and
 * shows the "removed" dialog, whose button clears the node's scenes and returns to MainActivity.
 * Renaming, work mode, about and the motion screens either change the name locally and on the
 * gateway or open other activities.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.BltcMenuList;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.SceneController;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcLightEditActivity extends Bltc_eBEEActivity implements  AdapterView.OnItemClickListener, View.OnClickListener{

    /**
     * Intent extra keys: MOTION_SETTING switches the menu to motion-sensor settings, and
     * MACADDRESS and BLEUID carry the node MAC and gateway BLE id to the about screen.
     */
    public final static String MOTION_SETTING = "Motion setting";
    public final static String MACADDRESS = "Mac address";
    public final static String BLEUID = "BLEUID";
    /**
     * Taken from the MainActivity.MESH_ID extra, defaulting to 0; in the default node case the
     * value 255 suppresses the remove row.
     */
    private int meshAddress;
    private ArrayList<BltcMenuList> editAction;
    /**
     * Row titles double as dispatch keys in onItemClick; onCreate resets each one to an empty
     * string, and onStart sets it only when it adds the matching row.
     */
    private String stringRemoveLight;
    private String stringRename;
    private String stringWMode;
    private String stringAbout;
    private String stringMotionSetting;
    private String stringDayNight;
    private BltcMenuAdapter adapter;
    private ListView listLightEdit;
    /**
     * Static, so every instance of this activity shares it; it stays true from a confirmed removal
     * until a gateway notification consumes it.
     */
    private static boolean removeLight;
    private static boolean changeName;
    private NodeItem nodeItem;
    private BltcFWUpdateCheck fwUpdateCheck;
    private BltcBusyDialog busyDialog;
    /**
     * Counts busy-dialog shows; busyShow raises it only from 0, so it is always 0 or 1.
     */
    private int busyCnt;
    /**
     * Created during activity construction, so it posts to the main thread's looper.
     */
    private Handler mHandler = new Handler();
    private TextView textName;
    private ImageView imageBack;
    private RelativeLayout lightEditBackground;
    private ConstraintLayout layoutLabel;
    /**
     * Zero means default styling; onStart sets it to white for peripheral screens, which also
     * triggers the white list divider.
     */
    private int textColor;
    private BltcDialogInfo dialogInfo;
    /**
     * Kept as a single instance so removeLight() can cancel exactly this pending timeout with
     * removeCallbacks.
     */
    private Runnable deleteRunnable = () -> showDeleteFailed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_light_edit);

        // The mesh address selects the node in onStart and is the target of removeNode and
        // setNodeSet.
        meshAddress = getIntent().getIntExtra(MainActivity.MESH_ID , 0);
        eBEE_position = getIntent().getIntExtra("POSITION" , 0);
        // The static flags are reset here because a value left by an earlier instance would
        // otherwise make the first gateway notification look like a finished removal.
        removeLight = false;
        changeName = false;
        textColor = 0;
        busyCnt = 0;
        stringRemoveLight = "";
        stringRename = "";
        stringWMode = "";
        stringAbout = "";
        stringMotionSetting = "";
        stringDayNight = "";
        // Dialogs are built once and reused for every busy spinner and failure message on this
        // screen.
        dialogInfo = new BltcDialogInfo(this);
        busyDialog = new BltcBusyDialog(this);
        textName = findViewById(R.id.text_group_name);
        imageBack = findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);
        lightEditBackground = findViewById(R.id.layout_light_edit);
        layoutLabel = findViewById(R.id.layout_label);


    }

    @Override
    protected void onStart() {
        super.onStart();

        // Without a gateway or its socket connection the list is never built, and the screen
        // shows no menu.
        if(eBEE_gateway == null || eBEE_gateway.socketConnect == null){
            return;
        }
        if(eBEE_gateway.socketConnect != null){
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshAddress);
            runOnUiThread(() -> textName.setText(nodeItem.nodeName));
        }

        // The list is rebuilt on every onStart, so returning from a child activity refreshes the
        // rows, including the about row's firmware check.
        editAction = new ArrayList<BltcMenuList>();
        if(!getIntent().getBooleanExtra(MOTION_SETTING, false)){
            // Remote, motion and switch nodes get the peripheral background with white text;
            // triac, triac 1-10V and repeater keep the default look. Each type sets its own delete
            // label, and that label becomes the removal key.
            switch (nodeItem.typeId){
                case BltcNodesIconListAdapter.TYPE_REMOTE: // remote
                    lightEditBackground.setBackground(getDrawable(R.drawable.peripheral_background));
                    layoutLabel.setBackgroundResource(0);
                    textColor = Color.WHITE;
                    stringRemoveLight = getString(R.string.light_remote_edit_delete);
                    BltcMenuList menu_07 = new BltcMenuList();
                    menu_07.mTitle = stringRemoveLight;
                    menu_07.mContent = "";
                    menu_07.Type = BltcMenuList.ONE_LINE;
                    editAction.add(menu_07);
                    break;

                case BltcNodesIconListAdapter.TYPE_MOTION: // motion sensor
                    lightEditBackground.setBackground(getDrawable(R.drawable.peripheral_background));
                    layoutLabel.setBackgroundResource(0);
                    textColor = Color.WHITE;
                    stringRemoveLight = getString(R.string.light_motion_edit_delete);
                    BltcMenuList menu_08 = new BltcMenuList();
                    menu_08.mTitle = stringRemoveLight;
                    menu_08.mContent = "";
                    menu_08.Type = BltcMenuList.ONE_LINE;
                    editAction.add(menu_08);
                    break;

                case BltcNodesIconListAdapter.TYPE_TRIAC: // triac
                    stringRemoveLight = getString(R.string.light_triac_edit_delete);
                    BltcMenuList menu_03 = new BltcMenuList();
                    menu_03.mTitle = stringRemoveLight;
                    menu_03.mContent = "";
                    menu_03.Type = BltcMenuList.ONE_LINE;
                    editAction.add(menu_03);
                    break;

                case BltcNodesIconListAdapter.TYPE_TRIAC_1_10V: // triac 1-10V
                    stringRemoveLight = getString(R.string.light_triac_1_10_edit_delete);
                    BltcMenuList menu_05 = new BltcMenuList();
                    menu_05.mTitle = stringRemoveLight;
                    menu_05.mContent = "";
                    menu_05.Type = BltcMenuList.ONE_LINE;
                    editAction.add(menu_05);
                    break;

                case BltcNodesIconListAdapter.TYPE_REPEATER: // repeater
                    stringRemoveLight = getString(R.string.light_repeater_edit_delete);
                    BltcMenuList menu_09 = new BltcMenuList();
                    menu_09.mTitle = stringRemoveLight;
                    menu_09.mContent = "";
                    menu_09.Type = BltcMenuList.ONE_LINE;
                    editAction.add(menu_09);
                    break;

                case BltcNodesIconListAdapter.TYPE_SWITCH: // switch
                    lightEditBackground.setBackground(getDrawable(R.drawable.peripheral_background));
                    layoutLabel.setBackgroundResource(0);
                    textColor = Color.WHITE;
                    stringRemoveLight = getString(R.string.light_switch_edit_delete);
                    BltcMenuList menu_10 = new BltcMenuList();
                    menu_10.mTitle = stringRemoveLight;
                    menu_10.mContent = "";
                    menu_10.Type = BltcMenuList.ONE_LINE;
                    editAction.add(menu_10);
                    break;

                default:
                    // A node at mesh address 255 gets no remove row; any other default-type node
                    // gets the generic remove label.
                    if(meshAddress != 255){
                        stringRemoveLight = getString(R.string.light_edit_remove);
                        BltcMenuList menu_01 = new BltcMenuList();
                        menu_01.mTitle = stringRemoveLight;
                        menu_01.mContent = "";
                        menu_01.Type = BltcMenuList.ONE_LINE;
                        editAction.add(menu_01);
                    }
                    break;
            }

            // Rename is added for every node type in the normal branch, after any remove row.
            stringRename = getString(R.string.light_edit_rename);
            BltcMenuList menu_02 = new BltcMenuList();
            menu_02.mTitle = stringRename;
            menu_02.mContent = "";
            menu_02.Type = BltcMenuList.ONE_LINE;
            editAction.add(menu_02);

            // Only the two triac types get the work-mode row; it opens BltcTriacSettingActivity
            // through a warning dialog.
            if(nodeItem.typeId == BltcNodesIconListAdapter.TYPE_TRIAC ||
                    nodeItem.typeId == BltcNodesIconListAdapter.TYPE_TRIAC_1_10V) {
                stringWMode = getString(R.string.light_triac_change_work_mode);
                BltcMenuList menu_05 = new BltcMenuList();
                menu_05.mTitle = stringWMode;
                menu_05.mContent = "";
                menu_05.Type = BltcMenuList.ONE_LINE;
                editAction.add(menu_05);
            }

            if(eBEE_gateway != null){
                if(eBEE_gateway.socketConnect != null){
                    // The about row is added only when getNewVer() returns true for this check
                    // built from the gateway.
                    fwUpdateCheck = new BltcFWUpdateCheck(eBEE_gateway , 1);
                    if(fwUpdateCheck.getNewVer()){
                        stringAbout = getString(R.string.light_edit_about_device);
                        BltcMenuList menu_04 = new BltcMenuList();
                        menu_04.mTitle = stringAbout;
                        menu_04.mContent = "";
                        menu_04.Type = BltcMenuList.ONE_LINE;
                        editAction.add(menu_04);
                    }
                }
            }
        }
        else{
            // Motion-settings mode shows just two rows, sensor settings and day/night, with no
            // remove or rename, always on the white peripheral style.
            lightEditBackground.setBackground(getDrawable(R.drawable.peripheral_background));
            layoutLabel.setBackgroundResource(0);
            textColor = Color.WHITE;

            stringMotionSetting = getString(R.string.light_motion_setting);
            BltcMenuList menu_06 = new BltcMenuList();
            menu_06.mTitle = stringMotionSetting;
            menu_06.mContent = "";
            menu_06.Type = BltcMenuList.ONE_LINE;
            editAction.add(menu_06);

            stringDayNight = getString(R.string.light_motion_setting_day_night);
            BltcMenuList menu_07 = new BltcMenuList();
            menu_07.mTitle = stringDayNight;
            menu_07.mContent = "";
            menu_07.Type = BltcMenuList.ONE_LINE;
            editAction.add(menu_07);
        }

        adapter = new BltcMenuAdapter(this , editAction);

        listLightEdit = findViewById(R.id.list_light_edit);
        // Example: a motion sensor sets textColor to Color.WHITE, so the adapter draws white text
        // and the list gets a 2-pixel white divider; a triac leaves it 0 and keeps the layout's
        // default divider.
        if(textColor != 0){
            adapter.setTextColor(textColor);
            ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.white));

            listLightEdit.setDivider(colorDrawable);
            listLightEdit.setDividerHeight(2);
        }
        listLightEdit.setAdapter(adapter);
        listLightEdit.setOnItemClickListener(this);
    }

    @Override
    protected void ebee_notifyChange(String DID, boolean connect) {
        super.ebee_notifyChange(DID, connect);
        // Any notification from this screen's gateway while a removal is pending counts as its
        // completion; the flag is cleared before the call so a second notification does not repeat
        // the dialog.
        if(DID.equals(eBEE_gateway.mDID)){
            if(removeLight){
                removeLight = false;
                removeLight();
            }

        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String DID, int meshId) {
        super.ebee_notifyTriggerListen(DID,meshId);
        // Same completion rule as ebee_notifyChange, for the trigger-listen callback.
        if(DID.equals(eBEE_gateway.mDID)){
            if(removeLight){
                removeLight = false;
                removeLight();
            }

        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        //移除燈泡
        if(editAction.get(position).mTitle.equals(stringRemoveLight)){
            // An offline node gets an offline warning naming it, instead of the type-specific
            // warning; both confirmations then run the same removal steps.
            if(!nodeItem.isOnline){
                showOffLineWarning(new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View v) {
                        //移除裝置
                        //設定等待回應方式及繞圈圈
                        mHandler.postDelayed( deleteRunnable , 10000L);
                        // Order here: the 10-second timer is already queued, the remove command
                        // goes out, then the flag and spinner mark the removal as pending. If no
                        // gateway notification arrives within 10 s, showDeleteFailed runs.
                        eBEE_gateway.socketConnect.removeNode(meshAddress);
                        removeLight = true;
                        busyShow();
                    }

                    @Override
                    public void onNegativeButtonClick(View v) {

                    }
                });
            }
            else{
                showRemoveLightWarning(new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View v) {
                        //移除裝置
                        //設定等待回應方式及繞圈圈
                        mHandler.postDelayed( deleteRunnable , 10000L);
                        eBEE_gateway.socketConnect.removeNode(meshAddress);
                        removeLight = true;
                        busyShow();
                    }

                    @Override
                    public void onNegativeButtonClick(View v) {

                    }
                });
            }

        }
        //燈泡重新命名
        else if(editAction.get(position).mTitle.equals(stringRename)){
            // The first title that matches wins, so rows are tested in this fixed order: remove,
            // rename, work mode, about, motion setting, day/night.
            showEditNameDialog();
        }

        //變更燈具工作模式
        else if(editAction.get(position).mTitle.equals(stringWMode)){
            showChangeWModeDialog();
        }

        //關於此裝置
        else if (editAction.get(position).mTitle.equals(stringAbout)) {
            startAbout();
        }
        //感知器設定
        else if(editAction.get(position).mTitle.equals(stringMotionSetting)){
            startMotionSetting();
        }
        //感知器日夜設定
        else if(editAction.get(position).mTitle.equals(stringDayNight)){
            startDayNight();
        }
    }

    private void startAbout(){
        // The about screen gets the node's own meshId and MAC plus the gateway's BLE UID and list
        // position.
        Intent intent = new Intent(this, BltcLightAboutActivity.class);
        intent.putExtra("POSITION" , eBEE_position);
        intent.putExtra(MainActivity.MESH_ID , nodeItem.meshId);
        intent.putExtra(BLEUID , eBEE_gateway.mBLEUID);
        intent.putExtra(MACADDRESS , nodeItem.MAC);
        ShowMessenge.DbgLog(getClass().getSimpleName() , "startAbout MAC: " + nodeItem.MAC);
        startActivity(intent);
    }

    private void startMotionSetting(){
        // Motion and day/night screens receive the node's meshId and the gateway position only.
        Intent intent = new Intent(this , BltcMotionSensorSettingActivity.class);
        intent.putExtra("POSITION" , eBEE_position);
        intent.putExtra(MainActivity.MESH_ID , nodeItem.meshId);
        startActivity(intent);
    }

    private void startDayNight(){
        Intent intent = new Intent(this , BltcMotionDayNightSettingActivity.class);
        intent.putExtra("POSITION" , eBEE_position);
        intent.putExtra(MainActivity.MESH_ID , nodeItem.meshId);
        startActivity(intent);
    }

    private void showRemoveLightWarning(BltcDialogConfirm.OnButtonClickListener onButtonClickListener) {
        BltcDialogConfirm dialog = new BltcDialogConfirm(this);
        dialog.setTitle(getString(R.string.ebee_warning_title));
        // Repeater and switch nodes get their own delete warning; every other type, including
        // remote and motion, gets the generic light warning.
        switch (nodeItem.typeId){
            case BltcNodesIconListAdapter.TYPE_REPEATER: // repeater
                dialog.setMessage(getString(R.string.light_repeater_message_delete));
                break;

            case BltcNodesIconListAdapter.TYPE_SWITCH: // switch
                dialog.setMessage(getString(R.string.light_switch_message_delete));
                break;

            default:
                dialog.setMessage(getString(R.string.light_remove_light_attention_message));
                break;
        }


        dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(onButtonClickListener);
        runOnUiThread(() -> dialog.show());
    }

    private void showOffLineWarning(BltcDialogConfirm.OnButtonClickListener onButtonClickListener){
        BltcDialogConfirm dialog = new BltcDialogConfirm(this);
        dialog.setTitle(getString(R.string.ebee_alert_target_offline_title));
        // The node name is placed into the localized offline message through String.format.
        dialog.setMessage(String.format(getString(R.string.light_message_target_offline) , nodeItem.nodeName));
        dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(onButtonClickListener);
        if(!isFinishing()){
            runOnUiThread(() -> dialog.show());
        }
    }

    private void showEditNameDialog(){
        BltcDialogInputText dialog = new BltcDialogInputText(this);
        // Repeaters and switches share the peripheral rename title; all other types use the light
        // rename title.
        switch (nodeItem.typeId){
            case BltcNodesIconListAdapter.TYPE_REPEATER: // repeater
            case BltcNodesIconListAdapter.TYPE_SWITCH: // switch
                dialog.setTitle(getString(R.string.light_peripheral_name_edit_title));
                break;

            default:
                dialog.setTitle(getString(R.string.light_name_edit_title));
                break;
        }
        // The input starts with the current name; the dialog closes after any positive click,
        // whether or not changeLightName accepts the text.
        dialog.setInputText(nodeItem.nodeName);
        dialog.setButtonName(getString(R.string.button_confirm) , getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(new BltcDialogInputText.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                changeLightName(dialog.getInputText());
                runOnUiThread(() -> dialog.dismiss());
            }

            @Override
            public void onNegativeButtonClick(View v) {
                runOnUiThread(() -> dialog.dismiss());
            }
        });

        if(!isFinishing()){
            runOnUiThread(() -> dialog.show());
        }
    }

    private void showChangeWModeDialog(){
        BltcDialogMessage dialog = new BltcDialogMessage(this);
        dialog.setTitle(getString(R.string.ebee_warning_title));
        dialog.setMessage(getString(R.string.light_triac_message_change_work_mode));
        dialog.setButtonName(getString(R.string.button_i_know));
        // The single button closes the warning and then opens the triac settings screen.
        dialog.setOnButtonClickListener(v -> {
            runOnUiThread(() -> dialog.dismiss());
            startTriacSetting();
        });
        if(!isFinishing()){
            runOnUiThread(() -> dialog.show());
        }
    }

    private void startTriacSetting(){
        Intent intent = new Intent(this , BltcTriacSettingActivity.class);
        // Unlike the about and motion screens, this passes the mesh address from this screen's own
        // intent rather than nodeItem.meshId.
        intent.putExtra(MainActivity.MESH_ID , meshAddress);
        intent.putExtra("POSITION" , eBEE_position);
        startActivity(intent);
    }

    private void changeLightName( String name){
        // An empty name shows an error dialog and sends nothing to the gateway.
        if(name.length() == 0){
            BltcDialogMessage dialog = new BltcDialogMessage(this);
            dialog.setTitle(getString(R.string.light_name_empty_title));
            dialog.setMessage(getString(R.string.light_name_empty_message));
            dialog.setButtonName(getString(R.string.button_confirm));
            if(!isFinishing()){
                runOnUiThread(() -> dialog.show());
            }
        }
        else{
            boolean sameName = false;
            ArrayList<NodeItem> nodes = eBEE_gateway.socketConnect.NODES;
            // The duplicate check is an exact, case-sensitive comparison against every node,
            // including this one. Example: resubmitting a node's unchanged name "Desk" matches its
            // own entry and shows the duplicate dialog.
            for(int i=0; i<nodes.size(); i++){
                if(nodes.get(i).nodeName.equals(name)){
                    sameName = true;
                    break;
                }
            }

            if(sameName){
                BltcDialogMessage dialog = new BltcDialogMessage(this);
                dialog.setTitle(getString(R.string.light_name_duplicate_title));
                dialog.setMessage(getString(R.string.light_name_duplicate_message));
                dialog.setButtonName(getString(R.string.button_confirm));
                if(!isFinishing()){
                    runOnUiThread(() -> dialog.show());
                }
            }
            else{
                // The local NodeItem is updated before setNodeSet is sent, so the title and later
                // lookups show the new name immediately.
                nodeItem.nodeName = name;
                eBEE_gateway.socketConnect.setNodeSet(meshAddress , name);
                changeName = true;
                runOnUiThread(() -> textName.setText(name));
            }
        }
    }

    private void removeLight(){
        // Cancelling the timeout first keeps the failure dialog from appearing after the success
        // dialog.
        mHandler.removeCallbacks(deleteRunnable);
        busyDismiss();
        BltcDialogMessage dialog = new BltcDialogMessage(this);
        dialog.setTitle(getString(R.string.light_removed_title));
        dialog.setMessage(nodeItem.nodeName + getString(R.string.light_removed_message));
        dialog.setButtonName(getString(R.string.button_confirm));
        dialog.setOnButtonClickListener(v -> {
            // Scene cleanup for the node's meshId waits until the user confirms, then the screen
            // returns to the main list.
            SceneController.getInstance().removeAllScene(nodeItem.meshId);
            startBltcGridLightListActivity();
        });
        if(!isFinishing()){
            runOnUiThread(() -> dialog.show());
        }
    }

    private void showDeleteFailed(){
        // The failure message closes itself 2 s after it is shown; removeLight is not cleared
        // here, so a later gateway notification still leads to removeLight().
        busyDismiss();
        dialogInfo.setTitle(getString(R.string.light_message_remove_all_running_title));
        dialogInfo.setMessage(getString(R.string.ebee_alert_web_api_command_failed));
        if(!isFinishing()){
            runOnUiThread(() -> dialogInfo.show());
        }
        mHandler.postDelayed(() -> runOnUiThread(() -> dialogInfo.dismiss()) , 2000L);
    }

    private void startBltcGridLightListActivity(){
        Intent intent = new Intent(this , MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instance and clears the
        // activities above it, rather than stacking a new list screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        this.finish();
    }

    @Override
    public void onClick(View view) {
        // The header's back arrow behaves like the system back button.
        if(view.getId() == R.id.image_back){
            onBackPressed();
        }
    }

    private void busyShow(){
        // Shows the spinner only if none is showing, so repeated removal confirmations still leave
        // one dialog and a count of 1.
        if(!isFinishing()){
            if(busyCnt == 0){
                busyCnt++;
                runOnUiThread(() -> busyDialog.show());
            }
        }
    }

    private void busyDismiss(){
        // Dismisses only when a show was counted, so calling it from both the success and failure
        // paths is harmless.
        if(busyCnt > 0){
            busyCnt--;
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }
}
