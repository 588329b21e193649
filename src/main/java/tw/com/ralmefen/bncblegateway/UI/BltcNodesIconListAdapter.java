/*
 * Turns a gateway's list of mesh nodes into the parallel lists that the parent icon list shows:
 * icons, names, badge flags and badge icons, or firmware versions. setData stores the gateway, its
 * socket connection and the node list, then rebuilds every list and hands them to the parent
 * adapter. notifyChanged does the same and then redraws. In Main mode each list starts with an
 * "all" entry whose icon is lit when any counted light is on, and motion sensors can get corner
 * badges. In MeshOTA mode there is no leading entry, names lose a leading "*" and versions are
 * listed.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Socket.SocketConnect;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcNodesIconListAdapter extends BltcIconListAdapter {

        /**
         * Display modes passed to the constructor as type. They decide which lists are built and
         * which parent setter receives them.
         */
        public static final byte Main = 0;
        public static final byte MeshOTA = 1;

    /**
     * Node type ids compared with NodeItem.typeId to pick icons and to decide which nodes count
     * toward the "all" power state.
     */
    public static final int TYPE_UNKNOW = 99;
    public static final int TYPE_SC = 1;
    public static final int TYPE_CCT = 2;
    public static final int TYPE_RGB = 3;
    public static final int TYPE_RGBW = 4;
    public static final int TYPE_RGBWW = 5;
    public static final int TYPE_DIMMER = 6;

    public static final int TYPE_REMOTE = 12;
    public static final int TYPE_MOTION = 13;
    public static final int TYPE_REPEATER = 16;
    public static final int TYPE_RELAY = 17;

    public static final int TYPE_SWITCH = 20;
    public static final int TYPE_CO_TH = 21; //CO & Temperature & Humidity sensor.
    public static final int TYPE_DL_CCT = 23;
    public static final int TYPE_TRIAC = 24;
    public static final int TYPE_PAIR_REMOTE = 25;
    public static final int TYPE_TRIAC_1_10V = 26;
    public static final int TYPE_FIXTURE = 10;

    /**
     * Rebuilt on each setData call. Index i of every list must describe the same row, so every
     * builder applies the same leading entry and the same meshId 255 skip rule.
     */
    private ArrayList<Integer> mIcons;
    private ArrayList<String> mNames;
    private ArrayList<String> mVersion;
    private ArrayList<Boolean> mSelecteds;
    private ArrayList<Integer> mSelectedIcons;

         private Context mContext;
        private ArrayList<NodeItem> nodeItems;
        /**
         * Main or MeshOTA, fixed at construction. With any other value, setData still builds the
         * lists but passes none of them to the parent.
         */
        private byte showType;
        /**
         * Recomputed by getLightIcons on each Main-mode rebuild. setAllOn can override it until
         * the next rebuild.
         */
        private boolean isAllOn;
        private GatewayItem gatewayItem;
        private SocketConnect socketConnect;
        public Handler handler = new Handler();
        public static final String NO_CONNECT_LIGHT = "";

        private String mConnectLightName = NO_CONNECT_LIGHT;
        public void setDirectConnectLightName(String name){
            mConnectLightName = name;
        }

    /**
     * 建構子 Constructor
     *
     * @param context
     */
    public BltcNodesIconListAdapter(@NonNull Context context , byte type) {
        super(context);
        mContext = context;
        nodeItems = new ArrayList<>();
        mVersion = new ArrayList<>();
        mSelecteds = new ArrayList<>();
        showType = type;

        // Neither mode allows row selection. MeshOTA rows show version text without a badge. Main
        // rows can show a badge, and the battery-low resource is set as the adapter's selected
        // icon.
        setSelectedMode(SelectMode.NO_SELECT);
        if(type == MeshOTA){
            setItemType(ItemType.MESH_OTA);
            setShowSelectedIcon(false);
        }
        else{
            setShowSelectedIcon(true);
            setSelectedIcon(R.drawable.icon_battery_low_top_right);
        }
    }

         private String alertMsg = "";

    public void setData(GatewayItem gatewayItem , ArrayList<NodeItem> nodeItems){
            // gatewayItem must not be null because its socketConnect is read at once. The fields
            // are assigned before the builders run because every builder reads socketConnect,
            // gatewayItem and nodeItems.
            this.gatewayItem = gatewayItem;
        this.socketConnect = gatewayItem.socketConnect;
        this.nodeItems = nodeItems;

        mIcons = getLightIcons();
        mNames = getLightNames();
        mSelecteds = getSelecteds();
        mSelectedIcons = getSelectedIcons();

        // Main passes icons, names, badge flags and badge icons. MeshOTA builds versions only here
        // and uses the parent's three-list overload.
        if(showType == Main){
              setDataList(mIcons,mNames , mSelecteds,mSelectedIcons);
        }
        else if(showType == MeshOTA){
            mVersion = getLightVersions();
            setData(mIcons,mNames , mVersion);
        }

    }

          private ArrayList<String> getLightNames(){
            ArrayList<String> names = new ArrayList<>();
            // Main adds the localized "all" name even without a connection, so its name list is
            // never empty.
            if(showType == Main) {
                names.add(mContext.getResources().getString(R.string.light_all_default));
            }
            // Without a connection or a node list, only that leading Main entry is returned.
            if (this.socketConnect == null)
                return names;
            else {
                if (this.socketConnect.NODES == null){
                    return names;
                }
                else{
                    if(showType == Main) {
                        for (int i = 0; i < nodeItems.size(); i++) {
                            // In Main, a meshId 255 node is dropped only when the gateway's mType
                            // is 0, and the same test appears in each Main builder.
                            if (gatewayItem.mType == 0 && nodeItems.get(i).meshId == 255)
                                continue;

                            names.add(nodeItems.get(i).nodeName);
                        }
                    }
                    else{
                        for (int i = 0; i < nodeItems.size(); i++) {

                            if(nodeItems.get(i).meshId == 255)
                                continue;

                            NodeItem temp = nodeItems.get(i);

                            // In MeshOTA a name "*Hall" is listed as "Hall", while Main keeps the
                            // asterisk.
                            if(temp.nodeName.startsWith("*")){
                                names.add( temp.nodeName.substring(1) );
                            }
                            else
                                names.add( temp.nodeName );
                        }
                    }
                }
            }
            return names;
        }

           private ArrayList<String> getLightVersions(){
            ArrayList<String> versions = new ArrayList<>();

            if (this.socketConnect == null)
                return versions;
            else {
                if (this.socketConnect.NODES == null){
                    return versions;
                }
                else{
                    // Uses the MeshOTA skip rule of getLightNames, so version i matches name i.
                    for (int i = 0; i < nodeItems.size(); i++) {

                        if(nodeItems.get(i).meshId == 255)
                            continue;

                        versions.add( nodeItems.get(i).firmwareRevision);

                    }
                }
            }
            return versions;
        }

        private ArrayList<Integer> getLightIcons(){
            ArrayList<Integer> icons = new ArrayList<>();
            if(showType == Main) {
                boolean powerOn = false;
                // Like getLightNames: only the leading entry while there is no socket connection or
                // NODES is null.
                if (socketConnect == null || socketConnect.NODES == null) {
                    // No counted node can be on here, so the "all" icon stays gray and isAllOn
                    // keeps its previous value.
                    icons.add(R.drawable.icon_home_gray);
                    return icons;
                }
                // "all" icon is lit when any light is on
                for (NodeItem ite : socketConnect.NODES) {
                    if (gatewayItem.mType == 0 && ite.meshId == 255)
                        continue;

                    // Remotes, motion sensors, switches, CO/TH sensors and repeaters never light
                    // the home icon. Example: a remote that is on plus two lights that are off
                    // leaves it gray.
                    if(ite.typeId == TYPE_REMOTE || ite.typeId == TYPE_MOTION || ite.typeId == TYPE_SWITCH || ite.typeId == TYPE_CO_TH || ite.typeId == TYPE_REPEATER)
                        continue;

                    // Together these two branches act as an OR: once one counted node is on,
                    // powerOn stays true.
                    if (powerOn == false && ite.isPowerOn) {
                        powerOn = true;
                    } else if (powerOn == false) {
                        powerOn = ite.isPowerOn;
                    }

                }
                if (powerOn) {
                    isAllOn = true;
                    icons.add(R.drawable.icon_home_color);
                } else {
                    isAllOn = false;
                    icons.add(R.drawable.icon_home_gray);
                }

                // Per-node icons follow the same skip rule as getLightNames, so icon i+1 and name
                // i+1 describe the same node.
                for (int i = 0; i < nodeItems.size(); i++) {
                    if (gatewayItem.mType == 0 && nodeItems.get(i).meshId == 255)
                        continue;
                            icons.add(getLightIconResourceId(nodeItems.get(i)));


                }
            }
            else{
                for (int i = 0; i < nodeItems.size(); i++) {

                    // MeshOTA always drops meshId 255, whatever the gateway's mType.
                    if(nodeItems.get(i).meshId == 255)
                        continue;

                    icons.add(getLightIconResourceId(nodeItems.get(i)));
                }
            }

            return icons;
        }

         private int getLightIconResourceId(NodeItem node){

             // MeshOTA shows every online node as powered on, without changing the shared NodeItem.
             boolean powerOn = node.isPowerOn || (showType == MeshOTA && node.isOnline);

            // The choice goes by online state first, then by power, then by typeId, and unknown
            // types fall back to bulb icons. An offline node gets a disconnect-style icon whatever
            // its power flag. Motion sensors, remotes, switches and CO/TH sensors keep one icon in
            // every state.
            if(node.isOnline == false){
                switch (node.typeId){
                    case TYPE_SC://single color
                    case TYPE_CCT:
                    case TYPE_RGB:
                    case TYPE_RGBW:
                    case TYPE_RGBWW:
                        return R.drawable.icon_bulb_disconnect;

                    case TYPE_MOTION:
                        return R.drawable.icon_motion;
                    case TYPE_REPEATER:
                        return R.drawable.icon_repeater_disconnect;
                    case TYPE_REMOTE:
                        return R.drawable.icon_remote;

                    case TYPE_RELAY:
                        return R.drawable.icon_relay_disconnect;

                    case TYPE_CO_TH:
                        return R.drawable.icon_co_th_sensor;
                    case TYPE_SWITCH:
                        return R.drawable.icon_switch;
                    case TYPE_TRIAC:
                    case TYPE_TRIAC_1_10V:
                        return R.drawable.icon_triac_disconnect;
                    case TYPE_DL_CCT:
                        return R.drawable.icon_downlight_offline;

                    default:
                        return R.drawable.icon_bulb_disconnect;
                }
            }
            else{
                if(powerOn){
                    switch (node.typeId){
                        case TYPE_SC://single color
                            return R.drawable.icon_bulb_mono;
                        case TYPE_CCT:
                            return R.drawable.icon_bulb_mono;
                        case TYPE_DL_CCT:
                            return R.drawable.icon_downlight_cct;
                        case TYPE_RGB:
                            return R.drawable.icon_bulb_rgb;
                        case TYPE_RGBW:
                            return R.drawable.icon_bulb_rgb;
                        case TYPE_RGBWW:
                            return R.drawable.icon_bulb_rgb;
                        case TYPE_MOTION:
                            return R.drawable.icon_motion;
                        case TYPE_REMOTE:
                            return R.drawable.icon_remote;
                        case TYPE_SWITCH:
                            return R.drawable.icon_switch;
                        case TYPE_CO_TH:
                            return R.drawable.icon_co_th_sensor;

                        case TYPE_REPEATER:
                            return R.drawable.icon_repeater_on;
                        case  TYPE_RELAY:
                            return R.drawable.icon_relay;
                        case TYPE_TRIAC:
                            // wMode picks the single, double or four icon: 1 gives single, 2 gives
                            // double, 5 gives four, and any other value gives single. Example: an
                            // online triac that is on with wMode 3 shows icon_triac_single.
                            if(node.wMode == 1)
                                return R.drawable.icon_triac_single;
                            else if(node.wMode == 2)
                                return R.drawable.icon_triac_double;
                            else if(node.wMode == 5)
                                return R.drawable.icon_triac_four;
                            return R.drawable.icon_triac_single;
                        case TYPE_TRIAC_1_10V:
                            // For the 1-10V triac only wMode 1 gives the single icon. Every other
                            // value, such as 5, gives double.
                            if(node.wMode == 1)
                                return R.drawable.icon_triac_single;
                            return R.drawable.icon_triac_double;
                        default:
                            return R.drawable.icon_bulb_mono;
                    }
                }
                else{
                    switch (node.typeId){
                        case TYPE_SC://single color
                        case TYPE_CCT:
                        case TYPE_RGB:
                        case TYPE_RGBW:
                        case TYPE_RGBWW:
                            return R.drawable.icon_bulb_off;

                        case TYPE_MOTION:
                            return R.drawable.icon_motion;
                        case TYPE_REPEATER:
                            // An online repeater that is off shares the icon of an offline
                            // repeater.
                            return R.drawable.icon_repeater_disconnect;
                        case TYPE_REMOTE:
                            return R.drawable.icon_remote;
                        case TYPE_CO_TH:
                            return R.drawable.icon_co_th_sensor;
                        case TYPE_SWITCH:
                            return R.drawable.icon_switch;
                        case TYPE_RELAY:
                            return R.drawable.icon_relay_off;
                        case TYPE_TRIAC:
                        case TYPE_TRIAC_1_10V:
                            return R.drawable.icon_triac_off;
                        case TYPE_DL_CCT:
                            return R.drawable.icon_downlight_turnoff;

                        default:
                            return R.drawable.icon_bulb_off;
                    }
                }

            }

        }

           /**
            * One flag per node plus a leading false for "all". Only motion sensors can be flagged.
            * meshId 255 is skipped by the same rule as names and icons.
            */
           private ArrayList<Boolean> getSelecteds(){
            ArrayList<Boolean> selected = new ArrayList<>();
            if(showType == Main) {
                selected.add(false);
                if (socketConnect == null || socketConnect.NODES == null)
                    return selected;
                for (NodeItem nodeItem : nodeItems) {
                    if (gatewayItem.mType == 0 && nodeItem.meshId == 255)
                        continue;
                    // An online motion sensor is flagged when brightness is 255 or when its alert
                    // is set. An offline one is flagged only when its alert is set. Example:
                    // online, brightness 127, alert true gives true.
                    if (nodeItem.typeId == TYPE_MOTION) {
                        if (nodeItem.isOnline) {
                            if (nodeItem.brightness == 255) {
                                selected.add(true);
                            } else if (nodeItem.alert) {
                                selected.add(true);
                            } else
                                selected.add(false);
                        } else {
                            if (nodeItem.alert) {
                                selected.add(true);
                            } else
                                selected.add(false);
                        }
                    } else {
                        selected.add(false);
                    }
                }
            }
            return selected;
        }


        private ArrayList<Integer> getSelectedIcons(){
             ArrayList<Integer> selectedIcon = new ArrayList<>();
            if(showType == Main) {

                selectedIcon.add(0);
                // Keeps the same leading entry and skip rule as getSelecteds, so each badge icon
                // pairs with its flag. 0 marks rows with no badge resource.
                if (socketConnect == null || socketConnect.NODES == null)
                    return selectedIcon;
                for (NodeItem nodeItem : nodeItems) {
                    if (gatewayItem.mType == 0 && nodeItem.meshId == 255)
                        continue;
                    // Online: brightness 255 gives the USB badge. With alert set, brightness 127
                    // also gives USB and any other brightness gives battery-low. Offline with
                    // alert: brightness below 100 gives battery-low, so 80 shows it, while 150
                    // shows no badge even though its flag is true.
                    if (nodeItem.typeId == TYPE_MOTION) {
                        if (nodeItem.isOnline) {
                            if (nodeItem.brightness == 255) {
                                selectedIcon.add(R.drawable.icon_usb_top_right);
                            } else if (nodeItem.alert) {
                                if (nodeItem.brightness == 127) {
                                    selectedIcon.add(R.drawable.icon_usb_top_right);
                                } else {
                                    selectedIcon.add(R.drawable.icon_battery_low_top_right);
                                }
                            } else
                                selectedIcon.add(0);
                        } else {
                            if (nodeItem.alert) {
                                if (nodeItem.brightness < 100) {
                                    selectedIcon.add(R.drawable.icon_battery_low_top_right);
                                } else {
                                    selectedIcon.add(0);
                                }
                            } else
                                selectedIcon.add(0);
                        }
                    } else {
                        selectedIcon.add(0);
                    }
                }
            }
            return selectedIcon;
        }

        public void notifyChanged(GatewayItem gatewayItem ,ArrayList<NodeItem> nodeItems) {

            // Rebuilds every list before the refresh, so the redraw never uses the lists from the
            // previous setData.
            setData(gatewayItem ,nodeItems);

            notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            // Logs each refresh through ShowMessenge, tagged with the class name, before the
            // parent redraws.
            ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "node notifyDataSetChanged");
            super.notifyDataSetChanged();

        }

        /**
         * Lets callers record the "all" state directly. The next Main-mode rebuild in
         * getLightIcons overwrites it when NODES is available.
         */
        public void setAllOn(boolean bol){
            isAllOn = bol;
        }
        public boolean isAllOn(){
            return isAllOn;
        }



}
