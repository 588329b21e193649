/*
 * Lets the user choose which light, which group or "all" a switch or motion-sensor node should
 * control, and writes that choice into the node's settingIds. The WMODE extra decides the screen:
 * a grid of online lights, a grid of sixteen groups, or a plain "all" panel with no grid. onResume
 * loads the node from the gateway connection, seeds selectedIds from the node's first setting id
 * and builds the grid adapter, and grid clicks then overwrite selectedIds[0]. Save copies the
 * selection into the node and finishes with RESULT_OK. Once saving has started, gateway
 * notifications for this gateway's DID open the completion screen.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcSwitchSettingActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    /**
     * Looked up by meshId in onResume; saveSettingOption replaces its settingIds array, so the
     * gateway's node object itself is changed.
     */
    private NodeItem nodeItem;
    /**
     * Same length as the node's settingIds, but only index 0 keeps the node's value and every
     * other slot is zeroed; index 0 is the only slot the click listener and save ever write.
     */
    private Integer []selectedIds;
    /**
     * Set by the first save and never cleared; it makes save one-shot and gates startCompleted in
     * both gateway callbacks.
     */
    private boolean sendSet;
    private BltcSwitchListAdapter adapter;
    /**
     * meshId names the node being configured; wMode is one of SWITCH_ALL, SWITCH_SINGLE or
     * SWITCH_GROUP and drives both the layout and the adapter contents. Both default to 0 when the
     * extra is absent.
     */
    private int meshId, wMode;
    private TextView settingTxv;
    private GridView gridLight;
    private RelativeLayout allSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_switch_setting);

        wMode = this.getIntent().getIntExtra("WMODE", 0);
        eBEE_position = this.getIntent().getIntExtra("POSITION", 0);
        meshId = this.getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        sendSet = false;

        findViewById(R.id.image_back).setOnClickListener(this);
        findViewById(R.id.button_save).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);
        settingTxv = (TextView)findViewById(R.id.setting_txv);
        gridLight = (GridView)findViewById(R.id.grid_list_setting);
        allSetting = (RelativeLayout)findViewById(R.id.all_setting);

        // Only the title and the visibility of the grid and the "all" panel change here; a wMode
        // matching none of the three cases leaves the layout as inflated.
        switch (wMode){
            case BltcSwitchSettingOptionActivity.SWITCH_ALL:
                runOnUiThread(() -> {
                    settingTxv.setText(getString(R.string.light_switch_all_setting));
                    gridLight.setVisibility(View.GONE);
                    allSetting.setVisibility(View.VISIBLE);
                });
                break;
            case BltcSwitchSettingOptionActivity.SWITCH_SINGLE:
                runOnUiThread(() -> {
                    settingTxv.setText(getString(R.string.light_switch_single_setting));
                    gridLight.setVisibility(View.VISIBLE);
                    allSetting.setVisibility(View.GONE);
                });
                break;
            case BltcSwitchSettingOptionActivity.SWITCH_GROUP:
                runOnUiThread(() -> {
                    settingTxv.setText(getString(R.string.light_switch_group_setting));
                    gridLight.setVisibility(View.VISIBLE);
                    allSetting.setVisibility(View.GONE);
                });
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the node, the selection and the adapter are rebuilt whenever
        // the activity returns to the foreground, discarding an unsaved pick.
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            ImageView view = findViewById(R.id.image_switch);
            runOnUiThread(() -> {
                // Type ids other than 13 and 20 leave the image as the layout sets it.
                switch (nodeItem.typeId) {
                    case 13: //sensor
                        view.setImageResource(R.drawable.motion_logo);
                        break;
                    case 20: //switch
                        view.setImageResource(R.drawable.switch_logo);
                        break;
                }
            });
            // For example, settingIds {1003, 7, 9} gives selectedIds {1003, 0, 0}.
            selectedIds = new Integer[nodeItem.settingIds.length];
            for (int i = 0; i < nodeItem.settingIds.length; i++) {
                if (i == 0) {
                    selectedIds[i] = nodeItem.settingIds[i];
                }else{
                    selectedIds[i] = 0;
                }
            }
            // In SWITCH_ALL no adapter is created and the grid stays hidden; save writes a fixed
            // value instead of a grid pick.
            if (wMode != BltcSwitchSettingOptionActivity.SWITCH_ALL) {
                adapter = new BltcSwitchListAdapter(this, wMode);
                adapter.setOnItemClickListeners(onItemClickListener);
                gridLight.setAdapter(adapter);

                // Marks the grid cell whose id equals the stored first id; if no cell matches,
                // nothing is marked.
                runOnUiThread(() -> {
                    adapter.setSelectedId(selectedIds[0]);
                });
            }
        }
    }

    @Override
    protected void ebee_notifyChange(String DID, boolean _socket_connect) {
        super.ebee_notifyChange(DID, _socket_connect);
        // Reacts only to this activity's gateway DID and only after save has set sendSet.
        if (DID.equals(eBEE_gateway.mDID) && sendSet) {
            startCompleted();
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String gw_id, int mt) {
        super.ebee_notifyTriggerListen(gw_id, mt);
        if (gw_id.equals(eBEE_gateway.mDID) && sendSet) {
            startCompleted();
        }
    }

    /**
     * Opens the completion screen for the node loaded in onResume.
     */
    private void startCompleted(){
        Intent intent = new Intent(this, BltcPeripheralSettingCompletedActivity.class);
        // Passes the node's own type id, as onResume reads it (13 sensor, 20 switch).
        intent.putExtra("TYPE", nodeItem.typeId);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // Back and cancel finish without touching the node; only save changes settingIds.
        switch (view.getId()){
            case R.id.image_back:
            case R.id.button_cancel:
                startSwitchSettingOption();
                break;
            case R.id.button_save:
                saveSettingOption();
                break;
        }
    }
    private void saveSettingOption(){
        if (!sendSet) {
            sendSet = true;
            if (wMode == BltcSwitchSettingOptionActivity.SWITCH_ALL) {
                // In SWITCH_ALL the first slot is overwritten with the fixed value 256 instead of
                // a grid selection.
                selectedIds[0] = 256;
            }
            // The array reference itself is assigned, so from here on the node's settingIds and
            // selectedIds are the same array.
            nodeItem.settingIds = selectedIds;
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "saveSettingOption: " + nodeItem.motionToString());
            startSwitchSettingOption();
        }
    }

    private void startSwitchSettingOption(){
        // Every exit path reports RESULT_OK with no data, so the caller cannot tell save from
        // cancel by the result code.
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Keeps three parallel lists (icons, names and ids) that must share length and order, so that
     * getId(position) returns the id of the cell that was clicked. Single mode lists online nodes
     * whose typeId is 1 to 5, 24 or 26; group mode lists sixteen groups.
     */
    private class BltcSwitchListAdapter extends BltcIconListAdapter {
        /**
         * Grid index found by setSelectedId; notifyDataSetChanged marks it again on every refresh.
         */
        private int selected;
        private ArrayList<String> mNames;
        private ArrayList<Integer> mIcons;
        private ArrayList<Integer> mIds;
        private ArrayList<GroupItem> groupItems;
        private ArrayList<NodeItem> nodeItems;

        private BltcSwitchListAdapter(@NonNull Context context, int mode) {
            super(context);
            setSelectedMode(SelectMode.SINGLE_SELECT);
            setSelectedIcon(R.drawable.icon_mark_plus);
            setItemType(ItemType.GRIDVIEW);

            switch (mode){
                case BltcSwitchSettingOptionActivity.SWITCH_SINGLE:
                    nodeItems = new ArrayList<>();
                    // A new list holding the gateway's NODES as they are at construction time;
                    // nodes added to the gateway afterwards do not appear.
                    nodeItems.addAll(Bltc_eBEEActivity.eBEE_gateway.socketConnect.NODES);
                    break;
                case BltcSwitchSettingOptionActivity.SWITCH_GROUP:
                    groupItems = new ArrayList<>();
                    defaultGroups();
                    break;
            }

            // The three builders apply the same online and type filter, so index i refers to the
            // same node or group in each list.
            mIcons = getIcons(mode);
            mNames = getNames(mode);
            mIds = getIds(mode);

            setData(mIcons, mNames);
            setShowSelectedIcon(true);
        }

        /**
         * Always produces sixteen entries with ids 1001 to 1016. An entry copies its name, power
         * and alert from a gateway group with the same id; otherwise it gets the default name plus
         * its number, power on and no alert. For example, i = 2 gives id 1003 and the suffix 3.
         */
        private void defaultGroups() {
            if (Bltc_eBEEActivity.eBEE_gateway.socketConnect.GROUPS.size() > 0) {
                for (int i = 0; i < 16; i++) {
                    boolean hasGroup = false;
                    GroupItem groupItem = new GroupItem();
                    // There is no break, so if several gateway groups share an id, the last one
                    // wins.
                    for (int j = 0; j < Bltc_eBEEActivity.eBEE_gateway.socketConnect.GROUPS.size(); j++) {
                        if (Bltc_eBEEActivity.eBEE_gateway.socketConnect.GROUPS.get(j).groupId == (i + 1) + 1000) {
                            groupItem.groupName = Bltc_eBEEActivity.eBEE_gateway.socketConnect.GROUPS.get(j).groupName;
                            groupItem.isPowerOn = Bltc_eBEEActivity.eBEE_gateway.socketConnect.GROUPS.get(j).isPowerOn;
                            groupItem.alert = Bltc_eBEEActivity.eBEE_gateway.socketConnect.GROUPS.get(j).alert;
                            groupItem.groupId = Bltc_eBEEActivity.eBEE_gateway.socketConnect.GROUPS.get(j).groupId;
                            hasGroup = true;
                        }
                    }
                    if (!hasGroup) {
                        groupItem.groupName = getString(R.string.group_default_group_name) + (i + 1);
                        groupItem.isPowerOn = true;
                        groupItem.alert = false;
                        groupItem.groupId = (i + 1) + 1000;
                    }
                    groupItems.add(groupItem);
                }
            } else {
                // When the gateway has no groups, all sixteen entries get the same defaults as an
                // unmatched entry.
                for(int i = 0; i < 16; i++){
                    GroupItem groupItem = new GroupItem();
                    groupItem.groupName = getString(R.string.group_default_group_name) + (i+1);
                    groupItem.isPowerOn = true;
                    groupItem.alert = false;
                    groupItem.groupId = (i + 1) + 1000;
                    groupItems.add(groupItem);
                }
            }
        }

        /**
         * A linear search where the first match wins; in group mode the argument is a group id,
         * despite the parameter name.
         */
        private void setSelectedId(int meshId){
            for(int i = 0; i < mIds.size(); i++){
                if (meshId == mIds.get(i)) {
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "id: " + mIds.get(i) + ", " + i);
                    selected = i;
                    setSelected(i, true);
                    notifyDataSetChanged();
                    break;
                }
            }
        }

        /**
         * Maps a grid position back to a mesh id or a group id.
         */
        public int getId(int pos){
            return mIds.get(pos);
        }

        /**
         * Replaces only the group list that later name and icon rebuilds read; mIds is not rebuilt
         * here.
         */
        public void setData(ArrayList<GroupItem> groupItems){
            this.groupItems = groupItems;
        }

        private ArrayList<String> getNames(int mode) {
            ArrayList<String> names = new ArrayList<>();
            if (mode == BltcSwitchSettingOptionActivity.SWITCH_SINGLE) {
                for (int i = 0; i < nodeItems.size(); i++) {
                    if (nodeItems.get(i).isOnline) {
                        // This filter must match the ones in getIcons and getIds, or names, icons
                        // and ids drift apart.
                        switch (nodeItems.get(i).typeId) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 24: //triac
                            case 26:
                                names.add(nodeItems.get(i).nodeName);
                                break;
                        }
                    }
                }
            } else {
                for (int i = 0; i < groupItems.size(); i++) {
                    names.add(groupItems.get(i).groupName);
                }
            }
            return names;
        }

        /**
         * In both modes the icon shows power state. Light types 1 and 2 get the mono bulb and
         * types 3 to 5 the RGB bulb. Groups pick on or off, plus a dimmer-low variant when alert
         * is set.
         */
        private ArrayList<Integer> getIcons(int mode) {
            ArrayList<Integer> icons = new ArrayList<>();
            if (mode == BltcSwitchSettingOptionActivity.SWITCH_SINGLE) {
                for (int i = 0; i < nodeItems.size(); i++) {
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), nodeItems.get(i).toString());
                    if (nodeItems.get(i).isOnline) {
                        switch (nodeItems.get(i).typeId) {
                            case 1:
                            case 2:
                                if (!nodeItems.get(i).isPowerOn) {
                                    icons.add(R.drawable.icon_bulb_off);
                                } else {
                                    icons.add(R.drawable.icon_bulb_mono);
                                }
                                break;

                            case 3:
                            case 4:
                            case 5:
                                if (!nodeItems.get(i).isPowerOn) {
                                    icons.add(R.drawable.icon_bulb_off);
                                } else {
                                    icons.add(R.drawable.icon_bulb_rgb);
                                }
                                break;

                            case 24: //triac
                            case 26:
                                if (!nodeItems.get(i).isPowerOn) {
                                    icons.add(R.drawable.icon_triac_off);
                                } else {
                                    // This is the node's own wMode, not the activity's; values
                                    // other than 1, 2 and 5 fall back to the single icon.
                                    switch (nodeItems.get(i).wMode) {
                                        case 1:
                                            icons.add(R.drawable.icon_triac_single);
                                            break;

                                        case 2:
                                            icons.add(R.drawable.icon_triac_double);
                                            break;

                                        case 5:
                                            icons.add(R.drawable.icon_triac_four);
                                            break;

                                        default:
                                            icons.add(R.drawable.icon_triac_single);
                                            break;
                                    }
                                }
                                break;
                        }
                    }
                }
            } else {
                for (int i = 0; i < groupItems.size(); i++) {
                    if (!groupItems.get(i).isPowerOn) {
                        if (groupItems.get(i).alert) {
                            icons.add(R.drawable.icon_group_off_with_dimmer_low);
                        } else {
                            icons.add(R.drawable.icon_group_off);
                        }
                    } else {
                        if (groupItems.get(i).alert) {
                            icons.add(R.drawable.icon_group_on_with_dimmer_low);
                        } else {
                            icons.add(R.drawable.icon_group_on);
                        }
                    }
                }
            }
            return icons;
        }

        private ArrayList<Integer> getIds(int mode) {
            ArrayList<Integer> ids = new ArrayList<>();
            if (mode == BltcSwitchSettingOptionActivity.SWITCH_SINGLE) {
                for (int i = 0; i < nodeItems.size(); i++) {
                    if (nodeItems.get(i).isOnline) {
                        switch (nodeItems.get(i).typeId) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 24: //triac
                            case 26:
                                ids.add(nodeItems.get(i).meshId);
                                break;
                        }
                    }
                }
            } else {
                // Group ids are the generated 1001 to 1016, in order.
                for (int i = 0; i < groupItems.size(); i++) {
                    ids.add(groupItems.get(i).groupId);
                }
            }
            return ids;
        }

        @Override
        public void notifyDataSetChanged() {
            // Rebuilds icons and names so that power changes show; mIds stays as built at
            // construction. It reads the activity's wMode, the same value that was passed to the
            // constructor.
            mIcons = getIcons(wMode);
            mNames = getNames(wMode);
            setData(mIcons, mNames);

            // Marks the index saved by setSelectedId again, not the last clicked cell.
            setSelected(selected, true);
            super.notifyDataSetChanged();
        }
    }

    /**
     * Single choice: clears every mark, marks the clicked cell and stores its id in
     * selectedIds[0]. The adapter's selected field is left unchanged here.
     */
    private BltcIconListAdapter.OnItemClickListener onItemClickListener = new BltcIconListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            adapter.clearAllSelect();
            adapter.setSelected(position, true);
            selectedIds[0] = adapter.getId(position);
        }
    };
}
