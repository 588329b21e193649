package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gateway.GatewayStandIn;
import phone.Phone;
import tw.com.ralmefen.bncblegateway.UI.BltcNewLightSelectActivity;

/** Pairing new lights through the gateway: pair mode, the lights it finds, adding them to the grid. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private static final String DID = "EBGW-000101-ABCDE";
    private GatewayStandIn standIn;
    private Phone phone;

    @Before
    public void setUp() {
        standIn = GatewayStandIn.start("stubs/gateway/seed.json");
        phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
        LightGrid.open(phone);
    }

    @After
    public void tearDown() {
        GatewayStandIn.stop();
    }

    @Test
    public void foundLightsAreAddedToTheGrid() throws JSONException {
        phone.command("tap image_add_new_light");
        phone.settle();
        assertTrue(phone.top() instanceof BltcNewLightSelectActivity);
        // Bluetooth is off: the dialog turns it on, then the gateway's pair mode starts
        phone.command("tap dialog_bltc_button_positive");
        assertTrue(phone.waitUntil(() -> LanGateway.row(phone, "check_box_new_light", "Light 22") >= 0, 10));
        assertTrue(standIn.state(DID).getBoolean("pairMode"));
        // the Bluetooth scan's offer to update the old lights is declined
        assertTrue(phone.waitUntil(() -> BleScanTest.shows(phone, R.string.new_light_message_exist_old_light), 30));
        phone.command("tap dialog_bltc_button_negative");

        phone.command("tap check_box_new_light#" + LanGateway.row(phone, "check_box_new_light", "Light 21"));
        phone.command("tap check_box_new_light#" + LanGateway.row(phone, "check_box_new_light", "Light 22"));
        phone.command("tap check_box_new_light#" + LanGateway.row(phone, "check_box_new_light", "Remote 23"));
        phone.command("tap button_confirm");
        // the lights first, then the remote once the gateway has left pair mode and entered it again
        assertTrue(phone.waitUntil(() -> phone.top() instanceof MainActivity
                && LightGrid.tiles(phone).contains("Remote 23"), 40));
        assertEquals("A4C138200021", standIn.node(DID, 13).getString("mac"));
        assertEquals("A4C138200022", standIn.node(DID, 14).getString("mac"));
        assertEquals("A4C138200023", standIn.node(DID, 15).getString("mac"));
        assertTrue(phone.waitUntil(() -> {
            try {
                return !standIn.state(DID).getBoolean("pairMode");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }, 10));
        assertEquals(0, standIn.state(DID).getJSONArray("pairable").length());
    }
}
