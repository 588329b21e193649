/*
 * Holds one node's state as a data-binding observable: identity (names, MAC, mesh id, type and
 * chip codes), colour and brightness values, motion and light-sensor settings, timers in nodeTimer
 * and group ids in groupTable. The static getSType and getType turn chip-code strings and type
 * numbers into display names. Timer helpers search nodeTimer by timer id, alarm id or name, and
 * getGroupTable fills groupTable from a group list. getNodeByMeshId, getAllOn and sortNodeItems
 * work only on the list passed in and read none of this instance's fields.
 */
package tw.com.ralmefen.bncblegateway.model;

import android.databinding.BaseObservable;
import android.databinding.Bindable;
import android.view.View;

import java.util.ArrayList;

public class NodeItem extends BaseObservable {
    /**
     * Chip codes in the text form that getSType switches on; each has a byte twin below with the
     * same value, e.g. Bm020 "0x0A" and bm020 0x0A.
     */
    public static final String Bm020 = "0x0A";
    public static final String Bm021 = "0x00";
    public static final String Bm023 = "0x0B";
    public static final String Bm025 = "0x0C";
    public static final String Bm026_nonpa = "0x02";
    public static final String Bm026_pa = "0x0D";
    public static final String Bm026_pa_outd = "0x01";
    public static final String Bm027_nonpa = "0x09";
    public static final String Bm027_pa = "0x08";
    public static final String Bm028_nonpa = "0x0F";
    public static final String Bm028_pa = "0x0E";
    public static final String E3_8266_board = "0x07";
    public static final String Gw_monpa = "0x04";
    public static final String Gw_pa = "0x03";
    public static final String Rc_board_nonpa = "0x06";
    public static final String Rc_board_pa = "0x05";
    /**
     * Byte forms of the same chip codes; every value lies in 0x00 to 0x0F, so the casts lose
     * nothing.
     */
    public static final byte bm020 = (byte) 0x0A;
    public static final byte bm021 = (byte) 0x00;
    public static final byte bm023 = (byte) 0x0B;
    public static final byte bm025 = (byte) 0x0C;
    public static final byte bm026_nonpa = (byte) 0x02;
    public static final byte bm026_pa = (byte) 0x0D;
    public static final byte bm026_pa_outd = (byte) 0x01;
    public static final byte bm027_nonpa = (byte) 0x09;
    public static final byte bm027_pa = (byte) 0x08;
    public static final byte bm028_nonpa = (byte) 0x0F;
    public static final byte bm028_pa = (byte) 0x0E;
    public static final byte e3_8266_board = (byte) 0x07;
    public static final byte gw_monpa = (byte) 0x04;
    public static final byte gw_pa = (byte) 0x03;
    public static final byte rc_board_nonpa = (byte) 0x06;
    public static final byte rc_board_pa = (byte) 0x05;
    public static final int sensitivity_height = 10;
    public static final int sensitivity_low = 50;
    public static final int sensitivity_medium = 25;
    /**
     * Display names returned by getSType; GW_NonPA is the result for the code constant Gw_monpa.
     */
    public static final String BM020 = "BM020";
    public static final String BM021 = "BM021";
    public static final String BM023 = "BM023";
    public static final String BM025 = "BM025";
    public static final String BM026_NonPA = "BM026_NonPA";
    public static final String BM026_PA = "BM026_PA";
    public static final String BM026_PA_OUTD = "BM026_PA_OUTD";
    public static final String BM027_NonPA = "BM027_NonPA";
    public static final String BM027_PA = "BM027_PA";
    public static final String BM028_NonPA = "BM028_NonPA";
    public static final String BM028_PA = "BM028_PA";
    public static final String E3_8266_BOARD = "E3_8266_BOARD";
    public static final String GW_NonPA = "GW_NonPA";
    public static final String GW_PA = "GW_PA";
    public static final String RC_BOARD_NonPA = "RC_BOARD_NonPA";
    public static final String RC_BOARD_PA = "RC_BOARD_PA";
    /**
     * Values for wMode, 1 through 7 with no gaps.
     */
    public static final int WMODE_BR = 1;
    public static final int WMODE_BRx4 = 3;
    public static final int WMODE_CT = 2;
    public static final int WMODE_CTx2 = 4;
    public static final int WMODE_LUM_CT = 6;
    public static final int WMODE_LUM_CTx2 = 7;
    public static final int WMODE_RGBW = 5;
    @Bindable
    public String nodeName;
    /**
     * Separate from the lowercase mac field further down; toString prints mac, not this one.
     */
    public String MAC;
    public int meshId;
    public Byte meshOTA;
    /**
     * Type number read by getType; 12, 13, 16, 20 and 21 are skipped by getAllOn and by the
     * configured move in sortNodeItems, and 16 alone is moved as a repeater.
     */
    public int typeId;
    public Byte chipsType;
    public Byte sType;
    public byte mode;
    public int firmwareVersion;
    public Byte roleType;
    public int brightness;
    public int r;
    public int g;
    public int b;
    public int ct;
    public int cycleTime;
    public int color;
    public int wMode;
    public ArrayList<Integer> groupTable = new ArrayList<>();
    @Bindable
    public String version;
    @Bindable
    public boolean scanExist;
    public String SType;
    public String ChipsType;
    public String OTACode;
    public String firmwareRevision;
    public ArrayList<BltcNodeTimer> nodeTimer = new ArrayList<>();
    /**
     * Filled by the constructor with 1001 to 1004; motionToString prints only element 0.
     */
    public Integer[] settingIds = new Integer[4];
    public boolean isOnline = false;
    public boolean isPowerOn = false;
    public boolean otaCheckFinish;
    public boolean otaFinish;
    public int minLux = 12;
    public int onDelay = 42;
    public int offDelay = 50;
    public boolean show = false;
    public int marked;
    public int pir_enable;
    public int pir_threshold;
    public int pir_time;
    public int light_sensor_enable;
    public int light_sensor_on;
    public int light_sensor_off;
    public int light_sensor_time_enable;
    public int light_sensor_time_on_hour;
    public int light_sensor_time_on_minute;
    public int light_sensor_time_on_sec;
    public int light_sensor_time_off_hour;
    public int light_sensor_time_off_minute;
    public int ota_code_compare;
    public int motion_sensitivity;
    @Bindable
    public boolean updateEnable;
    @Bindable
    public int progress;
    @Bindable
    public boolean showProgress;
    @Bindable
    public boolean selected;
    @Bindable
    public String rssi;
    public boolean alert;
    @Bindable
    public View.OnClickListener onClickListener;
    @Bindable
    public String mac;
    public boolean pMode;

