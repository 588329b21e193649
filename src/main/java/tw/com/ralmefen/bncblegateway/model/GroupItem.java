/*
 * Model of one light group: its id, name, light state (brightness, colour temperature, RGB, mode)
 * and two lists. One list holds the member NodeItems and the other holds up to four
 * BltcNodeTimers. getMemberNodeItem fills the members from the mesh ids in memberMeshs through a
 * gateway connection. getGroupPower later swaps those entries for fresh node data and works out
 * whether any member is on. The timer helpers look up, fill and number entries in nodeTimer by
 * timer id, alarm id or name.
 */
package tw.com.ralmefen.bncblegateway.model;

import java.util.ArrayList;

public class GroupItem {
    public int groupId;
    /**
     * The initial value 4 is replaced by 50 in the constructor.
     */
    public int brightness = 4;
    public boolean isOnline;
    public boolean isPowerOn;
    public int ct = 0;
    public String groupName;
    public ArrayList<NodeItem> groupNodeItems = new ArrayList<>();
    public ArrayList<BltcNodeTimer> nodeTimer = new ArrayList<>();
    public boolean alert;

    public int gCount;

    //RGB
    public int color ;
    public int r;
    public int g;
    public int b;
    public byte mode;
    public int cycleTime;
    public boolean pMode;

    public static final int MAX_GROUP_COUNT = 16;

    public long groupDBId;

    /**
     * Member mesh ids kept as decimal strings, which getMemberNodeItem parses with
     * Integer.parseInt.
     */
    public ArrayList<String> memberMeshs = new ArrayList<>();

    public static final int GROUP_DEL = 0;
    public static final int GROUP_ADD = 1;
    /**
     * Group addresses run from 32769 to 32784 inclusive, which is 16 addresses and matches
     * MAX_GROUP_COUNT.
     */
    public static final int MAX_GROUP_ADDRESS = 32784;
    public static final int MINI_GROUP_ADDRESS = 32769;
    public static final int MAX_GROUN_MEMBER_COUNT = 128;

    /**
     * Defaults are 50 for brightness and colour temperature, white (255, 255, 255) for RGB, and
     * mode 1.
     */
    public GroupItem(){
        brightness = 50;
        ct = 50;
        color = 0;
        r = 255;
        g = 255;
        b = 255;
        mode = 1;
        cycleTime = 0;
        pMode = false;
    }

    @Override
    public String toString() {
        String returnString = "";
        returnString += "\nGroupItem\n";
        returnString += "groupId: " + groupId + "\n";
        returnString += "groupName: " + groupName + "\n";
        returnString += "brightness: " + brightness + "\n";
        returnString += "ct: " + ct + "\n";
        returnString += "isOnline: " + isOnline + "\n";
        returnString += "mode: " + mode + "\n";
        returnString += "color: " + color + "\n";
        returnString += "pMode: " + pMode + "\n";
        returnString += "cycleTime: " + cycleTime + "\n";
        returnString += "groupNodeItems: " + "\n";

        // Each member is added as its name and mesh id followed by a comma.
        for (int i = 0; i < groupNodeItems.size(); i++) {
            returnString = returnString + groupNodeItems.get(i).nodeName + " " + groupNodeItems.get(i).meshId + ", ";
        }

        return returnString;
    }



    /**
     * Checks isOnline, not power. It returns true when no member is online, and also when the
     * group has no members.
     */
    public boolean isGroupAllOff() {
        boolean allOff = true;

        for (int i = 0; i < groupNodeItems.size(); i++) {
            if (groupNodeItems.get(i).isOnline) {
                allOff = false;
                break;
            }
        }

        return allOff;
    }

    /**
     * Returns the first member whose isOnline is false, or null when every member is online or
     * there are none. getOffLine gives the same result.
     */
    public NodeItem isMemberOffline() {
        NodeItem offNodeItem = null;
        for (int i = 0; i < groupNodeItems.size(); i++) {
            if (groupNodeItems.get(i).isOnline == false) {
                offNodeItem = groupNodeItems.get(i);
                break;
            }
        }
        return offNodeItem;
    }

    /**
     * Returns the position in nodeTimer of the first timer with this id, or -1 if none has it.
     * checkTimerIdEmpty depends on the -1.
     */
    public int checkTimerIdExist(int id) {
        int returnIndex = -1;
        for (int i = 0; i < nodeTimer.size(); i++) {
            if (nodeTimer.get(i).mTimerId == id) {
                returnIndex = i;
                break;
            }
        }
        return returnIndex;
    }

