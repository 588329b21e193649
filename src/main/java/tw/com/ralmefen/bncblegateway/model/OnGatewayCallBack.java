/*
 * Callback set through which gateway events reach a listener: node state, pairing, OTA progress,
 * snapshots, group edits, motion settings, socket and broadcast state, and errors. The three
 * notifyChange overloads are told apart only by their parameter types, and several methods pass
 * raw ArrayList values whose element type the caller must know.
 */
package tw.com.ralmefen.bncblegateway.model;

import android.graphics.Bitmap;

import java.util.ArrayList;

public interface OnGatewayCallBack {
    void notifyChange(String cmd, int meshId, String status);

    /**
     * All three values arrive as strings here, while notifyOTA gives the OTA code as an int.
     */
    void notifyChange(String MAC, String firmwareVersion, String otaCode);

    void notifyChange(String tag, boolean isAllOn);

    void notifyNodeChange(String node, ArrayList nodeItems);

    void notifyPairNode(String tag, ArrayList<NodeItem> nodeItems);

    void notifyPairMode(String tag, boolean result);

    void notifyOTAMode(String tag, boolean result);

    void notifyOTA(String MAC, int ota_code, int progress);

    void notifyGetSnapshot(String node, Bitmap bitmap);

    void notifyChangeName(String nodeName);

    void notifyMicReady(String resp);

    void notifyError(String message);

    void notifyOTAList(String tag, ArrayList otaNodeItem, ArrayList ota_list);

    void notifyGroupChange(String cmd, ArrayList groups);

    void notifyGroupAdd(String cmd, int groupId);

    void notifyGroupDel(String cmd);

    void notifyGroupListChange(String cmd, ArrayList groups);

    void notifyGroupMemberChange(String cmd, ArrayList members);

    void notifyGroupEdit(String cmd, ArrayList<GroupItem> groupItems);

    void notifyTriggerListen(String result, int meshId);

    void disconnect(String node, String errorCode);

    void notifyNodeGetMotion(String cmd, NodeItem nodeItem);

    void notifySocketConnect(String cmd);

    void notifyBroadcast(String cmd, boolean on);

    void notifyRemoteKetGroup(String cmd , Integer[] add_list);
}