    /**
     * Gives "name: " plus nodeName and " mac: " plus the lowercase mac field; a null in either
     * prints as "null".
     */
    @Override
    public String toString() {
        String result;
        result = "name: " + nodeName;
        result += " mac: " + mac;
        return result;
    }

    /**
     * Builds one line per motion and light-sensor field; the off time is hour:minute only, as
     * there is no off-seconds field.
     */
    public String motionToString() {
        String result;
        result = "\nnodeName: " + nodeName + "\n";

        result += "meshId: " + meshId + "\n";

        result += "typeId: " + typeId + "\n";

        result += "isPower: " + isPowerOn + "\n";

        result += "isOnline: " + isOnline + "\n";

        result += "settingIds: " + settingIds[0] + "\n";

        result += "pir_enable: " + pir_enable + "\n";

        result += "pir_threshold: " + pir_threshold + "\n";

        result += "pir_time: " + pir_time + "\n";

        result += "light_sensor_enable: " + light_sensor_enable + "\n";

        result += "light_sensor_on: " + light_sensor_on + "\n";

        result += "light_sensor_off: " + light_sensor_off + "\n";

        result += "light_sensor_time_enable: " + light_sensor_time_enable + "\n";

        result += "light_sensor_time_on: " + light_sensor_time_on_hour + ":" + light_sensor_time_on_minute + ":" + light_sensor_time_on_sec + "\n";

        result += "light_sensor_time_off: " + light_sensor_time_off_hour + ":" + light_sensor_time_off_minute + "\n";

        return result;
    }