    /**
     * Returns true as soon as any member has its alert flag set, and false for an empty group.
     */
    public boolean isExistDimmerAndLowPercent() {
        boolean isExist = false;
        for (int i = 0; i < groupNodeItems.size(); i++) {
            if (groupNodeItems.get(i).alert) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    public NodeItem getMemberLight(int address){
        NodeItem item = null;
        for (int i = 0; i < groupNodeItems.size(); i++){
            if (groupNodeItems.get(i).meshId == address){
                item = groupNodeItems.get(i);
                break;
            }
        }
        return item;
    }

    public NodeItem getOffLine(){
        NodeItem offNodeItem = null;
        for (int i = 0; i < groupNodeItems.size(); i++) {
            if (!groupNodeItems.get(i).isOnline) {
                offNodeItem = groupNodeItems.get(i);
                break;
            }
        }
        return offNodeItem;
    }

    public boolean isMemberEmpty(){
        if (groupNodeItems.size() <= 0){
            return true;
        }else{
            return false;
        }
    }


    /**
     * A timer matches if its start alarm id, its end alarm id or its name equals the argument, so
     * a name match alone is enough. The index of the first match is returned, or -1 if there is
     * none. Every timer checked is logged along the way.
     */
    public int checkAlarmExist(int alarmId, String name){
        int returnIndex = -1;
        ShowMessenge.DbgLog(getClass().getSimpleName(), this.groupId + " aid: "+ alarmId +", name: " + name);
        for (int i = 0; i < nodeTimer.size(); i++) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), this.groupId + " " + nodeTimer.get(i).toString());
            ShowMessenge.DbgLog(getClass().getSimpleName(), this.groupId + " start alarm id: " + (nodeTimer.get(i).mStartAlarmId == alarmId));
            ShowMessenge.DbgLog(getClass().getSimpleName(), this.groupId + " end alarm id: " + (nodeTimer.get(i).mEndAlarmId == alarmId));
            ShowMessenge.DbgLog(getClass().getSimpleName(), this.groupId + " name: " + (nodeTimer.get(i).mTimerName.equals(name)));
            if ((nodeTimer.get(i).mStartAlarmId == alarmId) || (nodeTimer.get(i).mEndAlarmId == alarmId) || (nodeTimer.get(i).mTimerName.equals(name))) {
                returnIndex = i;
                ShowMessenge.DbgLog(getClass().getSimpleName(), this.groupId + " return i: " + i);
                break;
            }
        }
        return returnIndex;
    }

    /**
     * Returns the first timer with this id, or null.
     */
    public BltcNodeTimer getTimerById(int timerId){
        BltcNodeTimer item = null;
        for (int i = 0; i < nodeTimer.size(); i++){
            if (nodeTimer.get(i).mTimerId == timerId){
                item = nodeTimer.get(i);
                break;
            }
        }
        return item;
    }

    /**
     * Changes only the first timer with this id. It returns false when no timer has that id.
     */
    public boolean updateAlarmId(int timerId, int alarmId, int action){
        boolean updateDone = false;
        for (int i = 0; i < nodeTimer.size(); i++){
            if (nodeTimer.get(i).mTimerId == timerId){
                // action 1 updates the start alarm, any other value the end alarm
                if (action == 1) {
                    nodeTimer.get(i).mStartAlarmId = alarmId;
                }else{
                    nodeTimer.get(i).mEndAlarmId = alarmId;
                }
                updateDone = true;
                ShowMessenge.DbgLog(getClass().getSimpleName(), nodeTimer.get(i).toString());
                break;
            }
        }
        return updateDone;
    }

    /**
     * A group holds at most 4 timers. The result is the lowest id from 1 that no timer uses:
     * with ids 1 and 3 it returns 2. Returns -1 when the
     * group is full.
     */
    public int checkTimerIdEmpty(){
        if (nodeTimer.size() < 4){
            int id = 1;
            while (checkTimerIdExist(id) != -1) {
                id++;
            }
            return id;
        } else{
            return -1;
        }
    }

    /**
     * Matches names with equals, which is case-sensitive, and returns the first match or null.
     */
    public BltcNodeTimer getTimerByName(String name){
        BltcNodeTimer item = null;
        for (int i = 0; i < nodeTimer.size(); i++){
            if (nodeTimer.get(i).mTimerName.equals(name)){
                item = nodeTimer.get(i);
                break;
            }
        }
        return item;
    }

    public boolean isTimerNameDuplicateInTarget(String name) {
        for (BltcNodeTimer timer : nodeTimer){
            if (timer.mTimerName.equals(name)){
                return true;
            }
        }
        return false;
    }

    /**
     * Each stored mesh id is parsed and looked up through the gateway's socket connection. Nodes
     * whose meshId is 256 are left out. Members are appended without clearing groupNodeItems, so a
     * second call adds the same nodes again.
     */
    public void getMemberNodeItem(GatewayItem gw){
        for (int j=0; j<memberMeshs.size() ;j++){
            NodeItem nodeItem=gw.socketConnect.getNodeItem(Integer.parseInt(memberMeshs.get(j)));
            if(nodeItem.meshId!=256) {
                this.groupNodeItems.add(nodeItem);
            }
        }

    }

    /**
     * Returns true if any group member appears in listData with isPowerOn false. The break ends
     * only the inner loop, so the outer loop carries on once the result is already true.
     */
    public boolean getGroupMemberOff(ArrayList<NodeItem> listData){
        boolean power = false;
        for (int k = 0; k < listData.size(); k++) {
            for (int m = 0; m < groupNodeItems.size(); m++) {
                if(groupNodeItems.get(m).meshId == listData.get(k).meshId && !listData.get(k).isPowerOn){
                    power = true;
                    break;
                }
            }
        }
        return power;
    }

    /**
     * Replaces each member with the matching NodeItem object from listData, so the group then
     * holds the caller's objects. It also sets the isPowerOn field as well as returning it. With
     * members 1 and 2, where listData has 1 off and 2 on, the result is true. If no member
     * matches, the result is false.
     */
    public boolean getGroupPower(ArrayList<NodeItem> listData){

        isPowerOn = false;
        for (int k = 0; k < listData.size(); k++){
            for(int m = 0; m < groupNodeItems.size(); m++){
                if(groupNodeItems.get(m).meshId == listData.get(k).meshId){
                    groupNodeItems.set(m,listData.get(k));
                    isPowerOn = isPowerOn || groupNodeItems.get(m).isPowerOn; //have any one light is open. return true
                    ShowMessenge.DbgLog(getClass().getSimpleName(),"getGroupPower nodeItem: " + groupNodeItems.get(m).toString());
                }
            }

        }
        ShowMessenge.DbgLog(getClass().getSimpleName(),"getGroupPower isPowerOn: " + isPowerOn);
        return isPowerOn;
    }

}
