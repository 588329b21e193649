/*
 * Lets the user mark groups in a multi-select grid and deletes them from the gateway one at a
 * time. Confirm gathers the selected group ids into groupIds. removeGroup deletes the matching
 * local database rows and the scenes the group owns, then sends a delete request over the gateway
 * socket. The gateway's group-deleted notification in ebee_notifyGroupDel then schedules the next
 * id, or finishes the activity after the last one. The shared index field links these steps, and a
 * busy dialog shows the percentage done.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.BltcUtil;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.BltcScene;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.SceneController;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcGroupRemoveActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    private GridView gridGroups;
    private BltcGroupRemoveListAdapter mAdapter;
    private ImageView imageBack;
    private GroupItem groupItem;
    private ArrayList<GroupItem> groupItems;
    private BltcTwoButtonBar twoButtonBar;

    private EBEEDB eBEEDB;
    private DBItem dbItem;
    /**
     * Keeps the busy dialog from being shown twice: busyShow only raises it from 0 to 1, and
     * busyDismiss only lowers it while it is above 0.
     */
    private int busyCount;
    private BltcBusyMessageDialog busyDialog;
    private ArrayList<DBItem> groupDBItems;
    /**
     * Becomes true once a deletion run starts, so a later confirm, or a second run of go from
     * another offline warning, does not add the ids again and restart the chain.
     */
    private boolean clickBtn;

    private SceneController sceneController = SceneController.getInstance();
    /**
     * Position in groupIds of the group being removed now. removeGroup writes it;
     * ebee_notifyGroupDel and showPercent read it.
     */
    private int index;
    private Handler mHandler;
    private int totalDel;
    /**
     * Ids of the selected cells in grid order. The deletion chain walks this list from index 0
     * upward.
     */
    private ArrayList<Integer> groupIds;
    private BltcDialogMessage dialogMessage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_group_remove);
        clickBtn = false;
        busyCount = 0;
        totalDel = 0;
        groupIds = new ArrayList<>();

        dialogMessage = new BltcDialogMessage(this);

        gridGroups = (GridView) findViewById(R.id.grid_list_group);
        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);
        twoButtonBar = (BltcTwoButtonBar) findViewById(R.id.two_button_bar_group_remove);
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);

        mHandler = new Handler();
        eBEEDB = new EBEEDB(this);
        dbItem = new DBItem();

        busyDialog = new BltcBusyMessageDialog(this);

        busyDialog.setMessage("");

        // The adapter and database rows are only set up when a gateway socket exists. Otherwise
        // mAdapter stays null and clickLeft returns at once.
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            groupItems = eBEE_gateway.socketConnect.GROUPS;
            mAdapter = new BltcGroupRemoveListAdapter(this);
            gridGroups.setAdapter(mAdapter);
            groupDBItems = eBEEDB.getGroupLamp();

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // If the app's background flag is set, the activity hands back a result carrying the
        // BACKSTAGE extra and closes instead of showing.
        if (eBEEApplication.isBackstage) {
            Intent it = new Intent();
            it.putExtra("BACKSTAGE", eBEEApplication.isBackstage);
            setResult(RESULT_OK, it);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the busy dialog while the activity still exists, before the superclass tears
        // it down.
        busyDismiss();
        super.onDestroy();
    }

    @Override
    protected void ebee_notifyGroupDel(String devID) {
        super.ebee_notifyGroupDel(devID);
        // Only this gateway's notifications drive the chain. With three ids, the reply for index 0
        // schedules 1, the reply for 1 schedules 2, and the reply for 2 (2 + 1 == 3) finishes the
        // activity.
        if (devID.equals(eBEE_gateway.mDID)) {
            // Remove the selected groups one after another
            if (index + 1 < groupIds.size()) {
                // Waits 500 ms after each confirmed deletion before sending the next request.
                mHandler.postDelayed(() -> removeGroup(index + 1), 500);

            } else {
                finish();

            }

        }

    }

    private String[] getNames() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < groupItems.size(); i++) {
            GroupItem g = groupItems.get(i);
            if (g != null) {
                list.add(g.groupName);
            }
        }

        return list.toArray(new String[list.size()]);
    }

    /**
     * Stores the position in the field first, because the notification handler and showPercent
     * read this.index rather than the argument. The work itself is posted to mHandler, which was
     * created in onCreate.
     */
    private void removeGroup(int index) {
        this.index = index;

        Runnable removeGroupRunnable = new Runnable() {
            @Override
            public void run() {
                if (groupIds.size() > 0) {
                    for (int i = 0; i < groupDBItems.size(); i++) {
                        // Each stored group row is parsed back into a group, and every row whose
                        // id matches the current one is deleted.
                        if (dbItem.getGroupJsonParse(groupDBItems.get(i)).groupId == groupIds.get(index)) {
                            eBEEDB.deleteById(groupDBItems.get(i));
                        }
                    }

                    // Scenes owned by the group are removed along with it.
                    for (BltcScene scene : sceneController.getScenesByOwnerId(groupIds.get(index))) {
                        sceneController.removeScene(scene);
                    }

                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), eBEE_gateway.socketConnect.getGroupItem(groupIds.get(index)).toString());
                    // The gateway's answer comes back through ebee_notifyGroupDel, which continues
                    // with the next id.
                    eBEE_gateway.socketConnect.sendGListDel(groupIds.get(index));
                    showPercent();
                }
            }
        };
        mHandler.post(removeGroupRunnable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;

        }
    }

    /**
     * Copies only the non-null groups, in order, so grid positions line up with the names and
     * icons, and getGroupItem can map a position back to its group.
     */
    private class BltcGroupRemoveListAdapter extends BltcIconListAdapter {
        private ArrayList<GroupItem> groups;

        public BltcGroupRemoveListAdapter(@NonNull Context context) {
            super(context);
            setSelectedIcon(R.drawable.icon_mark_minus);
            setSelectedMode(BltcIconListAdapter.SelectMode.MULTI_SELECT);

            ArrayList<Integer> iconIds = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();

            ArrayList<GroupItem> allGroups = eBEE_gateway.socketConnect.GROUPS;
            groups = new ArrayList<>();
            for (int i = 0; i < allGroups.size(); i++) {
                GroupItem group = allGroups.get(i);
                if (group != null) {
                    groups.add(group);
                    names.add(group.groupName);

                    // The icon reflects the group's current power state.
                    if (group.isPowerOn) {
                        iconIds.add(R.drawable.icon_group_on);
                    } else {
                        iconIds.add(R.drawable.icon_group_off);
                    }
                }
            }
            super.setData(iconIds, names);

        }

        public GroupItem getGroupItem(int position) {
            return groups.get(position);
        }

    }

    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        // Collects the selected ids and counts them. If none are selected it shows a warning.
        // Otherwise it starts deleting at index 0, locks further runs and shows the busy dialog.
        final Runnable go = new Runnable() {
            @Override
            public void run() {
                if (!clickBtn) {
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        if (mAdapter.isSelected(i)) {
                            groupIds.add(mAdapter.getGroupItem(i).groupId);
                        }

                    }
                    totalDel = groupIds.size();
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "groupIds: " + groupIds);
                    if (totalDel == 0) {
                        showDelError();
                    } else {
                        removeGroup(0);
                        clickBtn = true;
                        busyShow();
                    }
                }
            }

        };

        // Leaves the screen. Used by the cancel button and as the declining choice in the offline
        // warning.
        final Runnable noGo = () -> onBackPressed();

        @Override
        public void clickLeft() {
            if (mAdapter == null) {
                return;
            }
            // Each selected group that has an offline member gets its own warning dialog, which
            // runs go or noGo. In that case go is not run directly, and it runs only when the user
            // chooses it.
            boolean hasOffLine = false;
            for (int i = 0; i < mAdapter.getCount(); i++) {
                if (mAdapter.isSelected(i)) {
                    GroupItem group = mAdapter.getGroupItem(i);
                    NodeItem node = group.getOffLine();
                    if (node != null) {
                        BltcUtil.showGroupMemberOffLineWarning(BltcGroupRemoveActivity.this, group.groupName, node.nodeName, go, noGo);
                        hasOffLine = true;
                    }
                }
            }

            if (!hasOffLine) {
                go.run();
            }


        }

        @Override
        public void clickRight() {
            noGo.run();
        }

    };

    private void busyShow() {
        if (!this.isFinishing()) {
            if (busyCount == 0) {
                busyCount++;
                runOnUiThread(() -> busyDialog.show());
            }
        }
    }

    private void busyDismiss() {
        if (busyDialog != null) {
            if (busyCount > 0) {
                busyCount--;
                runOnUiThread(() -> busyDialog.dismiss());
            }
        }
    }


    private void showPercent() {

        // The cast to float comes before the division, so the result is not truncated to 0. For
        // example, index 1 of 4 ids gives (2 / 4) * 100 = 50, shown as "50%".
        float f = ((float) (index + 1) / groupIds.size()) * 100;
        runOnUiThread(() -> busyDialog.setMessage((int) f + "%"));

    }

    /**
     * Warns that no group was chosen. The dialog is shown only while the activity is not
     * finishing.
     */
    private void showDelError() {
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.group_label_chose_group_remove));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(v -> runOnUiThread(() -> dialogMessage.dismiss()));
        if (!this.isFinishing()) {
            runOnUiThread(() -> dialogMessage.show());

        }
    }

}
