package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gateway.GatewayStandIn;
import phone.Phone;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.httpDigest.WebAPIDigest;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.PhoneInfo;

/** Home: a stored gateway's status from info.cgi, config.cgi and the link, its power toggle, and swipe-delete; a lighting gateway's power. */
@RunWith(RobolectricTestRunner.class)
public class GatewayStatusTest {
    private static final String CAMERA = "EBCM-000202-FGHIJ";
    private static final String LIGHTS = "EBGW-000101-ABCDE";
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
    public void homeShowsStatusTogglesPowerAndSwipeDeletes() throws Exception {
        LanGateway.add(phone, "CMLamp III_68EC62D4E5F6", "87654321");
        // on line with its socket up, recording full-time on a mounted SD card, events on (seed config)
        assertTrue(phone.waitUntil(() -> icon("image_wifi") == R.drawable.icon_wifi_connecting
                && icon("image_rec_list") == R.drawable.cl_rec_list_press, 40));
        assertEquals(R.drawable.cl_record, icon("image_record"));
        assertEquals(R.drawable.cl_power, icon("image_power"));
        GatewayItem stored = stored().get(0).getGatewayJsonParse(stored().get(0));
        assertEquals(GatewayItem.VIDEO_FULL_TIME, stored.mVideoStatus);
        assertEquals("2.3.1", stored.mVersion);

        // the gateway's night light comes on by itself: the power sign shows it lit
        standIn.push(CAMERA, "{\"e\":\"sys\",\"m\":\"EVENT_NIGHT_LIGHT\"}");
        assertTrue(phone.waitUntil(() -> icon("image_power") == R.drawable.cl_power_press, 10));

        run("tap image_power");
        assertTrue(phone.waitUntil(() -> standIn.node(CAMERA, 255).optBoolean("on")
                && icon("image_power") == R.drawable.cl_power_press, 10));

        // a quick drag to the left shows the row's remove button; confirming unregisters the phone
        run("swipe gateway_name left", "tap layout_item_remove", "tap dialog_bltc_button_positive");
        assertTrue(phone.waitUntil(() -> stored().isEmpty(), 15));
        assertTrue(standIn.requests(CAMERA).stream().anyMatch(r -> r.startsWith("POST /sp-cgi-bin/unreg.cgi")));
        assertFalse(standIn.state(CAMERA).getJSONObject("phones").length() > 0);
        assertEquals(-1, LanGateway.row(phone, "gateway_name", "CM III_68EC62D4E5F6"));

        // the lighting gateway's power sign counts lights only (its repeater stays on): off, then on again
        LanGateway.add(phone, "BLE Gateway_68EC62A1B2C3", "12345678");
        assertTrue(phone.waitUntil(() -> icon("image_power") == R.drawable.cl_power_press, 40));
        run("tap image_power");
        assertTrue(phone.waitUntil(() -> !standIn.node(LIGHTS, 1).optBoolean("on") && icon("image_power") == R.drawable.cl_power, 10));
        run("tap image_power");
        assertTrue(phone.waitUntil(() -> standIn.node(LIGHTS, 1).optBoolean("on") && icon("image_power") == R.drawable.cl_power_press, 10));
    }

    @Test
    public void aPhoneBehindUtcGivesTheGatewayItsOwnZone() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:00"));
        try {
            // the phone info that home sends a gateway once its port opens
            new WebAPIDigest("BLE Gateway_68EC62A1B2C3", "12345678").requestInfoSetandGet(
                    "http://" + System.getProperty("ebee.gateway.host", "127.0.0.1") + ":" + standIn.port(LIGHTS, 80) + "/cgi-bin/info.cgi", new PhoneInfo(), "Hall", 0);
            // the gateway takes the zone with its sign turned (seed GMT-8: eight hours ahead), so three behind is GMT+3
            assertTrue(phone.waitUntil(() -> "GMT+3".equals(standIn.state(LIGHTS).optJSONObject("config").optString("tz")), 10));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void run(String... commands) {
        for (String c : commands) {
            phone.command(c);
            phone.waitFor(0.5);
        }
    }

    private int icon(String id) {
        return shadowOf(((ImageView) phone.find(id)).getDrawable()).getCreatedFromResId();
    }

    private List<DBItem> stored() {
        return new EBEEDB(phone.app).getGateway();
    }
}
