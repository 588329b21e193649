/*
 * A light group at one mesh address, with defaults for on/off, color, brightness, color
 * temperature, mode and cycle time, plus a list of member node mesh addresses. Members are stored
 * only as addresses. getMemberLight turns one into a NodeItem through the socket connection of the
 * gateway given at construction.
 */
package tw.com.ralmefen.bncblegateway.model;

import java.io.Serializable;
import java.util.ArrayList;

public class BltcGroup implements Serializable {
    public static final int DEFAULT_COLOR = (int) 0xff008000;
    public static final int DEFAULT_BRIGHTNESS = 50;
    public static final int DEFAULT_COLO_TEMPERATURE = 50;

    public String name;
    public boolean on = true;
    public int color = DEFAULT_COLOR;
    public int brightness = DEFAULT_BRIGHTNESS;
    public int colorTemperature = DEFAULT_COLO_TEMPERATURE;
    public int meshAddress;
    /**
     * The list is indexed by position: getMemberAddr and getMemberLight take a position from
     * findMemberPosition or from 0 to getMemberSize()-1.
     */
    private ArrayList<Integer> membersAddresses = new ArrayList<>();
    public ArrayList<BltcScheduleSet> scheduleSets = new ArrayList<>();
    public ArrayList<BltcAppScene> appScenes = new ArrayList<>();
    public Byte mode = (byte) 1;
    public int cycleTime = 0;
    private GatewayItem gateway; 
    
    public BltcGroup(GatewayItem gateway) {
        this.gateway = gateway;

    }

    public boolean isMemberExist(int meshAddress) {
        return findMemberPosition(meshAddress) >= 0;
    }

    public int findMemberPosition(int meshAddress) {
        for (int i = 0; i < membersAddresses.size(); i++) {
            // The Integer element unboxes, so this compares values and not references.
            if (membersAddresses.get(i) == meshAddress) {
                return i;
            }
        }
        return -1;
    }

    public NodeItem getMemberLight(int position) {
        return gateway.socketConnect.getNodeItem(membersAddresses.get(position));
    }

    public void addMemberAddr(int meshAddress) {
        membersAddresses.add(meshAddress);
    }
    
    public int getMemberAddr(int position) {
        return membersAddresses.get(position);
    }
    
    public int getMemberSize() {
        return membersAddresses.size();
    }

    public void removeMemberAddr(int meshAddress) {
        for (int i = 0; i < membersAddresses.size(); i++) {
            if (membersAddresses.get(i) == meshAddress) {
                membersAddresses.remove(i);
            }
        }
    }

    public ArrayList<Integer> getMembersAddresses() {
        // Returns the live list, so changes made through it change this group's membership.
        return this.membersAddresses;
    }

    public void setMembersAddresses(ArrayList<Integer> address) {
         // Keeps the caller's list itself, so later edits by the caller show up in this group.
         this.membersAddresses = address;
    }
    
    public boolean isMemberEmpty() {
        return (membersAddresses.size() == 0);
    }
}
