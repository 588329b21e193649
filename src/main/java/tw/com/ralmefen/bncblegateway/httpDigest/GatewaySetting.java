/*
 * Fetches a gateway's settings through a WebAPIDigest client built from the item's name and
 * password, copies the JSON reply into the GatewayItem, saves it and reports back. A one-argument
 * PostCallBack reply goes to parseJson. parseJson maps string and integer codes onto the item's
 * fields, converts the time zone label, stores the item through EBEEDB and then calls
 * settingCallBack. Failures from the client or from parsing reach the caller's Fail.
 */
package tw.com.ralmefen.bncblegateway.httpDigest;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

public class GatewaySetting
{
    public void set_GatewaySettingCallBack(GatewaySettingCallBack listener){
        this.callBack = listener;
    }

    private GatewaySettingCallBack callBack;

    private WebAPIDigest webAPIDigest;

    private GatewayItem gatewayItem;

    private DBItem dbItem;

    private EBEEDB eBEEDB;

    public GatewaySetting(final GatewayItem gatewayItem, EBEEDB eBEEDB)
    {
        this.gatewayItem = gatewayItem;
        this.eBEEDB = eBEEDB;
        this.dbItem = new DBItem();
        webAPIDigest = new WebAPIDigest(gatewayItem.mFriendlyName,
                                        gatewayItem.mPassword);

        // Only the one-argument PostCallBack and Fail are acted on; the other replies are ignored.
        webAPIDigest.setOnWebAPIDigestCallBack(new OnWebAPIDigestCallBack() {
            @Override
            public void PostCallBack(String temp) {

                parseJson(temp);
            }

            @Override
            public void PostCallBack(String s, String s1) {

            }

            @Override
            public void GetCallBack(String I) {
            }

            @Override
            public void Fail(String S) {
                // No null check here, unlike parseJson, so a client failure before
                // set_GatewaySettingCallBack throws.
                callBack.Fail(S);
            }

            @Override
            public void GetSnapshot(Bitmap photo) {

            }

            @Override
            public void GetRecPhoto(String url, Bitmap photo) {

            }
        });
    }


    public void sendCommand(String mode, String value, int is_encoded) {
        webAPIDigest.requestCommand(mode, value, is_encoded);
    }

    /**
     * A missing or mistyped required key throws JSONException and stops parsing at that point.
     * Fields set so far stay changed, but nothing is saved and Fail is called instead of
     * settingCallBack.
     */
    private void parseJson(String temp)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(temp);
            // Any rec_mode other than off or full, including unknown values, maps to 2.
            String rec_mode = jsonObject.getString("rec_mode");
            if(rec_mode.equals("off"))
            {
                gatewayItem.mVideoStatus = 0;
            }
            else if(rec_mode.equals("full"))
            {
                gatewayItem.mVideoStatus = 1;
            }
            else
            {
                gatewayItem.mVideoStatus = 2;
            }

            // The codes do not follow the order of the checks: off is 0, auto is 2, and anything
            // else is 1.
            String night_mode = jsonObject.getString("night_mode");
            if(night_mode.equals("off"))
            {
                gatewayItem.mNight = 0;
            }
            else if(night_mode.equals("auto"))
            {
                gatewayItem.mNight = 2;
            }
            else
            {
                gatewayItem.mNight = 1;
            }
            gatewayItem.mNightLux = jsonObject.getInt("night_light_level");

            String event_push = jsonObject.getString("event_push");
            // Only the exact string off disables; any other value enables.
            if(event_push.equals("off"))
            {
                gatewayItem.mPushNotification = false;
            }
            else
            {
                gatewayItem.mPushNotification = true;
            }

            String event_light = jsonObject.getString("event_light");
            if(event_light.equals("off"))
            {
                gatewayItem.mEventLight = false;
            }
            else
            {
                gatewayItem.mEventLight = true;
            }
            int night_auto_off_h = jsonObject.getInt("night_auto_off_h");
            gatewayItem.mNightAutoH = night_auto_off_h;
            int night_auto_off_m = jsonObject.getInt("night_auto_off_m");
            gatewayItem.mNightAutoM = night_auto_off_m;

            int sd_status = jsonObject.getInt("sd_status");

            // Codes other than 0, 1 and 2 leave mSDStatus unchanged.
            switch (sd_status)
            {
                case 0:
                    gatewayItem.mSDStatus = "SD_UNMOUNT";
                    break;

                case 1:
                    gatewayItem.mSDStatus = "SD_MOUNT";
                    break;

                case 2:
                    gatewayItem.mSDStatus = "SD_ERROR";
                    break;
            }

