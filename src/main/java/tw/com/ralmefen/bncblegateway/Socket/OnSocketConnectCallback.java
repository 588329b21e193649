/*
 * Callback contract through which the socket connection code reports to a listener its connect and
 * disconnect state and the results of gateway commands: pair and broadcast mode, node motion,
 * group edits, trigger changes, OTA list and progress, remote key groups and errors. Several
 * trigger, OTA and group methods take untyped ArrayList payloads, so an implementer must know the
 * element types from the caller. notifyTrigger is overloaded, with and without a success flag.
 */
package tw.com.ralmefen.bncblegateway.Socket;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

public interface OnSocketConnectCallback {
    abstract void onConnected();
    abstract void onDisconnected(String message);
    abstract void notifyPairMode(boolean isSucceed);
    abstract void notifyBroadcast(boolean isSucceed);
    abstract void notifyNodeGetMotion(NodeItem node);
    abstract void notifyGroupAdd(int GID);
    abstract void notifyGroupDel();
    abstract void notifyGroupEdit(ArrayList<GroupItem> sGROUPS);
    abstract void notifyTrigger();
    abstract void notifyTrigger(boolean isSucceed);
    abstract void notifyTriggerListen(int TID);
    abstract void notifyTriggerPairNode(ArrayList<NodeItem> NODES);
    abstract void notifyTriggerTimer(ArrayList sTRIGGERS);
    abstract void notifyTriggerGroupListChange(ArrayList sTRIGGERS);
    abstract void notifyTriggerGroupMembers(ArrayList sMEMBERS);
    abstract void notifyTriggerNode(ArrayList GROUP_TID_IDS);
    abstract void notifyTriggerName();
    /**
     * Unlike notifyTrigger(boolean), this result comes as an int.
     */
    abstract void notifyTriggerAddLight(int isSucceed);
    abstract void notifyTriggerGroup(ArrayList sTRIGGERS);
    abstract void notifyError();
    abstract void notifyOTAList(ArrayList sOTA, ArrayList sOTA_NODES);
    abstract void notifyOTAMode(boolean isGO_BACK);
    abstract void notifyOTA(int progress, int target);
    abstract void notifyRemoteKeyGroup(Integer[] group);
}
