/*
 * Lets the user pick one of 16 lighting groups for each of four remote buttons. selectButton is
 * the button being edited, and selectedIds holds one group id per button. Tapping a button redraws
 * the icons and highlights that button's stored group in the grid. Tapping a grid cell overwrites
 * that button's entry. onResume copies the node's settingIds and builds a fresh adapter; the
 * adapter and selectedIds exist only after onResume has found a socket connection. Save writes the
 * ids back to the node and finishes with RESULT_OK, and sendRemodeGroup then blocks repeat saves
 * and makes later gateway notifications open the completion screen.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcRemoteControlSettingActivity extends Bltc_eBEEActivity implements View.OnClickListener{

    /**
     * UI Widget
     */
    private ImageView imgBack;
    private GridView gridLight;
    /**
     * Four views; index i matches index i of the three Integer arrays below.
     */
    private ImageView[] imgRemoteButtons;
    private TextView buttonSave, buttonCancel;

    /**
     * Data source
     */
    private final Integer[] remoteButtonImageIds = {R.id.image_remote_button1,R.id.image_remote_button2,R.id.image_remote_button3,R.id.image_remote_button4};
    private final Integer[] remoteButtonImages = {R.drawable.icon_remote_button1,R.drawable.icon_remote_button2,R.drawable.icon_remote_button3,R.drawable.icon_remote_button4};
    private final Integer[] remoteButtonPressImages = {R.drawable.icon_remote_button1_press,R.drawable.icon_remote_button2_press,R.drawable.icon_remote_button3_press,R.drawable.icon_remote_button4_press};

    /**
     * Object
     */
    private NodeItem nodeItem;
    private BltcRemoteControlListAdapter adapter;

    /**
     * Variable
     */
    private int meshId;
    /**
     * Set to true once by saveRemoteButton. After that, further saves are ignored and gateway
     * notifications open the completion screen.
     */
    private boolean sendRemodeGroup;
    /**
     * Index 0..3 of the remote button being edited; it is also the index into selectedIds.
     */
    private int selectButton;
    /**
     * One group id per button, copied from nodeItem.settingIds, so its length equals settingIds'
     * length.
     */
    private Integer[] selectedIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_remote_control_setting);

        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID,0);

        //Variable
        sendRemodeGroup = false;

        //Find Widget
        imgBack = (ImageView) findViewById(R.id.image_back);

        gridLight = (GridView) findViewById(R.id.grid_list_setting);

        imgRemoteButtons = new ImageView[4];
        for(int i=0; i<imgRemoteButtons.length; i++) {
            // The Runnable captures the loop index, so it needs a final copy.
            final int pos = i;
            imgRemoteButtons[pos] = (ImageView) findViewById(remoteButtonImageIds[pos]);
            imgRemoteButtons[pos].setOnClickListener(this::onClick);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imgRemoteButtons[pos].setImageResource(remoteButtonImages[pos]);
                }
            });
        }

        buttonSave = (TextView) findViewById(R.id.button_save);
        buttonCancel = (TextView) findViewById(R.id.button_cancel);

        //Init Setting
        imgBack.setOnClickListener(this::onClick);

        buttonSave.setOnClickListener(this::onClick);
        buttonCancel.setOnClickListener(this::onClick);

        // Button 0 starts as the edited button and is drawn with its pressed icon.
        selectButton = 0;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imgRemoteButtons[selectButton].setImageResource(remoteButtonPressImages[selectButton]);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(eBEE_gateway != null) {
            if(eBEE_gateway.socketConnect != null) {
                nodeItem =  eBEE_gateway.socketConnect.getNodeItem(meshId);

                // The copy is made element by element, so grid edits leave settingIds untouched
                // until Save assigns this array to the node.
                selectedIds = new Integer[nodeItem.settingIds.length];
                for(int i=0; i<nodeItem.settingIds.length; i++){
                    selectedIds[i] = nodeItem.settingIds[i];
                }

                // A new adapter is built on every resume, which rebuilds the 16-group list from
                // the gateway's current GROUPS.
                adapter = new BltcRemoteControlListAdapter(BltcRemoteControlSettingActivity.this);
                adapter.setOnItemClickListeners(onItemClickListener);
                gridLight.setAdapter(adapter);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Highlights the group already assigned to the current button;
                        // setSelectedId changes nothing when the id is not one of the 16 group
                        // ids.
                        adapter.setSelectedId(selectedIds[selectButton]);
                    }
                });
            }
        }
    }

    @Override
    protected void ebee_notifyChange(String did, boolean isOnline) {
        super.ebee_notifyChange(did, isOnline);
        if(did.equals(eBEE_gateway.mDID)) {
            // Before Save these notifications leave the screen alone.
            if(sendRemodeGroup){
                startCompleted();
            }
        }
    }

    @Override
    protected void ebee_notifyTriggerListen(String did, int type) {
        super.ebee_notifyTriggerListen(did, type);
        if(did.equals(eBEE_gateway.mDID)) {
            if(sendRemodeGroup){
                startCompleted();
            }
        }
    }

    private void startCompleted() {
        Intent intent = new Intent(BltcRemoteControlSettingActivity.this, BltcPeripheralSettingCompletedActivity.class);
        intent.putExtra("TYPE", 12);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back :
                onBackPressed();
                break;
            case R.id.image_remote_button1 :
                setRemoteButton(0);
                break;
            case R.id.image_remote_button2 :
                setRemoteButton(1);
                break;
            case R.id.image_remote_button3 :
                setRemoteButton(2);
                break;
            case R.id.image_remote_button4 :
                setRemoteButton(3);
                break;
            case R.id.button_save :
                saveRemoteButton();
                break;
            case R.id.button_cancel :
                onBackPressed();
                break;
        }
    }

    /**
     * Single-select: clears every mark, marks the tapped cell and records that cell's group id for
     * the current button. For example, with the second button selected (index 1), tapping position
     * 4 stores 1005 in selectedIds[1] when the default ids are in use.
     */
    private BltcIconListAdapter.OnItemClickListener onItemClickListener = new BltcIconListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            adapter.clearAllSelect();
            adapter.setSelected(position,true);
            selectedIds[selectButton] = adapter.getId(position);
        }
    };

    /**
     * onClick runs on the UI thread, so these posts run in order: all four icons are reset first,
     * then only pos gets the pressed icon and the grid shows that button's stored group.
     */
    private void setRemoteButton(final int pos) {
        selectButton = pos;
        for(int i=0; i<imgRemoteButtons.length; i++) {
            final int index = i;
            runOnUiThread(() -> imgRemoteButtons[index].setImageResource(remoteButtonImages[index]));
        }
        runOnUiThread(() -> {
            adapter.setSelectedId(selectedIds[pos]);
            imgRemoteButtons[pos].setImageResource(remoteButtonPressImages[pos]);
        });
    }

    private void saveRemoteButton() {
        if(!sendRemodeGroup){
            sendRemodeGroup = true;
            // Assigns the array reference itself, so nodeItem.settingIds and selectedIds now point
            // to the same array.
            nodeItem.settingIds = selectedIds;
            startRemoteSettingOption();
        }
    }

    private void startRemoteSettingOption() {
        // RESULT_OK is returned without a data Intent; the new ids travel only through the shared
        // nodeItem.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Grid adapter over 16 groups; mIcons, mNames and mIds are parallel lists indexed by grid
     * position.
     */
    private class BltcRemoteControlListAdapter extends BltcIconListAdapter {
        private ArrayList<String> mNames;
        private ArrayList<Integer> mIcons;
        private ArrayList<Integer> mIds;
        private ArrayList<GroupItem> groupItems;
        /**
         * Position last matched by setSelectedId; notifyDataSetChanged marks it again on every
         * refresh.
         */
        private int selected;

        public BltcRemoteControlListAdapter(@NonNull Context context) {
            super(context);
            setSelectedMode(SelectMode.SINGLE_SELECT);
            setSelectedIcon(R.drawable.icon_mark_plus);
            setItemType(ItemType.GRIDVIEW);

            groupItems = new ArrayList<GroupItem>();
            // init default data
            defaultGroups();
            mIcons = getGroupIcons();
            mNames = getGroupNames();
            mIds = getGroupIds();
            setData(mIcons, mNames);
            setShowSelectedIcon(true);
        }

        /**
         * Always yields 16 entries with ids 1001..1016. When GROUPS is not empty, each slot copies
         * name, power and alert from a gateway group with the same id, and the last match wins if
         * several match. Unmatched slots get the default name plus the slot number, power on and
         * no alert. For example, slot i=2 looks for id 1003 and by default is named with suffix 3.
         */
        private void defaultGroups() {
            if(eBEE_gateway.socketConnect.GROUPS.size() > 0){
                for (int i = 0; i < 16; i++) {
                    GroupItem groupItem = new GroupItem();
                    boolean isFind = false;
                    for(int j=0; j<eBEE_gateway.socketConnect.GROUPS.size(); j++){
                        if(eBEE_gateway.socketConnect.GROUPS.get(j).groupId == i+1+1000){
                            groupItem.groupName = eBEE_gateway.socketConnect.GROUPS.get(j).groupName;
                            groupItem.isPowerOn = eBEE_gateway.socketConnect.GROUPS.get(j).isPowerOn;
                            groupItem.alert = eBEE_gateway.socketConnect.GROUPS.get(j).alert;
                            groupItem.groupId = eBEE_gateway.socketConnect.GROUPS.get(j).groupId;
                            isFind = true;
                        }
                    }
                    if(!isFind){
                        groupItem.groupName = getString(R.string.group_default_group_name) + (i+1);
                        groupItem.isPowerOn = true;
                        groupItem.alert = false;
                        groupItem.groupId = i+1+1000;
                    }
                    groupItems.add(groupItem);
                }
            }else{
                for (int i = 0; i < 16; i++) {
                    GroupItem groupItem = new GroupItem();
                    groupItem.groupName = getString(R.string.group_default_group_name) + (i+1);
                    groupItem.isPowerOn = true;
                    groupItem.alert = false;
                    groupItem.groupId = i+1+1000;
                    groupItems.add(groupItem);
                }
            }
        }

        /**
         * Returns the id at the first selected position, or -1 when nothing is selected.
         */
        public int getSelectedId(){
            int id = -1;
            for(int i=0; i < mIds.size(); i++) {
                if (isSelected(i)) {
                    id = mIds.get(i);
                    break;
                }
            }
            return id;
        }

        /**
         * Linear search over mIds: the first match is remembered in selected, marked and
         * refreshed, and the search stops there.
         */
        public void setSelectedId(int id){
            for(int i=0; i < mIds.size(); i++){
                if(id == mIds.get(i)) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "id: " + mIds.get(i) + ", " + i);
                    selected = i;
                    setSelected(i, true);
                    notifyDataSetChanged();
                    break;
                }
            }
        }

        public int getId(int position) {
            return mIds.get(position);
        }

        /**
         * Replaces only groupItems. mIds stays as built in the constructor, while the next
         * notifyDataSetChanged rebuilds icons and names from the new list.
         */
        public void setData(ArrayList<GroupItem> _GroupItems) {
            this.groupItems = _GroupItems;
        }

        private ArrayList<String> getGroupNames() {
            ArrayList<String> groupNames = new ArrayList<String>();
            for (int i=0; i<groupItems.size(); i++) {
                groupNames.add(groupItems.get(i).groupName);
            }
            return groupNames;
        }

        /**
         * Picks one of four icons from isPowerOn and alert: off or on, each with or without the
         * dimmer-low variant when alert is set.
         */
        private ArrayList<Integer> getGroupIcons() {
            ArrayList<Integer> groupIcons = new ArrayList<Integer>();
            for (int i=0; i<groupItems.size(); i++) {
                if (!groupItems.get(i).isPowerOn) {
                    if (groupItems.get(i).alert) {
                        groupIcons.add(R.drawable.icon_group_off_with_dimmer_low);
                    } else {
                        groupIcons.add(R.drawable.icon_group_off);
                    }
                } else {
                    if (groupItems.get(i).alert) {
                        groupIcons.add(R.drawable.icon_group_on_with_dimmer_low);
                    } else {
                        groupIcons.add(R.drawable.icon_group_on);
                    }
                }
            }
            return groupIcons;
        }

        private ArrayList<Integer> getGroupIds() {
            ArrayList<Integer> groupIds = new ArrayList<Integer>();
            for (int i=0; i<groupItems.size(); i++) {
                groupIds.add(groupItems.get(i).groupId);
            }
            return groupIds;
        }

        @Override
        public void notifyDataSetChanged() {
            mIcons = getGroupIcons();
            mNames = getGroupNames();
            setData(mIcons, mNames);
            setSelected(selected, true);
            super.notifyDataSetChanged();
        }
    }
}
