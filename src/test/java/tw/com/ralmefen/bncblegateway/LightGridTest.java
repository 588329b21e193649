package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.ralmefen.bncblegateway.LightGrid.DID;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gateway.GatewayStandIn;
import phone.Phone;
import tw.com.ralmefen.bncblegateway.UI.SingleColorSettingActivity;
import tw.com.ralmefen.bncblegateway.UI.TwoColorSettingActivity;

/** The light grid: the lights' states, a tap toggles a light or all of them, a long press opens its settings. */
@RunWith(RobolectricTestRunner.class)
public class LightGridTest {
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
    public void tilesShowTheLightsATapTogglesOneOrAllAndAHoldOpensItsSettings() {
        assertEquals(R.drawable.icon_bulb_mono, LightGrid.tileIcon(phone, "Desk lamp"));
        assertEquals(R.drawable.icon_bulb_off, LightGrid.tileIcon(phone, "Bedside"));

        phone.command("tap bltc_item_name#" + LightGrid.tile(phone, "Desk lamp"));
        assertTrue(phone.waitUntil(() -> !on(1), 5));
        assertEquals(R.drawable.icon_bulb_off, LightGrid.tileIcon(phone, "Desk lamp"));

        // a light switched elsewhere: the gateway's listChg updates its tile
        standIn.updateNode(DID, 2, "{'on':true}");
        assertTrue(phone.waitUntil(() -> LightGrid.tileIcon(phone, "Bedside") == R.drawable.icon_bulb_mono, 5));
        standIn.updateNode(DID, 2, "{'online':false}");
        assertTrue(phone.waitUntil(() -> LightGrid.tileIcon(phone, "Bedside") == R.drawable.icon_bulb_disconnect, 5));

        // some lights are on, so the all-lights tile turns them all off
        phone.command("tap bltc_item_name#" + LightGrid.tile(phone, "All lights"));
        assertTrue(phone.waitUntil(() -> !on(3) && !on(4) && !on(10), 5));
        assertTrue(phone.waitUntil(() -> LightGrid.tileIcon(phone, "Shelf strip") == R.drawable.icon_bulb_off, 5));
        assertEquals(R.drawable.icon_home_gray, LightGrid.tileIcon(phone, "All lights"));

        // a triac's page follows its work mode: type 24 in mode 1 has one channel, type 26 in mode 2 two
        LightGrid.hold(phone, "Triac dimmer");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof SingleColorSettingActivity, 3));
        LanGateway.idle(phone);
        phone.command("tap image_back");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof MainActivity && LightGrid.tile(phone, "Desk lamp") >= 0, 5));
        LightGrid.hold(phone, "Triac 1-10V");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof TwoColorSettingActivity, 3));
    }

    private boolean on(int mid) {
        return standIn.node(DID, mid).optBoolean("on");
    }
}