            // Any non-zero end time, including a negative one, counts as an event in progress.
            int event_end_time = jsonObject.getInt("event_end_time");
            if(event_end_time==0)
            {
                gatewayItem.mEventStatus = "EVENT_END";
            }
            else
            {
                gatewayItem.mEventStatus = "EVENT_START";
            }

            int is_recording = jsonObject.getInt("is_recording");
            if(is_recording==0)
            {
                gatewayItem.mRecordStatus = "REC_STOP";
            }
            else
            {
                gatewayItem.mRecordStatus = "REC_START";
            }

            // Derived from the values just parsed. Events count as enabled when push is on, the
            // event light is on, or rec_mode was neither off nor full.
            gatewayItem.mEventEnable =
                    gatewayItem.mPushNotification ||
                            gatewayItem.mEventLight ||
                            gatewayItem.mVideoStatus == 2;

            int is_night_light_on = jsonObject.getInt("is_night_light_on");
            if(is_night_light_on==0)
            {
                gatewayItem.mNightLight = false;
            }
            else
            {
                gatewayItem.mNightLight = true;
            }
            int is_alert_light_on = jsonObject.getInt("is_alert_light_on");
            if(is_alert_light_on==0)
            {
                gatewayItem.mEventLightON = false;
            }
            else
            {
                gatewayItem.mEventLightON = true;
            }

            // GMT offsets are flipped in sign and padded to two-digit hours and minutes: GMT-8
            // becomes GMT+08:00, and GMT+5:30 becomes GMT-05:30. Labels without GMT pass through
            // unchanged.
            String mTimeZone = jsonObject.getString("tz");
            if(mTimeZone.indexOf("GMT-")!=-1)
            {
                String[] zoneParts = mTimeZone.split("GMT-");
                mTimeZone = formatZone("GMT+", zoneParts[1]);

            }
            else if(mTimeZone.indexOf("GMT")!=-1)
            {
                String[] zoneParts = mTimeZone.split("GMT");
                mTimeZone = formatZone("GMT-", zoneParts[1].startsWith("+") ? zoneParts[1].substring(1) : zoneParts[1]);

            }


            // Optional keys are detected by searching the raw reply text, not the parsed object.
            if(temp.contains("force_day_night_mode"))
            {
                gatewayItem.mForce_day_night_mode = jsonObject.getInt("force_day_night_mode");
            }

            if(temp.contains("tip_voice"))
            {
                gatewayItem.mTip_Voice = jsonObject.getInt("tip_voice");
            }

            // len_h_degree is read only when len_v_direct is present, and is then required.
            if(temp.contains("len_v_direct"))
            {
                gatewayItem.mLen_V_Direct = jsonObject.getInt("len_v_direct");
                gatewayItem.mLen_H_Degree = jsonObject.getInt("len_h_degree");
            }


            // Assigned only after every required key has parsed, so a failure leaves the previous
            // time zone in place.
            gatewayItem.mTimeZone = mTimeZone;

            // Reached only when parsing fully succeeds. The item is serialised into dbItem, and
            // that record is passed to update.
            dbItem = dbItem.putGatewayItemToJSON(gatewayItem);
            eBEEDB.update(dbItem);

            if(callBack!=null)
            {

                callBack.settingCallBack(gatewayItem);
            }
        }
        catch (JSONException jsonE)
        {
            jsonE.printStackTrace();
            if(callBack!=null)
                callBack.Fail(jsonE.toString());
        }
        catch (NumberFormatException numberE)
        {
            // Comes from parseInt in formatZone on a non-numeric offset such as GMT-ab. By then
            // the earlier fields are already set on the item.
            numberE.printStackTrace();
            if(callBack!=null)
                callBack.Fail(numberE.toString());
        }


    }

    /**
     * Splits H or H:MM, defaults the minutes to 0 and zero-pads both to two digits: 5:30 gives
     * 05:30, and 10 gives 10:00.
     */
    private static String formatZone(String prefix, String offset)
    {
        String[] hm = offset.split(":");
        int h = Integer.parseInt(hm[0]);
        int m = hm.length > 1 ? Integer.parseInt(hm[1]) : 0;
        return prefix + String.format(Locale.US, "%02d:%02d", h, m);
    }


    /**
     * Receives the filled item after it has been saved, or the error text from the client or the
     * parser.
     */
    public interface GatewaySettingCallBack
    {
        void settingCallBack(GatewayItem gatewayItem);
        void Fail(String e);
    }

}
