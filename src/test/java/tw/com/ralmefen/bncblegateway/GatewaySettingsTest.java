package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import gateway.GatewayStandIn;
import phone.Phone;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.UI.BltcGatewayInstructionsActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcGatewaySettingActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

/** A camera gateway's settings over config.cgi and setpwd.cgi: events, night light, name, password, QR share. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingsTest {
    private static final String CAMERA = "EBCM-000202-FGHIJ";
    private GatewayStandIn standIn;
    private Phone phone;

    @Before
    public void setUp() {
        standIn = GatewayStandIn.start("stubs/gateway/seed.json");
        phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
    }

    @After
    public void tearDown() {
        GatewayStandIn.stop();
    }

    @Test
    public void settingsAreWrittenToTheGatewayAndKept() throws Exception {
        LanGateway.add(phone, "CMLamp III_68EC62D4E5F6", "87654321");
        // icon gives the resource id the drawable was created from, so home's wifi sign is
        // compared by resource rather than by pixels.
        assertTrue(phone.waitUntil(() -> icon("image_wifi") == R.drawable.icon_wifi_connecting, 40));

        // event settings: recording on events, no push, no event light
        run("tap image_record", "tap event_radio", "tap cbx_notification", "tap cbx_event");
        assertTrue(phone.waitUntil(() -> config().optString("rec_mode").equals("event")
                && config().optString("event_push").equals("off") && config().optString("event_light").equals("off"), 10));
        // A fixed pause comes before the database is read, since the stored row is checked once
        // rather than polled.
        phone.waitFor(4);
        GatewayItem kept = stored();
        assertEquals(GatewayItem.VIDEO_EVENT, kept.mVideoStatus);
        assertFalse(kept.mPushNotification || kept.mEventLight);
        run("back", "tap image_record");
        // Reopening the record screen must show the kept settings: the event radio checked and
        // both boxes unchecked.
        assertTrue(checked("event_radio") && !checked("cbx_notification") && !checked("cbx_event"));

        // night light: a new level into the night scene (seed: 30), automatic off at 21:15
        run("back", "tap image_setting", "pick gateway_setting_list 2");
        phone.waitFor(2);
        run("set seek_bar_brightness 50", "set picker_hour 21", "set picker_minute 15", "tap button_raduis_left");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcGatewaySettingActivity, 10));
        assertEquals(21, config().getInt("night_auto_off_h"));
        assertEquals(15, config().getInt("night_auto_off_m"));
        // the level the lamp was set to on the bar is the night scene's
        assertTrue(phone.waitUntil(() -> nightLevel() != 30 && nightLevel() == standIn.node(CAMERA, 255).optInt("bri"), 5));
        assertEquals(21, stored().mNightAutoH);
        // reopened, Auto sends the stored time again
        long sent = standIn.requests(CAMERA).stream().filter(r -> r.contains("night_auto_off_h")).count();
        run("pick gateway_setting_list 2");
        phone.waitFor(2);
        run("tap image_night_auto");
        // The count must be strictly greater than the one taken before reopening.
        assertTrue(phone.waitUntil(() -> standIn.requests(CAMERA).stream().filter(r -> r.contains("night_auto_off_h")).count() > sent, 10));
        assertEquals(21, config().getInt("night_auto_off_h"));
        assertEquals(15, config().getInt("night_auto_off_m"));
        run("back");

        // rename
        run("tap device_name", "type dialog_bltc_edit_text Porch cam", "tap dialog_bltc_button_positive");
        // The new name is checked on screen first and then in the stored row.
        assertEquals("Porch cam", text("device_name"));
        assertEquals("Porch cam", stored().mName);

        // a wrong original password is refused before anything is sent
        run("tap btn_change_password", "type gateway_setting_change_password_original 99999999",
                "type new_password 11223344", "type confirm_password 11223344", "tap dialog_bltc_button_positive");
        assertEquals(phone.app.getString(R.string.gateway_setting_message_password_no_match), text("dialog_bltc_message"));
        // No setpwd.cgi request of any kind may have reached the gateway.
        assertFalse(standIn.requests(CAMERA).stream().anyMatch(r -> r.contains("setpwd.cgi")));
        run("tap dialog_bltc_button_positive");

        // new password: the gateway takes it and the app connects again with it
        run("tap btn_change_password", "type gateway_setting_change_password_original 87654321",
                "type new_password 11223344", "type confirm_password 11223344", "tap dialog_bltc_button_positive");
        // The order matters: the gateway holds the new password first, then the stored row, then
        // the socket comes up again with it.
        assertTrue(phone.waitUntil(() -> "11223344".equals(standIn.state(CAMERA).optString("password")), 10));
        assertTrue(phone.waitUntil(() -> "11223344".equals(stored().mPassword), 5));
        assertTrue(phone.waitUntil(() -> BltcHomeActivity.mGatewayItems.get(0).mSocket, 40));

        // share as a QR code, saved as an image
        run("tap dialog_bltc_button_positive", "tap image_share");
        assertTrue(phone.waitUntil(() -> ((ImageView) phone.find("image_share_qrcode")).getDrawable() != null, 10));
        run("tap save_image_btn");
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                phone.app.getString(R.string.app_name));
        // The album is DCIM under the app's name; exactly one file must be there, named after the
        // gateway's new name followed by an underscore.
        assertTrue(phone.waitUntil(() -> album.list() != null && album.list().length == 1 && album.list()[0].startsWith("Porch cam_"), 5));
        assertTrue(phone.waitUntil(() -> phone.app.getString(R.string.gateway_qrcode_share_message)
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5));

        // the instructions page
        run("back", "pick gateway_setting_list 4");
        assertTrue(phone.top() instanceof BltcGatewayInstructionsActivity);
        // The page is checked only through the shadow's last loaded URL being set.
        assertNotNull(shadowOf((WebView) phone.find("web_base")).getLastLoadedUrl());

        // a wrong password stored for the gateway: home shows the gateway as such
        run("back", "tap gateway_setting_device_password", "type dialog_bltc_edit_text 00000000", "tap dialog_bltc_button_positive");
        // Storing 00000000, which is not the gateway's password, must make home flag
        // mPasswordError.
        assertTrue(phone.waitUntil(() -> BltcHomeActivity.mGatewayItems.get(0).mPasswordError, 20));
        run("back");
        // Home shows the no-connection wifi sign for a gateway with a wrong password.
        assertTrue(phone.waitUntil(() -> icon("image_wifi") == R.drawable.icon_wifi_no_connected, 5));
        run("tap image_gateway_view");
        // Tapping the gateway then only raises the password-error toast, and the wrong password
        // stays stored.
        assertEquals(phone.app.getString(R.string.gateway_setting_alert_gateway_password_error), ShadowToast.getTextOfLatestToast());
        assertEquals("00000000", stored().mPassword);
    }

    /** A config reply that lacks one of its fields: the event settings say that the command failed. */
    @Test
    public void aConfigReplyLackingAFieldIsReportedAsFailed() throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/gateway/seed.json")), StandardCharsets.UTF_8));
        JSONArray gateways = seed.getJSONArray("gateways");
        for (int i = 0; i < gateways.length(); i++)
            if (gateways.getJSONObject(i).getString("did").equals(CAMERA))
                gateways.getJSONObject(i).getJSONObject("config").remove("sd_status");
        File lacking = File.createTempFile("seed", ".json");
        Files.write(lacking.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        standIn = GatewayStandIn.start(lacking.getPath());

        LanGateway.add(phone, "CMLamp III_68EC62D4E5F6", "87654321");
        assertTrue(phone.waitUntil(() -> icon("image_wifi") == R.drawable.icon_wifi_connecting, 40));
        run("tap image_record", "tap event_radio");
        // The config reply without sd_status must be reported with the failed-command toast.
        assertTrue(phone.waitUntil(() -> phone.app.getString(R.string.ebee_alert_web_api_command_failed)
                .equals(ShadowToast.getTextOfLatestToast()), 10));
    }

    /**
     * Unlike the plain run helpers in the other tests, this one also calls LanGateway.idle before
     * each command, then pauses with waitFor(0.5).
     */
    private void run(String... commands) {
        for (String c : commands) {
            LanGateway.idle(phone);
            phone.command(c);
            phone.waitFor(0.5);
        }
    }

    private int icon(String id) {
        return shadowOf(((ImageView) phone.find(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    private boolean checked(String id) {
        return ((Checkable) phone.find(id)).isChecked();
    }

    /**
     * Returns null when the camera's state has no config object.
     */
    private JSONObject config() {
        return standIn.state(CAMERA).optJSONObject("config");
    }

    /**
     * Finds the scene with dest 255 and id 1 and returns element 1 of the first entry in its d
     * array; for example, d of [[x, 30]] gives 30. It returns -1 when no scene matches.
     */
    private int nightLevel() {
        JSONArray scenes = standIn.state(CAMERA).optJSONArray("scenes");
        for (int i = 0; i < scenes.length(); i++) {
            JSONObject s = scenes.optJSONObject(i);
            if (s.optInt("dest") == 255 && s.optInt("id") == 1)
                return s.optJSONArray("d").optJSONArray(0).optInt(1);
        }
        return -1;
    }

    /**
     * Reads the first stored gateway row afresh on each call, so polls see later writes.
     */
    private GatewayItem stored() {
        DBItem row = new EBEEDB(phone.app).getGateway().get(0);
        return row.getGatewayJsonParse(row);
    }
}
