/*
 * Backs a list of gateway tiles and turns taps on each tile into actions on that gateway: open
 * screens, toggle power, remove it, or prompt for a password change. Each row is bound from the
 * shared static BltcHomeActivity.mGatewayItems list and mGatewayMap (keyed by DID), not from the
 * adapter's own list. Handlers write the updated GatewayItem back into both structures. Removal
 * first shows a confirm dialog, then gatewayRemove marks the item deleted, persists that through
 * EBEEDB and connectP2P, and renumbers the remaining items. While the network is down,
 * notifyDataSetChanged also rewrites every item's wifi and power state before the redraw.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;

import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.ExternalStorage.ExternalStorage;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.databinding.ItemGatewayBindingListBinding;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.httpDigest.WebAPIUnreg;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;
import tw.com.ralmefen.libebeenetgw.ebeeNetGW;

public class BltcGatewayBindingIconListAdapter extends BaseAdapter {
    private Context mContext;
    private List<GatewayItem> list;

    private OnItemLongClickListener onItemLongClickListener;
    private BltcDialogConfirm dialogConfirm;
    private BltcBusyDialog busyDialog;
    /**
     * Holds the fallback deletion work for an online gateway so the unregister callback can cancel
     * it with removeCallbacks if it runs first.
     */
    private Runnable deleteRunnable;
    /**
     * Reused for every database write; each putGatewayItemToJSON call replaces it with a record
     * built from the gateway being changed.
     */
    private DBItem dbItem;
    private EBEEDB eBEEDB;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the adapter;
     * every dialog show and dismiss goes through it.
     */
    private Handler mHandler;

    private String alertDevice;
    private String alertPasswordError;
    private String alerConnectFull;
    /**
     * Starts true and is flipped on each notifyDataSetChanged call made while offline, so the
     * offline wifi state alternates between 2 and 0.
     */
    private boolean retry;

    public interface OnItemLongClickListener {
        public void onItemLongClickListener(View view, int position);
    }

    /**
     * Resolves the alert strings once and creates the shared confirm and busy dialogs; the busy
     * dialog is not cancelable, so only the code's own dismiss calls close it.
     */
    public BltcGatewayBindingIconListAdapter(Context context, List<GatewayItem> list) {
        this.list = list;
        mContext = context;
        retry = true;

        alertDevice = mContext.getResources().getString(R.string.ebee_alert_check_device);
        alertPasswordError = mContext.getResources().getString(R.string.gateway_setting_alert_gateway_password_error);
        alerConnectFull = mContext.getResources().getString(R.string.ebee_alert_full);

        dialogConfirm = new BltcDialogConfirm(mContext);
        eBEEDB = new EBEEDB(mContext);
        dbItem = new DBItem();

        mHandler = new Handler();
        busyDialog = new BltcBusyDialog(mContext);
        busyDialog.setCancelable(false);
    }

    /**
     * Only swaps the list reference used by getCount and getItem; callers still need
     * notifyDataSetChanged to redraw.
     */
    public void setData(List<GatewayItem> items) {
        list = items;
    }

    @Override
    public GatewayItem getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids are not stable once items are removed and
        // renumbered.
        return position;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * Positions here index BltcHomeActivity.mGatewayItems rather than the adapter's own list, so
     * both must have the same length and order for getCount to match the rows drawn.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemGatewayBindingListBinding binding;
        GatewayItem gatewayItem;

        OnIconClickListener onItemClickListener = new OnIconClickListener(position);

        // Without the shared list there is nothing to bind, and null is returned instead of a
        // view.
        if (BltcHomeActivity.mGatewayItems == null) {
            return null;
        }

        // The map entry for the DID is taken as the current item, so changes other code made
        // through the map are the ones shown.
        gatewayItem = BltcHomeActivity.mGatewayMap.get(BltcHomeActivity.mGatewayItems.get(position).mDID);
        // A recycled row keeps its data binding, so the layout is inflated only when no view is
        // handed back.
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            binding = DataBindingUtil.inflate(layoutInflater, R.layout.item_gateway_binding_list, parent, false);
            convertView = binding.getRoot();
        } else {
            binding = DataBindingUtil.getBinding(convertView);
        }

        // The DID tag lets other code find this row's view for a given gateway.
        convertView.setTag(gatewayItem.mDID);

        ExternalStorage fs = new ExternalStorage();

        try {
            // A cached snapshot named after the MAC, e.g. "<mac>.jpg" in the cache dir, wins;
            // otherwise a default drawable is picked by type, with any non-zero type getting the
            // lamp icon. Errors while loading are only printed, and the row is still bound.
            if (fs.checkCacheFileExist(mContext.getCacheDir().getPath(), gatewayItem.mMac + ".jpg")) {
                gatewayItem.setView(fs.getCacheFile(mContext.getCacheDir().getPath(), gatewayItem.mMac + ".jpg"));
            } else {
                if (gatewayItem.mType != 0) {
                    gatewayItem.setView(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_cmlamp_view));
                } else {
                    gatewayItem.setView(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_gateway_view));
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        gatewayItem.setGatewaySelf();
        gatewayItem.setOnClickListener(onItemClickListener);
        gatewayItem.setOnLongClickListener(onItemClickListener);
        binding.setGateway(gatewayItem);

        // Resets the recycle marker and drops any pending recycle runnable each time the row is
        // bound.
        gatewayItem.mRecyclePoint = -1;
        gatewayItem.mGatewayRecycleRunnable = null;
        // Writes the item back to both shared structures, the list at the item's own mPosition,
        // which is assumed to equal its index.
        BltcHomeActivity.mGatewayMap.put(gatewayItem.mDID, gatewayItem);
        BltcHomeActivity.mGatewayItems.set(gatewayItem.mPosition, gatewayItem);

        return binding.getRoot();
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    /**
     * One instance per bound row captures the position at bind time and serves both click and long
     * click.
     */
    private class OnIconClickListener implements View.OnClickListener, View.OnLongClickListener {
        private int mPosition;

        public OnIconClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            onClickEvent(v, mPosition, false);
        }

        @Override
        public boolean onLongClick(View v) {
            // The long press is consumed only when a listener is registered; otherwise it returns
            // false so the view can handle it.
            if (onItemLongClickListener != null) {
                onItemLongClickListener.onItemLongClickListener(v, mPosition);
                return true;
            }
            return false;
        }
    }

    /**
     * Checks run in a fixed order: the settings and remove buttons are handled before any
     * connection checks, so they work even for an offline gateway or one with a password error.
     * Every other control first needs no password error, a gateway that is not full, wifi state 1,
     * P2P and socket both up, and a non-null socketConnect.
     */
    private void onClickEvent(View v, int position, boolean is_at_pwd_page) {
        if (BltcHomeActivity.mGatewayItems != null) {
            GatewayItem g = BltcHomeActivity.mGatewayMap.get(BltcHomeActivity.mGatewayItems.get(position).mDID);
            // With the password-page flag set, a connected gateway still using the password from
            // R.string.gateway_password gets the change-password prompt instead of the settings
            // screen.
            if (v.getId() == R.id.image_setting) {
                if (is_at_pwd_page && !g.mPasswordError && g.mSocket && (g.mWifi == 1) && g.mPassword.equals(mContext.getString(R.string.gateway_password))) {
                    showChangePasswordDialog(g);
                } else {
                    startGatewaySetting(position);
                }
                return;
            } else if (v.getId() == R.id.layout_item_remove) {
                showRemoveMessange(position);
                return;
            } else if (g.mPasswordError) {
                ShowMessenge.showToastMessengeLONG(mContext, alertPasswordError);
                return;
            } else if (g.mIsFull) {
                String msg = String.format(alerConnectFull, g.mName);
                ShowMessenge.showToastMessengeLONG(mContext, msg);
                return;
            } else if (g.mWifi == 2 || g.mWifi == 0 || !g.mP2PConnect || !g.mSocket) {
                ShowMessenge.showToastMessengeLONG(mContext, alertDevice);
                return;
            } else if (g.socketConnect == null) {
                return;
            } else if (is_at_pwd_page && g.mPassword.equals(mContext.getString(R.string.gateway_password))) {
                showChangePasswordDialog(g);
                return;
            } else {
                switch (v.getId()) {
                    case R.id.image_gateway_view:
                        // The main image opens the gateway view for non-zero types and the BT
                        // light screen for type 0.
                        if (g.mType != 0)
                            startGatewayView(position);
                        else
                            startBTLight(position);
                        break;
                    case R.id.image_BT:
                        startBTLight(position);
                        break;
                    case R.id.image_record:
                        startVideoSetting(position);
                        break;
                    case R.id.image_rec_list:
                        startGatewayRecList(position);
                        break;
                    case R.id.image_power:
                        // Pair mode and OTA mode each show their own config screen and skip the
                        // power toggle entirely.
                        if (g.mIsPairMode) {
                            BltcHomeActivity.get_BltcHomeActivityInstance().showInPairModeConfig(position);
                            break;
                        } else if (g.mIsOTAMode) {
                            BltcHomeActivity.get_BltcHomeActivityInstance().showInOTAModeConfig(position);
                            break;
                        }

                        // Power 1 goes to 3 and power 0 goes to 2, with a matching "change" icon,
                        // before the command is sent; the command then carries the inverse on/off
                        // flag. Other power values do nothing.
                        if (g.mPower == 1) {
                            if (g.mType != 0) {
                                g.mPower = 3;
                                ((ImageView) v).setImageResource(R.drawable.cl_power_press_change);
                                g.socketConnect.setNodePOW(255, false);

                            } else {
                                // For type 0 the pending state and icon change only when NODES has
                                // more than one entry, but the command is sent either way, with
                                // target 256 instead of the 255 used for other types.
                                if (g.socketConnect.NODES.size() > 1) {
                                    g.mPower = 3;
                                    ((ImageView) v).setImageResource(R.drawable.cl_power_press_change);
                                }
                                g.socketConnect.setNodePOW(256, false);
                            }
                        } else if (g.mPower == 0) {
                            if (g.mType != 0) {
                                g.mPower = 2;
                                ((ImageView) v).setImageResource(R.drawable.cl_power_change);
                                g.socketConnect.setNodePOW(255, true);

                            } else {
                                if (g.socketConnect.NODES.size() > 1) {
                                    g.mPower = 2;
                                    ((ImageView) v).setImageResource(R.drawable.cl_power_change);
                                }
                                g.socketConnect.setNodePOW(256, true);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void startGatewayView(int position) {
        BltcHomeActivity.get_BltcHomeActivityInstance().startGatewayView(position);
    }

    private void startVideoSetting(int position) {
        BltcHomeActivity.get_BltcHomeActivityInstance().startVideoSetting(position);
    }

    private void startGatewayRecList(int position) {
        BltcHomeActivity.get_BltcHomeActivityInstance().startGatewayRecList(position);
    }

    private void startGatewaySetting(int position) {
        BltcHomeActivity.get_BltcHomeActivityInstance().startGatewaySetting(position);
    }

    private void startBTLight(int position) {
        BltcHomeActivity.get_BltcHomeActivityInstance().startBTLight(position);
    }

    /**
     * Runs the same way for online and offline gateways up to the unregister step; in both cases
     * the item leaves the shared list, map and observable list immediately, while deletion
     * bookkeeping finishes now (offline) or later (online).
     */
    private void gatewayRemove(int position) {
        if (BltcHomeActivity.mGatewayItems != null) {
            // Shows the busy dialog; every path below schedules its dismissal.
            mHandler.post(() -> busyDialog.show());

            GatewayItem g = BltcHomeActivity.mGatewayMap.get(BltcHomeActivity.mGatewayItems.get(position).mDID);

            // Marks the gateway deleted, records it in the delete list and map, passes the full
            // delete list to connectP2P, updates the DB row, then dismisses the busy dialog.
            deleteRunnable = () ->{
                g.mIsDelete = true;
                dbItem = dbItem.putGatewayItemToJSON(g);
                ShowMessenge.DbgLogWarm(getClass().getSimpleName(), dbItem.toString());
                BltcHomeActivity.mGatewayDeleteItems.add(g);
                BltcHomeActivity.mGatewayDeleteMap.put(g.mDID, g);

                ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "deleteRunnable mGatewayDeleteItems");
                for(GatewayItem gw : BltcHomeActivity.mGatewayDeleteItems) {
                    ShowMessenge.DbgLogWarm(getClass().getSimpleName(), gw.mDID);
                }

                eBEEApplication.connectP2P.set_delete_gateway(g);
                eBEEApplication.connectP2P.set_delete_p2p_gateways(BltcHomeActivity.mGatewayDeleteItems, 0, BltcHomeActivity.mGatewayDeleteItems.size());

                eBEEDB.update(dbItem);
                mHandler.post(() -> busyDialog.dismiss());
            };

            // Offline: the deletion work runs inline, and the busy dialog stays up 3 seconds
            // longer.
            if (g.mWifi != 1) { //disconnect
                g.mIsDelete = true;
                dbItem = dbItem.putGatewayItemToJSON(g);
                ShowMessenge.DbgLogWarm(getClass().getSimpleName(), dbItem.toString());
                BltcHomeActivity.mGatewayDeleteItems.add(g);
                BltcHomeActivity.mGatewayDeleteMap.put(g.mDID, g);

                for(GatewayItem gw : BltcHomeActivity.mGatewayDeleteItems) {
                    ShowMessenge.DbgLogWarm(getClass().getSimpleName(), gw.mDID);
                }

                eBEEApplication.connectP2P.set_delete_gateway(g);
                eBEEApplication.connectP2P.set_delete_p2p_gateways(BltcHomeActivity.mGatewayDeleteItems, 0, BltcHomeActivity.mGatewayDeleteItems.size());
                eBEEDB.update(dbItem);
                mHandler.postDelayed(() -> busyDialog.dismiss(), 3000);

            } else { //online unreg
                // Online: the fallback deletion runs after 4 seconds unless the unregister
                // callback removes it first.
                mHandler.postDelayed(deleteRunnable, 4000);

                WebAPIUnreg webAPIUnreg = new WebAPIUnreg(g);
                // On a successful unregister, the fallback is cancelled, the DB row is deleted
                // rather than updated, and the P2P session for the item's P2P id is disconnected.
                webAPIUnreg.setUnregCallBack((item)  -> {
                    mHandler.removeCallbacks(deleteRunnable);
                    mHandler.postDelayed(() -> busyDialog.dismiss(), 3000);
                    ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "callback did: " + item.mDID + ", cid: " + item.mP2PID);
                    dbItem = dbItem.putGatewayItemToJSON(item);
                    ShowMessenge.DbgLogWarm(getClass().getSimpleName(), dbItem.toString());
                    boolean op = eBEEDB.delete(dbItem);
                    ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "delete: " + String.valueOf(op));
                    ebeeNetGW.ebeeNetDisconnect(item.mP2PID);
                    eBEEApplication.connectP2P.set_delete_gateway(item);
                });
            }

            // Shifts every later item down one slot; e.g. removing position 1 of four items gives
            // the old items 2 and 3 mPosition 1 and 2.
            for (int i = position + 1; i < BltcHomeActivity.mGatewayItems.size(); i++) {
                GatewayItem gateway = BltcHomeActivity.mGatewayItems.get(i);
                gateway.mPosition = i - 1;
                BltcHomeActivity.mGatewayMap.put(gateway.mDID, gateway);
            }

            // Position -1 marks the removed item as no longer in the list before it is dropped
            // from each shared structure.
            g.mPosition = -1;
            BltcHomeActivity.mGatewayItems.remove(g);
            BltcHomeActivity.mGatewayMap.put(g.mDID, g);
            BltcHomeActivity.mGatewayMap.remove(g.mDID);
            BltcHomeActivity.gatewayItemObservableArrayList.remove(g);

            ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "mGatewayMap");
            for(Map.Entry<String, GatewayItem> gw : BltcHomeActivity.mGatewayMap.entrySet()) {
                ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "g.did: " + gw.getKey() + ", name: " + gw.getValue().mName);
            }

            ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "mGatewayItems");
            for(GatewayItem gw : BltcHomeActivity.mGatewayItems) {
                ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "g.did: " + gw.mDID + ", name: " + gw.mName);
            }

            // Sends the remaining gateway list to connectP2P so it matches what is now shown.
            eBEEApplication.connectP2P.set_p2p_gateways(BltcHomeActivity.mGatewayItems, 0, BltcHomeActivity.mGatewayItems.size());
        }
    }

    /**
     * When the network is down, every item gets power 0 and a wifi state that alternates between
     * calls: the first offline call sets 2 (retry true), the next sets 0, then 2 again. The usual
     * redraw always follows.
     */
    @Override
    public void notifyDataSetChanged() {
        // Reads each item through the map by DID so the change lands on the shared instance, then
        // stores it back in both structures.
        if (!eBEEApplication.isNetworkConnect) {
            if (retry) {
                for (int i = 0; i < BltcHomeActivity.mGatewayItems.size(); i++) {
                    GatewayItem itm = BltcHomeActivity.mGatewayMap.get(BltcHomeActivity.mGatewayItems.get(i).mDID);
                    itm.mWifi = 2;
                    itm.mPower = 0;

                    BltcHomeActivity.mGatewayItems.set(i, itm);
                    BltcHomeActivity.mGatewayMap.put(itm.mDID, itm);
                }
            } else {
                for (int i = 0; i < BltcHomeActivity.mGatewayItems.size(); i++) {
                    GatewayItem itm = BltcHomeActivity.mGatewayMap.get(BltcHomeActivity.mGatewayItems.get(i).mDID);
                    itm.mWifi = 0;
                    itm.mPower = 0;

                    BltcHomeActivity.mGatewayItems.set(i, itm);
                    BltcHomeActivity.mGatewayMap.put(itm.mDID, itm);
                }
            }

            // Flipped only while offline, so after the network returns the next offline pass
            // resumes from the last value.
            retry = !retry;
        }
        super.notifyDataSetChanged();
    }

    /**
     * Refreshes a single gateway's image by DID using the same cache-or-default rule as getView,
     * without redrawing; the caller must notify the adapter to show it.
     */
    public void setGatewayView(String did) {
        GatewayItem g = BltcHomeActivity.mGatewayMap.get(did);
        ExternalStorage fs = new ExternalStorage();

        try {
            if (fs.checkCacheFileExist(mContext.getCacheDir().getPath(), g.mMac + ".jpg")) {
                g.setView(fs.getCacheFile(mContext.getCacheDir().getPath(), g.mMac + ".jpg"));
            }else{
                if (g.mType != 0) {
                    g.setView(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_cmlamp_view));
                }
                else {
                    g.setView(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_gateway_view));
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        BltcHomeActivity.mGatewayMap.put(g.mDID, g);
        // Writes the item back at its own mPosition, which must still be a valid index in the
        // shared list.
        BltcHomeActivity.mGatewayItems.set(g.mPosition, g);
    }

    /**
     * The shared confirm dialog is reconfigured on every call, replacing any listener left by the
     * password prompt.
     */
    private void showRemoveMessange(int position) {
        GatewayItem g = BltcHomeActivity.mGatewayMap.get(BltcHomeActivity.mGatewayItems.get(position).mDID);
        final String title;
        final String warning;

        // An online gateway (wifi 1) gets the plain delete warning; any other state gets the
        // offline title and disconnect warning, both formatted with the gateway name.
        if (g.mWifi == 1) {
            title = mContext.getResources().getString(R.string.ebee_warning_title);
            warning = String.format(mContext.getResources().getString(R.string.ebee_alert_delete), g.mName);
        } else {
            title = mContext.getResources().getString(R.string.ebee_alert_target_offline_title);
            warning = String.format(mContext.getResources().getString(R.string.ebee_alert_disconnect_delete), g.mName);
        }

        dialogConfirm.setTitle(title);
        dialogConfirm.setMessage(warning);

        String s_confirm = mContext.getResources().getString(R.string.button_confirm);
        String s_cancel = mContext.getResources().getString(R.string.button_cancel);

        dialogConfirm.setButtonName(s_confirm, s_cancel);
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                // Hiding the remove control and closing the dialog are posted to the handler,
                // while removal starts right away on the calling thread.
                mHandler.post(() ->
                {
                    g.mIsShowRemove = false;
                    g.setIs_show_remove();
                    BltcHomeActivity.mGatewayMap.put(g.mDID, g);

                    dialogConfirm.dismiss();
                });

                // The position captured when the dialog was built is used, so the list must not
                // have changed while the dialog was open.
                gatewayRemove(position);
            }

            @Override
            public void onNegativeButtonClick(View v) {
                // On cancel the remove control is hidden and the dialog closed directly, without
                // posting.
                g.mIsShowRemove = false;
                g.setIs_show_remove();
                dialogConfirm.dismiss();
            }
        });

        // Shown through the handler so the dialog opens on the handler's thread even when called
        // from elsewhere.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dialogConfirm.show();
            }
        });
    }

    /**
     * Reuses the shared confirm dialog for the first-login prompt; confirming hands the gateway to
     * the home activity's change-password flow, and both buttons close the dialog through the
     * handler.
     */
    private void showChangePasswordDialog(GatewayItem gatewayItem) {
        dialogConfirm.setTitle(gatewayItem.mName);
        dialogConfirm.setMessage(mContext.getString(R.string.ebee_alert_first_log_in));

        dialogConfirm.setButtonName(mContext.getString(R.string.button_confirm),
                mContext.getString(R.string.button_cancel));

        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                // The home activity's change-password flow starts before the dismissal is posted,
                // so the new screen is requested while this dialog is still showing.
                BltcHomeActivity.get_BltcHomeActivityInstance().showChangePassword(gatewayItem);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialogConfirm.dismiss();
                    }
                });
            }

            @Override
            public void onNegativeButtonClick(View v) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialogConfirm.dismiss();
                    }
                });
            }
        });

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dialogConfirm.show();
            }
        });
    }
}
