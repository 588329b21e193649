/*
 * Represents one table row, made of a category, a key stored in the mac column and a JSON payload,
 * and converts model objects to and from that payload. Each put method builds a JSONObject from a
 * model's fields under short keys and returns a new DBItem tagged with its category and key. Each
 * get method trims the stored text to the span from the first "{" to the last "}", parses it and
 * fills a new model. JSON errors are printed and swallowed, so parsers return a partly filled
 * model and writers a partial payload. The converters never read the receiver's own fields, so any
 * instance can serve.
 */
package tw.com.ralmefen.bncblegateway.Database;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.GroupItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.PhoneInfo;

public class DBItem {
    /**
     * Row _id, as read by the upgrade in DBHelper.
     */
    public long ID;
    public String CATEGORY;
    /**
     * Key written to the mac column. Depending on the category it holds a gateway MAC, a gateway
     * uid, a phone UUID or a node MAC.
     */
    public String MAC;
    public String DATETIME;
    public String JSONDATA;

    /**
     * Values stored in the category column; gateway, phone, all, group and triac are the ones the
     * converters in this class assign.
     */
    public static final String CATEGORY_TIMER = "timer";
    public static final String CATEGORY_GATEWAY = "gateway";
    public static final String CATEGORY_PHONE = "phone";
    public static final String CATEGORY_ALL = "all";
    public static final String CATEGORY_GROUP = "group";
    public static final String CATEGORY_LIGHT = "light";
    public static final String CATEGORY_SCENE = "scene";
    public static final String CATEGORY_TRIAC = "triac";

    public long getID() {
        return ID;
    }

    public String getCATEGORY() {
        return CATEGORY;
    }

    public String getMAC() {
        return MAC;
    }