 /**
  * Linear scan that returns the first node with an equal meshId, or null when none matches or the
  * list is empty; it never reads this instance's fields.
  */
 public NodeItem getNodeByMeshId(int meshId,ArrayList<NodeItem>nodeItems ) {
     for (int i = 0; i < nodeItems.size() ; i++) {
         if (nodeItems .get(i).meshId==meshId){
             return nodeItems.get(i);
         }
     }
     return null;
 }


    /**
     * Returns true as soon as any one node outside the skipped types is powered on, and false for
     * an empty list or when none is; each node checked is logged first.
     */
    public boolean getAllOn(ArrayList<NodeItem> nodeItems) {
        boolean isAllOn = false;
        for (int i = 0; i < nodeItems.size(); i++) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), getClass().getSimpleName() + " " + nodeItems.get(i).nodeName + " " + nodeItems.get(i).isPowerOn);
            // Types 12, 13, 16, 20 and 21 never count, whatever their isPowerOn.
            if (nodeItems.get(i).typeId != 12 && nodeItems.get(i).typeId != 21 && nodeItems.get(i).typeId != 13 && nodeItems.get(i).typeId != 20 && nodeItems.get(i).typeId != 16 && nodeItems.get(i).isPowerOn) {
                isAllOn = true;
                break;
            }
        }
        return isAllOn;
    }

    /**
     * 排序：Repeater移到後方，再把已配置的燈具節點移到最後面
     */
    public ArrayList<NodeItem> sortNodeItems(ArrayList<NodeItem> nodeItems) {
        // Reorders the passed list in place and returns that same list. Example: [A type 1 mesh 5,
        // R type 16, B type 1 mesh 0xFF, C type 2 mesh 7] becomes [A, B, C, R] after the repeater
        // pass and [B, R, A, C] after the configured pass, with each moved group keeping its
        // relative order.
        ArrayList<NodeItem> repeaterNodeItem = new ArrayList<>();
        ArrayList<NodeItem> configuredNodeItem = new ArrayList<>();
        for (int i = 0; i < nodeItems.size(); i++) {
            if (nodeItems.get(i).typeId == 16) {  //repeater
                repeaterNodeItem.add(nodeItems.get(i));
            }
        }
        // remove(Object) matches with equals, which NodeItem does not override here, so each
        // collected instance is taken out by reference.
        for (int i = 0; i < repeaterNodeItem.size(); i++) {  //移除repeater
            nodeItems.remove(repeaterNodeItem.get(i));
        }

        nodeItems.addAll(repeaterNodeItem);  //塞回pair的集合後方

        // Runs over the list that already has repeaters at the end; type 16 is skipped here, so
        // repeaters end up between unconfigured and configured nodes.
        for (int i = 0; i < nodeItems.size(); i++) {
            if (nodeItems.get(i).typeId != 12 && nodeItems.get(i).typeId != 21 && nodeItems.get(i).typeId != 13 && nodeItems.get(i).typeId != 20 && nodeItems.get(i).typeId != 16) {
                // Only a meshId other than 0xFF moves a node to the back.
                if (nodeItems.get(i).meshId != 0xFF) {  //configured
                    configuredNodeItem.add(nodeItems.get(i));
                }
            }
        }
        for (int i = 0; i < configuredNodeItem.size(); i++) {
            nodeItems.remove(configuredNodeItem.get(i));
        }
        nodeItems.addAll(configuredNodeItem);  //塞回pair的集合後方
        return nodeItems;
    }

    /**
     * Returns the index in nodeTimer of the first timer whose mTimerId equals tId, or -1;
     * checkTimerIdEmpty relies on this -1.
     */
    public int checkTimerIdExist(int tId) {
        for (int i = 0; i < nodeTimer.size(); i++) {
            if (nodeTimer.get(i).mTimerId == tId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first timer whose start alarm id, end alarm id or name matches, or
     * -1; the parameter nodeName is compared with the timer name, not with this node's name.
     */
    public int checkAlarmExist(int tId, String nodeName) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), meshId + " " + "aid: " + tId + ", name: " + nodeName);
        for (int i = 0; i < nodeTimer.size(); i++) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), meshId + " " + nodeTimer.get(i).toString());
            ShowMessenge.DbgLog(getClass().getSimpleName(), meshId + " " + "start alarm id: " + (nodeTimer.get(i).mStartAlarmId == tId));
            ShowMessenge.DbgLog(getClass().getSimpleName(), meshId + " " + "end alarm id: " + (nodeTimer.get(i).mEndAlarmId == tId));
            ShowMessenge.DbgLog(getClass().getSimpleName(), meshId + " " + "name: " + ((nodeTimer.get(i).mTimerName).equals(nodeName)));
            // Any one of the three matches is enough, and every timer reached must have a non-null
            // mTimerName or equals throws NullPointerException.
            if (nodeTimer.get(i).mStartAlarmId == tId || nodeTimer.get(i).mEndAlarmId == tId || (nodeTimer.get(i).mTimerName).equals(nodeName)) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), meshId + " " + "return i: " + i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the lowest id from 1 to 4 not held by a timer while fewer than 4 timers exist; for
     * example, timers 2 and 3 give 1. At 4 timers it returns -1.
     */
    public int checkTimerIdEmpty() {
        if (nodeTimer.size() < 4) {
            for (int id = 1; id <= 4; id++) {
                if (checkTimerIdExist(id) == -1) {
                    return id;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Sets an alarm id on the first timer whose mTimerId is tId and returns true, or returns false
     * when no timer has that id.
     */
    public boolean updateAlarmId(int tId, int aId, int alarmSet) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), meshId + " " + "tid: " + tId + ", aid: " + aId + ", alarmSet: " + alarmSet);
        boolean isUpdate = false;
        for (int i = 0; i < nodeTimer.size(); i++) {
            if (nodeTimer.get(i).mTimerId == tId) {
                // alarmSet 1 writes the start alarm id; any other value, including 0, writes the
                // end alarm id.
                if (alarmSet == 1) {
                    nodeTimer.get(i).mStartAlarmId = aId;
                } else {
                    nodeTimer.get(i).mEndAlarmId = aId;
                }
                ShowMessenge.DbgLog(getClass().getSimpleName(), nodeTimer.get(i).toString());
                isUpdate = true;
                break;
            }
        }
        return isUpdate;
    }

    /**
     * First timer whose name equals timerName exactly (case-sensitive), or null; a timer with a
     * null name throws NullPointerException.
     */
    public BltcNodeTimer getTimerByName(String timerName) {
        for (int i = 0; i < nodeTimer.size(); i++) {
            if (nodeTimer.get(i).mTimerName.equals(timerName)) {
                return nodeTimer.get(i);
            }
        }
        return null;
    }

    /**
     * First timer whose mTimerId equals tId, or null when none does.
     */
    public BltcNodeTimer getTimerById(int tId) {
        for (int i = 0; i < nodeTimer.size(); i++) {
            if (nodeTimer.get(i).mTimerId == tId) {
                return nodeTimer.get(i);
            }
        }
        return null;
    }

    /**
     * 判斷在目標device的timer中，是否有同名時間設定排程
     */
    public boolean isTimerNameDuplicateInTarget(String name) {
        // Exact, case-sensitive match; a timer with a null mTimerName throws NullPointerException.
        for (BltcNodeTimer bltcNodeTimer : nodeTimer) {
            if (bltcNodeTimer.mTimerName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds to groupTable the groupId of every group holding a member with this node's meshId;
     * existing entries are kept, not cleared, and an id already present is not added again.
     */
    public void getGroupTable(ArrayList<GroupItem> groupItems) {
        for (int i = 0; i < groupItems.size(); i++) {
            for (int j = 0; j < groupItems.get(i).groupNodeItems.size(); j++) {
                if (groupItems.get(i).groupNodeItems.get(j).meshId == this.meshId) {
                    boolean group_exist = false;
                    for (int groupid_idx = 0; groupid_idx < groupTable.size(); groupid_idx++) {
                        if (groupTable.get(groupid_idx) == groupItems.get(i).groupId) {
                            group_exist = true;
                        }
                    }
                    if (!group_exist) {
                        groupTable.add(groupItems.get(i).groupId);
                    }
                }
            }
        }
    }

    /**
     * Numbers settingIds 1001, 1002, 1003 and 1004 for indexes 0 to 3.
     */
    public NodeItem() {
        for (int i = 0; i < settingIds.length; i++) {
            settingIds[i] = 1001 + i;
        }
    }

    /**
     * Maps a chip-code string to its display name, e.g. "0x0D" gives "BM026_PA". The match is
     * exact and case-sensitive, so "0x0d" falls to the default; a null argument throws
     * NullPointerException from the String switch.
     */
    public static String getSType(String ChipsType) {
        String result;
        switch (ChipsType) {
            case Bm020:
                result = BM020;
                break;
            case Bm021:
                result = BM021;
                break;
            case Bm023:
                result = BM023;
                break;
            case Bm025:
                result = BM025;
                break;
            case Bm026_nonpa:
                result = BM026_NonPA;
                break;
            case Bm026_pa:
                result = BM026_PA;
                break;
            case Bm026_pa_outd:
                result = BM026_PA_OUTD;
                break;
            case Bm027_nonpa:
                result = BM027_NonPA;
                break;
            case Bm027_pa:
                result = BM027_PA;
                break;
            case Bm028_nonpa:
                result = BM028_NonPA;
                break;
            case Bm028_pa:
                result = BM028_PA;
                break;
            case E3_8266_board:
                result = E3_8266_BOARD;
                break;
            case Gw_monpa:
                result = GW_NonPA;
                break;
            case Gw_pa:
                result = GW_PA;
                break;
            case Rc_board_nonpa:
                result = RC_BOARD_NonPA;
                break;
            case Rc_board_pa:
                result = RC_BOARD_PA;
                break;
            // Unknown codes give the same name as "0x00".
            default:
                result = BM021;
                break;
        }
        return result;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setType(int type) {
        this.typeId = type;
    }

    public void setScanExist(boolean scanExist) {
        this.scanExist = scanExist;
    }

    public void setUpdateEnable(boolean updateEnable) {
        this.updateEnable = updateEnable;
    }

    /**
     * Maps a type number to a label, e.g. 16 gives "REPEATER"; any number without a case, such as
     * 12, gives "UNKNOW".
     */
    public static String getType(int type) {
        String result;
        switch (type) {
            case 1:
                result = "SC";
                break;
            case 2:
                result = "CCT";
                break;
            case 3:
                result = "RGB";
                break;
            case 4:
                result = "RGBW";
                break;
            case 5:
                result = "RGBWW";
                break;
            case 6:
                result = "DIMMER";
                break;
            case 10:
                result = "FIXTURE";
                break;
            case 13:
                result = "MOTION";
                break;
            case 16:
                result = "REPEATER";
                break;
            case 17:
                result = "RELAY";
                break;
            case 20:
                result = "SWITCH";
                break;
            case 21:
                result = "CO/TH";
                break;
            case 24:
                result = "TRIAC0~10V";
                break;
            case 26:
                result = "TRIAC1~10V";
                break;
            default:
                result = "UNKNOW";
                break;
        }
        return result;
    }

}
