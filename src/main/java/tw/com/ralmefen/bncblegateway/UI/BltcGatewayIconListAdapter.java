/*
 * Binds the gateway list shared through the static BltcHomeActivity.mGatewayItems and mGatewayMap
 * to list rows, drawing each gateway's picture, wifi, power, record, recording-list and BT icons
 * from its state. One OnIconClickListener per bound row routes taps by view id: to other
 * activities, to a power toggle over the gateway's socket connection, or to the remove
 * confirmation. Confirming removal runs gatewayRemove, which either flags the gateway as deleted
 * in the database or unregisters it, then reindexes the shared list and map and refreshes the P2P
 * gateway list. The list, the map and each item's mPosition must stay consistent, because rows
 * look items up by list index, then by DID, and write them back at mPosition.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.ExternalStorage.ExternalStorage;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.httpDigest.WebAPIUnreg;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;
import tw.com.ralmefen.libebeenetgw.ebeeNetGW;

public class BltcGatewayIconListAdapter extends BaseAdapter {

    public static boolean first = true;
    private Context mContext;
    private Handler mHandler;
    private LayoutInflater mInflater;
    /**
     * Holds one flag per list position; true makes that row's remove overlay visible.
     * gatewayRemove and the confirm dialog clear entries by position.
     */
    private ArrayList<Boolean> isShowRemoveIcon;
    /**
     * Created anew in showRemoveMessange and dismissed at the end of gatewayRemove, so
     * gatewayRemove depends on showRemoveMessange having run first.
     */
    private BltcBusyDialog busyDialog;
    private BltcDialogConfirm dialogConfirm;
    private String alertDevice;
    private String alertPasswordError;
    private DBItem dbItem;
    private EBEEDB eBEEDB;

    /**
     * Created on the thread that builds the adapter, so the dialog show and dismiss calls posted
     * here run on that thread's looper, in the order they were posted.
     */
    public Handler handler = new Handler();
    /**
     * Starts true and flips on each refresh made while offline, choosing which wifi state
     * notifyDataSetChanged writes.
     */
    private boolean retry;

    public BltcGatewayIconListAdapter(@NonNull Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        retry = true;
        alertDevice = mContext.getResources().getString(R.string.ebee_alert_check_device);
        alertPasswordError = mContext.getResources().getString(R.string.gateway_setting_alert_gateway_password_error);
        dialogConfirm = new BltcDialogConfirm(mContext);
        eBEEDB = new EBEEDB(mContext);
        dbItem = new DBItem();
        // Ensures the shared list exists, since getCount, getView and the removal code all
        // dereference it without checks.
        if (BltcHomeActivity.mGatewayItems == null) {
            BltcHomeActivity.mGatewayItems = new ArrayList<>();
        }
        if (BltcHomeActivity.mGatewayItems != null) {
            mHandler = new Handler();
            // After 300 ms, passes the shared list to setData if it has entries; setData only
            // stores the reference and does not refresh the rows.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (BltcHomeActivity.mGatewayItems.size() > 0)
                        setData(BltcHomeActivity.mGatewayItems);
                }

            }, 300);
            // Starts with one flag per gateway at construction time; getView adds flags for later
            // gateways. getView and the remove dialog index it by list position.
            isShowRemoveIcon = new ArrayList<Boolean>();
            for (int i=0; i<BltcHomeActivity.mGatewayItems.size(); i++) {
                isShowRemoveIcon.add(false);
            }
        }
    }

    /**
     * Replaces the shared static list for every user of BltcHomeActivity.mGatewayItems; callers
     * must call notifyDataSetChanged themselves, as gatewayRemove does.
     */
    public void setData(@NonNull ArrayList<GatewayItem> items) {
        BltcHomeActivity.mGatewayItems = items;
    }

    @Override
    public int getCount() {
        return BltcHomeActivity.mGatewayItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the gateway's name string, not the GatewayItem.
        return BltcHomeActivity.mGatewayItems.get(position).mName;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (BltcHomeActivity.mGatewayItems.size() == 0)
            return convertView;

        GatewayItem g;
        // The map keyed by DID is the source of the state that is drawn; every DID in the list
        // needs a map entry, or g is null here.
        g = BltcHomeActivity.mGatewayMap.get(BltcHomeActivity.mGatewayItems.get(position).mDID);
        // Binding clears the item's recycle point and runnable, then writes it back at
        // g.mPosition, so mPosition must equal its list index or the wrong slot is overwritten.
        g.mRecyclePoint = -1;
        g.mGatewayRecycleRunnable = null;
        BltcHomeActivity.mGatewayMap.put(g.mDID, g);
        BltcHomeActivity.mGatewayItems.set(g.mPosition, g);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_gateway_list, null);
        }
        // A single listener, fixed to this position, serves the row and every icon; onClick tells
        // the icons apart by view id.
        OnIconClickListener onClick = new OnIconClickListener(position);

        convertView.setOnClickListener(null);
        convertView.setOnClickListener(onClick);
        // The tag records which gateway DID the possibly recycled row view now shows.
        convertView.setTag(g.mDID);

        ImageView gateway_icon;
        gateway_icon = (ImageView) convertView.findViewById(R.id.image_gateway_view);
        ExternalStorage externalStorage = new ExternalStorage();
        // Prefers a cached picture named after the MAC plus ".jpg" in the app cache dir; otherwise
        // uses a default drawable chosen by mType (nonzero gives the lamp icon, 0 the gateway
        // icon) and stores it on the item with setView. Exceptions are printed so the rest of the
        // row still binds.
        try {
            if (externalStorage.checkCacheFileExist(mContext.getCacheDir().getPath(), g.mMac + ".jpg")) {
                gateway_icon.setImageBitmap(externalStorage.getCacheFile(mContext.getCacheDir().getPath(), g.mMac + ".jpg"));
            }
            else {
                if (g.mType != 0) {
                    g.setView(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_cmlamp_view));
                    gateway_icon.setImageResource(R.drawable.icon_cmlamp_view);
                }
                else {
                    g.setView(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_gateway_view));
                    gateway_icon.setImageResource(R.drawable.icon_gateway_view);
                }
            }
            gateway_icon.setOnClickListener(onClick);
        }catch (Exception e){
            e.printStackTrace();
        }
        ImageView gateway_wifi;
        gateway_wifi = (ImageView) convertView.findViewById(R.id.image_wifi);
        gateway_wifi.setOnClickListener(onClick);
        // Maps mWifi 0, 1 and 2 to icons. Only when P2P is connected without a password error does
        // 1 show the connecting icon; otherwise 1 shows the plain wifi icon. Any other value
        // leaves the recycled view's previous image.
        if (g.mP2PConnect && !g.mPasswordError) {
            switch (g.mWifi) {
                case 0:
                    gateway_wifi.setImageResource(R.drawable.icon_wifi);
                    break;
                case 1:
                    gateway_wifi.setImageResource(R.drawable.icon_wifi_connecting);
                    break;
                case 2:
                    gateway_wifi.setImageResource(R.drawable.icon_wifi_no_connected);
                    break;
            }
        }
        else {
            switch (g.mWifi) {
                case 0:
                    gateway_wifi.setImageResource(R.drawable.icon_wifi);
                    break;
                case 1:
                    gateway_wifi.setImageResource(R.drawable.icon_wifi);
                    break;
                case 2:
                    gateway_wifi.setImageResource(R.drawable.icon_wifi_no_connected);
                    break;
            }
        }
        ImageView gatewayPower;
        gatewayPower = (ImageView) convertView.findViewById(R.id.image_power);
        gatewayPower.setOnClickListener(onClick);
        // The power icon reflects state only when mWifi is 1, P2P is connected and the password is
        // accepted. Pending values come first: 2 (switching on) and 3 (switching off), as set by
        // onClick. Then night light, event light or mPower 1 show pressed, and 0 shows plain.
        // Example: mPower 1 with mNightLight false gives cl_power_press.
        if (g.mWifi == 1 && !g.mPasswordError && g.mP2PConnect) {
            if (g.mPower == 2) {
                gatewayPower.setImageResource(R.drawable.cl_power_change);
            }
            else if (g.mPower == 3) {
                gatewayPower.setImageResource(R.drawable.cl_power_press_change);
            }
            else if (g.mNightLight) {
                gatewayPower.setImageResource(R.drawable.cl_power_press);
            }
            else if (g.mEventLightON) {
                gatewayPower.setImageResource(R.drawable.cl_power_press);
            }
            else if (g.mPower == 1) {
                gatewayPower.setImageResource(R.drawable.cl_power_press);
            }
            else if (g.mPower == 0) {
                gatewayPower.setImageResource(R.drawable.cl_power);
            }
        }
        else
            gatewayPower.setImageResource(R.drawable.cl_power);


        RelativeLayout removeLayout = (RelativeLayout) convertView.findViewById(R.id.layout_item_remove);
        ImageView removeButton =  (ImageView) convertView.findViewById(R.id.image_item_remove);
        removeButton.setOnClickListener(onClick);
        // Grows the flag list for gateways added after construction so get(position) stays in
        // range; new rows start hidden.
        while (isShowRemoveIcon.size() <= position) {
            isShowRemoveIcon.add(false);
        }
        if (isShowRemoveIcon.get(position)) {
            removeLayout.setVisibility(View.VISIBLE);
        }
        else {
            removeLayout.setVisibility(View.INVISIBLE);
        }

        ImageView record = (ImageView) convertView.findViewById(R.id.image_record);
        // The record icon is active only when events are enabled and the gateway is reachable
        // (wifi 1, P2P connected, no password error).
        if (g.mEventEnable && g.mWifi == 1 && !g.mPasswordError && g.mP2PConnect)
            record.setImageResource(R.drawable.cl_record);
        else
            record.setImageResource(R.drawable.cl_record_nopress);
        record.setOnClickListener(onClick);

        ImageView rec_list = (ImageView) convertView.findViewById(R.id.image_rec_list);
        if (g.mP2PConnect && g.mWifi == 1 && !g.mPasswordError) {
            // Shows the SD error icon when the SD status is not "SD_MOUNT" and mVideoStatus is
            // nonzero. Otherwise "REC_START" and "REC_STOP" pick the icon, and any other status
            // keeps the recycled image. Both status strings must be non-null, because equals is
            // called on them.
            if (!g.mSDStatus.equals("SD_MOUNT") && g.mVideoStatus != 0) {
                rec_list.setImageResource(R.drawable.cl_rec_list_sd_error);
            }
            else {
                if (g.mRecordStatus.equals("REC_START")) {
                    rec_list.setImageResource(R.drawable.cl_rec_list_press);
                }
                else if (g.mRecordStatus.equals("REC_STOP"))
                    rec_list.setImageResource(R.drawable.cl_rec_list_nonpress);
            }
        }
        else {
            rec_list.setImageResource(R.drawable.cl_rec_list_nonpress);
        }
        rec_list.setOnClickListener(onClick);

        ImageView setting = (ImageView) convertView.findViewById(R.id.image_setting);
        setting.setOnClickListener(onClick);

        // Uses the same reachability test as the power icon: wifi 1, no password error, P2P
        // connected.
        ImageView bt = (ImageView) convertView.findViewById(R.id.image_BT);
        if (g.mWifi == 1 && !g.mPasswordError && g.mP2PConnect)
            bt.setImageResource(R.drawable.cl_bt);
        else
            bt.setImageResource(R.drawable.cl_bt_no_connect);
        bt.setOnClickListener(onClick);
        TextView gateway_name;
        gateway_name = (TextView) convertView.findViewById(R.id.gateway_name);
        gateway_name.setText(g.mName);

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Without network, gateways alternate between the "no connection" and idle wifi states
        if (!eBEEApplication.isNetworkConnect) {
            if (retry) {
                for (int i = 0; i < BltcHomeActivity.mGatewayItems.size(); i++) {
                    GatewayItem g;
                    g = BltcHomeActivity.mGatewayMap.get(BltcHomeActivity.mGatewayItems.get(i).mDID);
                    g.mWifi = 2;
                    g.mPower = 0;
                    BltcHomeActivity.mGatewayItems.set(i, g);
                    BltcHomeActivity.mGatewayMap.put(g.mDID, g);
                }
            }
            else {
                for (int i = 0; i < BltcHomeActivity.mGatewayItems.size(); i++) {
                    GatewayItem g;
                    g = BltcHomeActivity.mGatewayMap.get(BltcHomeActivity.mGatewayItems.get(i).mDID);
                    g.mWifi = 0;
                    g.mPower = 0;
                    BltcHomeActivity.mGatewayItems.set(i, g);
                    BltcHomeActivity.mGatewayMap.put(g.mDID, g);
                }
            }
            retry ^= true;
        }
        super.notifyDataSetChanged();
    }

    /**
     * Captures the position at bind time and resolves the gateway from the map at tap time, so it
     * acts on whatever gateway now holds that index.
     */
    private class OnIconClickListener implements View.OnClickListener {
        private int mPosition;

        public OnIconClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            GatewayItem g;
            g = BltcHomeActivity.mGatewayMap.get(BltcHomeActivity.mGatewayItems.get(mPosition).mDID);
            ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "OnClick " +
                "mPosition=" + mPosition + ", socketConnect: " + g.socketConnect + ", mWifi:" +
                g.mWifi + ", mP2PConnect: " + g.mP2PConnect + ", mPasswordError:" + g.mPasswordError);

            // Settings and remove work in any connection state. Other taps give the password toast
            // first, then the check-device toast when wifi is 0 or 2 or P2P is down. They act only
            // if socketConnect is non-null; otherwise the tap does nothing.
            if (v.getId() == R.id.image_setting) {
                startGatewaySetting(mPosition);
            } else if (v.getId() == R.id.image_item_remove) {
                showRemoveMessange(mPosition);
            }
            else if (g.mPasswordError)
                ShowMessenge.showToastMessengeLONG(mContext, alertPasswordError);
            else if (g.mWifi == 2 || g.mWifi == 0 || !g.mP2PConnect) {
                ShowMessenge.showToastMessengeLONG(mContext, alertDevice);
            }
            else if (g.socketConnect != null)
                switch (v.getId()) {
                    case R.id.image_gateway_view:
                        startGatewayView(mPosition);
                        break;

                    case R.id.image_power:
                        // In pair mode the power tap opens the home activity's pair-mode config.
                        // Otherwise 1 becomes 3 and sends setNodePOW(255, false), and 0 becomes 2
                        // and sends true. While 2 or 3 is pending, further taps send nothing.
                        if (g.mIsPairMode) {
                            BltcHomeActivity.get_BltcHomeActivityInstance().showInPairModeConfig(mPosition);
                        }
                        else {
                            if (g.mPower == 1) {
                                g.mPower = 3;
                                ((ImageView) v).setImageResource(R.drawable.cl_power_press_change);
                                g.socketConnect.setNodePOW(255, false);
                            } else if (g.mPower == 0) {
                                g.mPower = 2;
                                ((ImageView) v).setImageResource(R.drawable.cl_power_change);
                                g.socketConnect.setNodePOW(255, true);
                            }
                        }

                        break;

                    case R.id.image_record:
                        startVideoSetting(mPosition);
                        break;

                    case R.id.image_rec_list:
                        startGatewayRecList(mPosition);
                        break;

                    case R.id.image_BT:
                        startBTLight(mPosition);
                        break;
                }

        }
    }

    /**
     * PORT is added only when mRTSPPort is not -1, so the view activity gets no PORT extra in that
     * case.
     */
    private void startGatewayView(int position) {
        Intent intent = new Intent();
        intent.setClass(mContext, BltcGatewayViewActivity.class);
        intent.putExtra("POSITION", position);
        if (BltcHomeActivity.mGatewayItems.get(position).mRTSPPort != -1)
            intent.putExtra("PORT", BltcHomeActivity.mGatewayItems.get(position).mRTSPPort);
        mContext.startActivity(intent);
    }

    private void startVideoSetting(int position) {
        Intent intent = new Intent();
        intent.setClass(mContext, BltcEventSetting.class);
        intent.putExtra("POSITION", position);
        mContext.startActivity(intent);
    }

    private void startGatewayRecList(int position) {
        Intent intent = new Intent();
        intent.setClass(mContext, BltcGatewayRecListActivity.class);
        intent.putExtra("POSITION", position);
        // Passes the adapter's context class name so the recording-list activity can tell where it
        // was started from.
        intent.putExtra("CALLER_NAME", mContext.getClass().getName());
        mContext.startActivity(intent);
    }

    private void startGatewaySetting(int position) {
        Intent intent = new Intent();
        intent.setClass(mContext, BltcGatewaySettingActivity.class);
        intent.putExtra("POSITION", position);
        mContext.startActivity(intent);
    }

    private void startBTLight(int position) {
        Intent intent = new Intent();
        intent.setClass(mContext, MainActivity.class);
        intent.putExtra("POSITION", position);
        mContext.startActivity(intent);
    }

    /**
     * Gateways not at wifi 1 are flagged mIsDelete, queued in the delete list and map, and handed
     * to connectP2P, and their database row is updated rather than deleted. At wifi 1 a
     * WebAPIUnreg callback is set; when invoked it deletes the row, disconnects by P2P id and
     * notifies connectP2P. Both branches remove the gateway locally at once, without waiting.
     */
    private void gatewayRemove(int position) {
        GatewayItem g;
        g = BltcHomeActivity.mGatewayMap.get(BltcHomeActivity.mGatewayItems.get(position).mDID);

        if (g.mWifi != 1) {
            g.mIsDelete = true;
            dbItem = dbItem.putGatewayItemToJSON(g);
            ShowMessenge.DbgLogWarm(getClass().getSimpleName(), dbItem.toString());
            BltcHomeActivity.mGatewayDeleteItems.add(g);
            BltcHomeActivity.mGatewayDeleteMap.put(g.mDID, g);
            ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "mGatewayDeleteItems");
            for (GatewayItem item: BltcHomeActivity.mGatewayDeleteItems)
                ShowMessenge.DbgLogWarm(getClass().getSimpleName(), item.mDID);

            eBEEApplication.connectP2P.set_delete_gateway(g);
            eBEEApplication.connectP2P.set_delete_p2p_gateways(BltcHomeActivity.mGatewayDeleteItems, 0,
                        BltcHomeActivity.mGatewayDeleteItems.size());
            boolean isUpdate = eBEEDB.update(dbItem);
            ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "update: " + isUpdate);
        }
        else {
            WebAPIUnreg webAPIUnreg = new WebAPIUnreg(g);
            webAPIUnreg.setUnregCallBack(new WebAPIUnreg.unregCallBack() {
                @Override
                public void callBack(GatewayItem gatewayItem) {
                    ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "callback did: " + gatewayItem.mDID +
                        ", cid: " + gatewayItem.mP2PID);

                    // The callback reassigns the shared dbItem field, the same field the offline
                    // branch uses.
                    dbItem = dbItem.putGatewayItemToJSON(gatewayItem);
                    ShowMessenge.DbgLogWarm(getClass().getSimpleName(), dbItem.toString());
                    boolean isDelete = eBEEDB.delete(dbItem);
                    ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "delete: " + isDelete);
                    ebeeNetGW.ebeeNetDisconnect(gatewayItem.mP2PID);
                    eBEEApplication.connectP2P.set_delete_gateway(gatewayItem);

                }

            });

        }


        isShowRemoveIcon.set(position, false);

        // Shift the positions of the following gateways down by one
        for (int i = position + 1; i < BltcHomeActivity.mGatewayItems.size(); i++) {
            GatewayItem item;
            item = BltcHomeActivity.mGatewayItems.get(i);
            item.mPosition = i - 1;

            BltcHomeActivity.mGatewayMap.put(item.mDID, item);
        }
        // Removes the list entry by object and the map entry by DID, so both containers drop the
        // gateway.
        BltcHomeActivity.mGatewayItems.remove(g);
        BltcHomeActivity.mGatewayMap.remove(g.mDID);

        for (GatewayItem item: BltcHomeActivity.mGatewayItems)
            ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "g.name: " + item.mName +
                ", wifi: " + item.mWifi);
        // Dismissal is posted after the positive button has already posted busyDialog.show(), so
        // on the same looper the show runs before this dismiss.
        handler.post(new Runnable() {

            @Override
            public void run() {
                busyDialog.dismiss();
            }
        });

        // Sends the shortened list to connectP2P, then refreshes the rows. Offline, that refresh
        // also advances the wifi-state alternation.
        eBEEApplication.connectP2P.set_p2p_gateways(BltcHomeActivity.mGatewayItems, 0,
                BltcHomeActivity.mGatewayItems.size());
        setData(BltcHomeActivity.mGatewayItems);
        notifyDataSetChanged();
    }

    /**
     * Exceptions are swallowed, so a position beyond the flags grown so far is silently ignored.
     */
    public void setShowRemoveIcon(@NonNull int position, Boolean flag) {
        try {
            isShowRemoveIcon.set(position, flag);
        }
        catch (Exception e) {
        }

    }

    /**
     * Picks the dialog wording with the same mWifi == 1 test gatewayRemove uses for its branch,
     * inserting the gateway name into the format string. A fresh busy dialog is created on each
     * call.
     */
    private void showRemoveMessange(int position) {
        busyDialog = new BltcBusyDialog(mContext);
        String alertMessage;

        GatewayItem g;
        g = BltcHomeActivity.mGatewayMap.get(BltcHomeActivity.mGatewayItems.get(position).mDID);
        if (g.mWifi == 1) {
            dialogConfirm.setTitle(mContext.getResources().getString(R.string.ebee_warning_title));
            alertMessage = String.format(mContext.getResources().getString(R.string.ebee_alert_delete), g.mName);
        }
        else {
            dialogConfirm.setTitle(mContext.getResources().getString(R.string.ebee_alert_target_offline_title));
            alertMessage = String.format(mContext.getResources().getString(R.string.ebee_alert_disconnect_delete), g.mName);
        }
        dialogConfirm.setMessage(alertMessage);
        String button_confirm = mContext.getResources().getString(R.string.button_confirm);
        String button_cancel = mContext.getResources().getString(R.string.button_cancel);

        dialogConfirm.setButtonName(button_confirm, button_cancel);
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                // Hiding the flag, dismissing the dialog and showing the busy dialog are posted,
                // while gatewayRemove runs directly in the click, so removal proceeds before those
                // posted steps run.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        isShowRemoveIcon.set(position, false);
                        dialogConfirm.dismiss();
                        busyDialog.show();
                    }
                });
                gatewayRemove(position);
            }

            @Override
            public void onNegativeButtonClick(View view) {
                // Clears the flag and refreshes so the row's remove overlay is hidden again.
                isShowRemoveIcon.set(position, false);
                notifyDataSetChanged();
                dialogConfirm.dismiss();
            }
        });
        // Posted through the handler so the dialog is shown from the adapter's looper thread.
        handler.post(new Runnable() {

            @Override
            public void run() {
                dialogConfirm.show();
            }
        });
    }
}