    public String getJSONDATA() {
        return JSONDATA;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public void setCATEGORY(String CATEGORY) {
        this.CATEGORY = CATEGORY;
    }

    /**
     * Despite its name, this sets MAC, the value stored in the mac column.
     */
    public void setUID(String UID) {
        this.MAC = UID;
    }

    public void setJSONDATA(String JSONDATA) {
        this.JSONDATA = JSONDATA;
    }

    /**
     * The return sits in finally, so a DBItem always comes back even if a put fails, carrying only
     * the keys written before the failure. Every key here must match what getGatewayJsonParse
     * reads, and the "blehwver" key carries mType.
     */
    public DBItem putGatewayItemToJSON(GatewayItem gw) {
        JSONObject json = new JSONObject();
        try {
            json.put("n", gw.mName);
            json.put("uid", gw.mUID);
            json.put("v", gw.mVoice);
            json.put("mode", gw.mViewMode);
            json.put("o", gw.mOrientation);
            json.put("pwd", gw.mPassword);
            json.put("did", gw.mDID);
            json.put("send", gw.mSendPort);
            json.put("listener", gw.mListenerPort);
            json.put("rtsp", gw.mRTSPPort);
            json.put("mac", gw.mMac);
            json.put("p2p", gw.mP2PID);
            json.put("local", gw.mLocalPort);
            json.put("download", gw.mDownloadPort);
            json.put("mic", gw.mMicPort);
            json.put("ip", gw.mHostAddress);
            json.put("fn", gw.mFriendlyName);
            json.put("rec_mode", gw.mVideoStatus);
            json.put("night_mode", gw.mNight);
            json.put("night_lux", gw.mNightLux);
            json.put("event_push", gw.mPushNotification);
            json.put("event_light", gw.mEventLight);
            json.put("fwver", gw.mVersion);
            json.put("hwver", gw.mHWVER);
            json.put("blegwver", gw.mBLEGWVER);
            json.put("blefwver", gw.mBLEFWVER);
            json.put("blehwver", gw.mType);
            json.put("sp", gw.mSelectPicture);
            json.put("delete", gw.mIsDelete);
            json.put("night_off_h", gw.mNightAutoH);
            json.put("night_off_m", gw.mNightAutoM);
            json.put("bleuid", gw.mBLEUID);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        finally {
            DBItem dbi = new DBItem();
            dbi.CATEGORY = DBItem.CATEGORY_GATEWAY;
            dbi.MAC = gw.mMac;
            // String.valueOf on a JSONObject yields its compact JSON text.
            dbi.JSONDATA = String.valueOf(json);

            return dbi;
        }
    }

    /**
     * Keys read with getString, getInt or getBoolean are required. The first missing one throws,
     * is caught, and every later field keeps its GatewayItem default. Five keys are optional and
     * are given fallbacks when absent.
     */
    public GatewayItem getGatewayJsonParse(DBItem dbi) {
        GatewayItem gw = new GatewayItem();
        // Text such as "x{...}y" is cut to "{...}". This runs outside the try, so null JSONDATA or
        // text without "{" throws straight to the caller.
        String json = dbi.JSONDATA.substring(dbi.JSONDATA.indexOf("{"), dbi.JSONDATA.lastIndexOf("}") + 1);
        try {
            JSONObject jsonObj = new JSONObject(json);
            gw.mName = jsonObj.getString("n");
            gw.mUID = jsonObj.getString("uid");
            gw.mVoice = jsonObj.getBoolean("v");
            gw.mViewMode = jsonObj.getInt("mode");
            gw.mOrientation = jsonObj.getInt("o");
            gw.mPassword = jsonObj.getString("pwd");
            gw.mDID = jsonObj.getString("did");
            gw.mSendPort = jsonObj.getInt("send");
            gw.mListenerPort = jsonObj.getInt("listener");
            gw.mRTSPPort = jsonObj.getInt("rtsp");
            gw.mMac = jsonObj.getString("mac");
            gw.mP2PID = jsonObj.getInt("p2p");
            gw.mLocalPort = jsonObj.getInt("local");
            gw.mDownloadPort = jsonObj.getInt("download");
            gw.mMicPort = jsonObj.getInt("mic");
            gw.mHostAddress = jsonObj.getString("ip");
            gw.mFriendlyName = jsonObj.getString("fn");
            gw.mVideoStatus = jsonObj.getInt("rec_mode");
            gw.mNight = jsonObj.getInt("night_mode");
            gw.mNightLux = jsonObj.getInt("night_lux");
            gw.mPushNotification = jsonObj.getBoolean("event_push");
            gw.mEventLight = jsonObj.getBoolean("event_light");
            gw.mVersion = jsonObj.getString("fwver");
            gw.mHWVER = jsonObj.getString("hwver");
            gw.mBLEGWVER = jsonObj.getString("blegwver");
            gw.mBLEFWVER = jsonObj.getString("blefwver");
            // contains tests the raw text rather than the key set, so the word appearing inside
            // any value also counts as present and sends the lookup to getInt, which throws when
            // the key itself is missing.
            if(json.contains("blehwver"))
                gw.mType = jsonObj.getInt("blehwver");
            else
                gw.mType = gw.getType();
            gw.mSelectPicture = jsonObj.getInt("sp");
            // When absent, night_off_h defaults to 7, night_off_m to 0, delete to false and bleuid
            // to "-1".
            if(json.contains("night_off_h"))
                gw.mNightAutoH = jsonObj.getInt("night_off_h");
            else
                gw.mNightAutoH = 7;
            if(json.contains("night_off_m"))
                gw.mNightAutoM = jsonObj.getInt("night_off_m");
            else
                gw.mNightAutoM = 0;
            if(json.contains("delete"))
                gw.mIsDelete = jsonObj.getBoolean("delete");
            else
                gw.mIsDelete = false;
            if(json.contains("bleuid"))
                gw.mBLEUID = jsonObj.getString("bleuid");
            else
                gw.mBLEUID = "-1";
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        finally {
            // A return in finally also discards any other exception raised inside the try, so this
            // method returns gw whatever happens after the substring.
            return gw;
        }
    }

    /**
     * Serialises a node into an "all" row keyed by the gateway uid. Every node of one gateway
     * therefore shares the same mac value, and only the JSON content tells the rows apart.
     */
    public DBItem putAllNodeItemToJSON(NodeItem node, String gwuid) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", node.nodeName);
            json.put("meshId", node.meshId);
            json.put("mac", node.mac);
            json.put("power", node.isPowerOn);
            json.put("online", node.isOnline);
            json.put("br", node.brightness);
            json.put("ct", node.ct);
            json.put("type", node.typeId);
            json.put("color", node.color);
            json.put("r", node.r);
            json.put("g", node.g);
            json.put("b", node.b);
            json.put("mark", node.marked);
            json.put("alert", node.alert);
            json.put("pMode", node.pMode);
            json.put("cycletime", node.cycleTime);
            json.put("mode", node.mode);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        DBItem dbi = new DBItem();
        dbi.CATEGORY = DBItem.CATEGORY_ALL;
        dbi.MAC = gwuid;
        dbi.JSONDATA = String.valueOf(json);

        return dbi;
    }

    /**
     * Every key is required. Parsing stops at the first missing or mistyped one, and later fields
     * keep their NodeItem defaults.
     */
    public NodeItem getAllJsonParse(DBItem dbi) {
        NodeItem node = new NodeItem();
        String json = dbi.JSONDATA.substring(dbi.JSONDATA.indexOf("{"), dbi.JSONDATA.lastIndexOf("}") + 1);
        try {
            JSONObject jsonObj = new JSONObject(json);
            node.nodeName = jsonObj.getString("name");
            node.meshId = jsonObj.getInt("meshId");
            node.mac = jsonObj.getString("mac");
            node.isPowerOn = jsonObj.getBoolean("power");
            node.isOnline = jsonObj.getBoolean("online");
            node.brightness = jsonObj.getInt("br");
            node.ct = jsonObj.getInt("ct");
            node.typeId = jsonObj.getInt("type");
            node.color = jsonObj.getInt("color");
            node.r = jsonObj.getInt("r");
            node.g = jsonObj.getInt("g");
            node.b = jsonObj.getInt("b");
            node.marked = jsonObj.getInt("mark");
            node.alert = jsonObj.getBoolean("alert");
            node.pMode = jsonObj.getBoolean("pMode");
            node.cycleTime = jsonObj.getInt("cycletime");
            // The cast keeps only the low 8 bits, so a stored 300 becomes 44.
            node.mode = (byte) jsonObj.getInt("mode");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return node;
    }

    /**
     * The group id is saved under "meshId", and members become a "member" array of meshId strings.
     * For example, nodes with meshIds 3 and 7 give ["3","7"].
     */
    public DBItem putGroupItemToJSON(GroupItem group, String gwuid) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", group.groupName);
            json.put("meshId", group.groupId);
            json.put("br", group.brightness);
            json.put("ct", group.ct);
            json.put("color", group.color);
            json.put("r", group.r);
            json.put("g", group.g);
            json.put("b", group.b);
            json.put("pMode", group.pMode);
            json.put("cycletime", group.cycleTime);
            json.put("mode", group.mode);

            JSONArray member = new JSONArray();
            for (NodeItem n : group.groupNodeItems)
                member.put(String.valueOf(n.meshId));
            json.put("member", member);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        DBItem dbi = new DBItem();
        dbi.CATEGORY = DBItem.CATEGORY_GROUP;
        dbi.MAC = gwuid;
        dbi.JSONDATA = String.valueOf(json);

        return dbi;
    }

    public GroupItem getGroupJsonParse(DBItem dbi) {
        GroupItem group = new GroupItem();
        String json = dbi.JSONDATA.substring(dbi.JSONDATA.indexOf("{"), dbi.JSONDATA.lastIndexOf("}") + 1);
        try {
            JSONObject jsonObj = new JSONObject(json);
            group.groupName = jsonObj.getString("name");
            group.groupId = jsonObj.getInt("meshId");
            group.brightness = jsonObj.getInt("br");
            group.ct = jsonObj.getInt("ct");
            group.color = jsonObj.getInt("color");
            group.r = jsonObj.getInt("r");
            group.g = jsonObj.getInt("g");
            group.b = jsonObj.getInt("b");
            group.pMode = jsonObj.getBoolean("pMode");
            group.cycleTime = jsonObj.getInt("cycletime");
            group.mode = (byte) jsonObj.getInt("mode");

            // member is optional. The parser fills memberMeshs with the stored strings and does
            // not rebuild groupNodeItems.
            if(json.contains("member")) {
                JSONArray member = jsonObj.getJSONArray("member");
                for (int i = 0; i < member.length(); i++) {
                    group.memberMeshs.add(member.getString(i));
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return group;
    }

    /**
     * Phone rows are keyed by the phone's UUID. push_enable is stored as an int and push_platform
     * as a string.
     */
    public DBItem putPhoneInfoToJSON(PhoneInfo phone) {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", phone.mUUID);
            json.put("n", phone.mName);
            json.put("token", phone.mToken);
            json.put("push_enable", phone.mPushEnable);
            json.put("push_platform", phone.mPushPlatform);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        DBItem dbi = new DBItem();
        dbi.CATEGORY = DBItem.CATEGORY_PHONE;
        dbi.MAC = phone.mUUID;
        dbi.JSONDATA = String.valueOf(json);

        return dbi;
    }

    public PhoneInfo getPhoneInfoJsonParse(DBItem dbi) {
        PhoneInfo phone = new PhoneInfo();
        String json = dbi.JSONDATA.substring(dbi.JSONDATA.indexOf("{"), dbi.JSONDATA.lastIndexOf("}") + 1);
        try {
            JSONObject jsonObj = new JSONObject(json);
            phone.mUUID = jsonObj.getString("uuid");
            phone.mName = jsonObj.getString("n");
            phone.mToken = jsonObj.getString("token");
            phone.mPushEnable = jsonObj.getInt("push_enable");
            phone.mPushPlatform = jsonObj.getString("push_platform");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return phone;
    }

    /**
     * Stores the node's groupTable in order under "light_group", keyed by the node's MAC in a
     * triac row.
     */
    public DBItem putTriacGroupToJson(NodeItem node) {
        JSONObject json = new JSONObject();
        try {
            JSONArray group = new JSONArray();
            for(int i=0; i<node.groupTable.size(); i++) {
                group.put(node.groupTable.get(i));
            }
            json.put("light_group", group);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        DBItem dbi = new DBItem();
        dbi.CATEGORY = DBItem.CATEGORY_TRIAC;
        dbi.MAC = node.mac;
        dbi.JSONDATA = String.valueOf(json);

        return dbi;
    }

    /**
     * A missing "light_group" key or a non-integer element is caught and printed, and the list
     * returns with whatever elements were read before the failure. An absent key gives an empty
     * list.
     */
    public ArrayList<Integer> getTriacGroupJSONParse(DBItem dbi) {
        ArrayList<Integer> groupTable = new ArrayList<>();
        String json = dbi.JSONDATA.substring(dbi.JSONDATA.indexOf("{"), dbi.JSONDATA.lastIndexOf("}") + 1);
        try {
            JSONObject jsonObj = new JSONObject(json);
            JSONArray group = jsonObj.getJSONArray("light_group");
            for (int i = 0; i < group.length(); i++) {
                groupTable.add(group.getInt(i));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return groupTable;
    }

    /**
     * Starts with a newline and prints only CATEGORY, MAC and JSONDATA. ID and DATETIME are left
     * out.
     */
    public String toString (){
        String temp = "";

        temp += '\n' + "CATEGORY: " + CATEGORY + '\n';
        temp += "MAC: " + MAC + '\n';
        temp += "JSONDATA: " + JSONDATA + '\n';

        return temp;
    }
}
