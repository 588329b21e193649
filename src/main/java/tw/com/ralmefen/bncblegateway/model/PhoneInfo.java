/*
 * Holds one phone's identity and push settings, starting with push enabled as 1, platform "fcm"
 * and token "none"; toString lists them one per line.
 */
package tw.com.ralmefen.bncblegateway.model;

public class PhoneInfo {
    public String mUUID;
    public String mName;
    public int mPushEnable = 1;
    public String mPushPlatform = "fcm";
    public String mToken = "none";

    @Override
    public String toString() {
        String result;
        result = "mUUID: " + mUUID + "\n";
        result += "mName: " + mName + "\n";
        result += "mToken: " + mToken + "\n";
        result += "mPushEnable: " + mPushEnable + "\n";
        result += "mPushPlatform: " + mPushPlatform + "\n";
        return result;
    }

}
