/*
 * Keeps the app's list of light groups as a lazily created singleton and looks groups up by
 * position, name or mesh address. Membership comes in from node data: updateGroupSetting and
 * updateGroupMember take a node's group addresses and add or drop that node's mesh id in the
 * matching groups. updateGroupSetting also creates groups for addresses it does not yet know. A
 * static gateway is shared by the singleton, by every group it creates and by isGroupAllOff, so
 * all node lookups go through the same socket connection.
 */
package tw.com.ralmefen.bncblegateway.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.BltcUtil;

public class BltcGroups implements Serializable {
    public static final String fileName = "welcome.groups";
    /**
     * This is volatile so that the double-checked creation in getInstance hands a fully built
     * object to other threads.
     */
    private static volatile BltcGroups bltcGroups;
    private static GatewayItem gateway;
    private ArrayList<BltcGroup> groups = new ArrayList<>();

    private BltcGroups(GatewayItem gateway) {
        BltcGroups.gateway = gateway;
    }

    public static BltcGroups getInstance() {
        if (bltcGroups == null) {
            // Locks on the NodeItem class object, not on this class. The second null check stops
            // two threads that both passed the first check from building two instances.
            synchronized (NodeItem.class) {
                if (bltcGroups == null) {
                    bltcGroups = new BltcGroups(gateway);
                }
            }
        }
        return bltcGroups;
    }

    public void add(BltcGroup group) {
        groups.add(group);
    }

    public void remove(int position) {
        // Positions out of range are ignored and raise no error.
        if (position >= 0 && groups.size() > 0 && position < groups.size()) {
            groups.remove(position);
        }
    }

    public BltcGroup get(int position) {
        if (position >= 0 && groups.size() > 0 && position < groups.size()) {
            return groups.get(position);
        } else {
            // Positions out of range give null, so callers must check the result.
            return null;
        }
    }

    public BltcGroup get(String groupName) {
        for (BltcGroup group : groups) {
            if (group.name.equals(groupName)) {
                return group;
            }
        }
        return null;
    }

    public int size() {
        return groups.size();
    }

    public boolean isNameExist(String name) {
        for (BltcGroup g : groups) {
            if (g.name != null) {
                if (g.name.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isNameLegal(String name) {
    // Only a leading space is rejected; spaces later in the name are allowed.
    return (name.charAt(0) != ' ');
    }

    public int getPosition(String name) {
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).name.equals(name))
                return i;
        }
        return -1;
    }

    public BltcGroup getByMeshAddress(int meshAddress) {
        for (BltcGroup group : groups) {
            if (group.meshAddress == meshAddress) {
                return group;
            }
        }
        return null;
    }

    public boolean removeGroup(String groupName) {
        int position = getPosition(groupName);
        if (position > -1) {
            BltcGroup group = groups.remove(position);
            return true;
        }
        return false;
    }

    public static boolean isGroupAllOff(GroupItem groupItem) {
        // A member counts as off when the gateway has no node for its mesh id or the node is not
        // online. A group with no members gives 0 == 0 and so reports all off.
        int offNums = 0;
        for (int i = 0; i < groupItem.groupNodeItems.size(); i++) {
            int meshId = groupItem.groupNodeItems.get(i).meshId;
            NodeItem nodeItem = gateway.socketConnect.getNodeItem(meshId);
            if (nodeItem != null && nodeItem.isOnline) {
            } else {
                offNums++;
            }
        }
        return offNums == groupItem.groupNodeItems.size();
    }

    public static NodeItem getOffLineMember(BltcGroup group) {
        for (int i = 0; i < group.getMemberSize(); i++) {
            NodeItem light = group.getMemberLight(i);
            // Returns the first member that is not online, in list order, or null when every
            // member is online.
            if (!light.isOnline) {
                return light;
            }
        }
        return null;
    }

    public ArrayList<Integer> getGroupAddressList() {
        ArrayList<Integer> address = new ArrayList<>();
        // Yields one address per group, in list order.
        for (int i = 0; i < bltcGroups.size(); i++) {
            BltcGroup g = bltcGroups.get(i);
            address.add(g.meshAddress);
        }
        return address;
    }



    public String getGroupDefaultName(int position) {
        return BltcUtil.getStringResource(R.string.group_default_group_name)
                + position;
    }

    public boolean isExistInMembers(BltcGroup group, int address) {
        for (int i = 0; i < group.getMemberSize(); i++) {
            int source = group.getMemberAddr(i);
            if (source == address)
               return true;
        }
        return false;
    }

    public void updateGroupSetting(NodeItem item, List<Integer> groupTables) {
       // The node's table is replaced, not merged, before the groups are updated from it.
       item.groupTable.clear();
       item.groupTable.addAll(groupTables) ;
       for (int j = 0; j < item.groupTable.size(); j++) {
            int gpAddress = item.groupTable.get(j);
            // For a known group address, this node is added once. For an unknown address, a new
            // group is made, given this node as its first member and added to the list.
            BltcGroup group = getInstance().getByMeshAddress(gpAddress);
            if (group != null) {
                if (!getInstance().isExistInMembers(group, item.meshId)) {
                    group.addMemberAddr(item.meshId);
                }
            } else {
                group = createNewGroup(gpAddress);
                group.addMemberAddr(item.meshId);
                getInstance().add(group);
            }
        }
    }

    public BltcGroup createNewGroup(int address) {
        // Group addresses start at 0x8000, and smaller values give null.
        if (address < 0x8000) {
            return null;
        }
        BltcGroup group = getByMeshAddress(address);
        if (group != null) {
            // An existing group at this address is returned as it is, so the list gets no second
            // group for the same address.
            return group;
        }
        group = new BltcGroup(gateway);
        group.meshAddress = address;
        // The default name ends in the offset from 0x8000, so address 0x8003 becomes the default
        // prefix followed by 3.
        group.name = getGroupDefaultName(address - 0x8000);
        return group;
    }

    public void updateGroupMember(int meshAddress, ArrayList<Integer> groupAddresses) {
        for (int i = 0; i < bltcGroups.size(); i++) {
            BltcGroup g = get(i);
            // groupAddresses is taken as the node's full membership: every group in it gains the
            // node, and every other group loses it.
            if (groupAddresses.contains(g.meshAddress)) {
                if (!g.isMemberExist(meshAddress)) {
                    g.addMemberAddr(meshAddress);
                }
            } else {
                if (g.isMemberExist(meshAddress)) {
                    g.removeMemberAddr(meshAddress);
                }
            }
        }
    }

    public boolean save() {
        return true;
    }


}
