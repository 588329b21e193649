package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gateway.GatewayStandIn;
import phone.Phone;
import tw.com.ralmefen.bncblegateway.UI.BltcLightAboutActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcLightEditActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcLightOTAActivity;

/** One light's firmware updated from its about screen, read back once the gateway has it on again. */
@RunWith(RobolectricTestRunner.class)
public class BleLightUpdateTest {
    private static final String GW = "EBGW-000101-ABCDE";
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
    public void oneLightIsUpdatedAndReadBackOnceTheGatewayHasItBackOn() throws Exception {
        BleScanTest.about(phone, "Desk lamp");
        assertTrue(phone.waitUntil(() -> LanGateway.row(phone, "text2", "A4:C1:38:20:00:01") >= 0, 40));
        assertTrue(LanGateway.row(phone, "text2", "V0.G") >= 0);
        // the update starts once the about screen's scan has found the light (before that a tap does nothing)
        assertTrue(phone.waitUntil(() -> {
            if (phone.top() instanceof BltcLightAboutActivity) phone.command("tap button_update");
            return phone.top() instanceof BltcLightOTAActivity;
        }, 40));
        String done = phone.app.getString(R.string.light_mesh_ota_04_code) + " V0.I "
                + phone.app.getString(R.string.light_update_ota_finish);
        assertTrue(phone.waitUntil(() -> LanGateway.row(phone, "light_update_txv", done) >= 0, 60));
        // the light restarted with the new firmware, the gateway heard it and was told to renew its info
        assertEquals("V0.I", standIn.node(GW, 1).getString("fw"));
        assertTrue(phone.waitUntil(() -> standIn.commands(GW).contains("{'c':'otaRenewInfo', 'dest':1}"), 10));
        // leaving the update and about screens lets go of the Bluetooth events
        phone.command("tap image_back");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcLightAboutActivity, 5));
        // which scans again and finds the light up to date
        assertTrue(phone.waitUntil(() -> BleScanTest.shows(phone, R.string.light_edit_message_no_need_update), 20));
        phone.command("tap dialog_bltc_button_positive");
        phone.command("tap image_back");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcLightEditActivity, 5));
    }
}
