/*
 * Shows the gateway's groups as an icon grid with names and no selection. Each icon is picked from
 * the group's power state and alert flag. notifyDataSetChanged rebuilds both lists from groupItems
 * before refreshing. setData(list) only swaps the source list and schedules a debug dump of it.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcGroupsIconListAdapter extends BltcIconListAdapter {
    private GatewayItem gatewayItem;
    private ArrayList<GroupItem> groupItems;
    private ArrayList<Integer> mIcons;
    private ArrayList<String> mNames;
    private boolean isAllOn;

    private Handler handler = new Handler();

    public BltcGroupsIconListAdapter(@NonNull Context context, GatewayItem gatewayItem) {
        super(context);

        this.gatewayItem = gatewayItem;

        groupItems = gatewayItem.socketConnect.GROUPS;

        mIcons = getGroupIcons();
        mNames = getGroupNames();

        super.setData(mIcons, mNames);
        super.setShowSelectedIcon(false);
        super.setSelectedMode(SelectMode.NO_SELECT);
    }

    /**
     * Replaces the source list without rebuilding the icons or names, so a later
     * notifyDataSetChanged is needed to show the change. Removing the pending log before posting
     * means several calls within 10 ms produce one dump.
     */
    public void setData(ArrayList<GroupItem> groupItems) {
        this.groupItems = groupItems;
        handler.removeCallbacks(showLog);
        handler.postDelayed(showLog, 10);
    }

    private ArrayList<String> getGroupNames() {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < groupItems.size(); i++) {
            names.add(groupItems.get(i).groupName);
        }
        return names;
    }

    private ArrayList<Integer> getGroupIcons() {
        ArrayList<Integer> icons = new ArrayList<>();
        for (int i = 0; i < groupItems.size(); i++) {
            // There are four icon cases: off or on, each with or without alert. For example, a
            // powered-off group with alert set gets the off-with-dimmer-low icon.
            if (!groupItems.get(i).isPowerOn) {
                if (groupItems.get(i).alert) {
                    icons.add(R.drawable.icon_group_off_with_dimmer_low);
                } else icons.add(R.drawable.icon_group_off);
            } else {
                if (groupItems.get(i).alert) {
                    icons.add(R.drawable.icon_group_on_with_dimmer_low);
                } else icons.add(R.drawable.icon_group_on);
            }
        }
        return icons;
    }


    @Override
    public void notifyDataSetChanged() {
        mIcons = getGroupIcons();
        mNames = getGroupNames();

        // This calls the inherited two-list setData overload, not the one-list setData above.
        setData(mIcons, mNames);

        super.notifyDataSetChanged();
    }


    private Runnable showLog = new Runnable() {
        @Override
        public void run() {

            ShowMessenge.DbgLogWarm(BltcGroupsIconListAdapter.this.getClass().getSimpleName(), "groupItems: ");
            for (int i = 0; i < groupItems.size(); i++) {
                ShowMessenge.DbgLogWarm(BltcGroupsIconListAdapter.this.getClass().getSimpleName(), groupItems.get(i).toString());
            }
        }
    };
}
