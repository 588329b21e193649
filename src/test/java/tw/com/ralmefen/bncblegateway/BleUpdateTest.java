package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import gateway.GatewayStandIn;
import phone.Phone;
import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcLightAboutActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcLightEditActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcLightOTAActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcLightUpdateListActivity;

/** Firmware updates over Bluetooth: the old lights one after another, and one light from its about screen. */
// in this order: the one light's screens, left, let go of the Bluetooth events the next test's screens listen to
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class BleUpdateTest {
    private static final String GW = "EBGW-000101-ABCDE";
    private GatewayStandIn standIn;
    private Phone phone;

    @Before
    public void setUp() {
        // the home's gateways and the P2P link as a fresh app process has them (statics outlive the test before)
        BltcHomeActivity.mGatewayItems = null;
        BltcHomeActivity.mGatewayMap = null;
        eBEEApplication.connectP2P = null;
        standIn = GatewayStandIn.start("stubs/gateway/seed.json");
        phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
    }

    @After
    public void tearDown() {
        GatewayStandIn.stop();
    }

    @Test
    public void theOldLightsAreUpdatedOneAfterAnother() {
        BleScanTest.addLights(phone);
        phone.command("tap dialog_bltc_button_positive");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcLightUpdateListActivity
                && LanGateway.row(phone, "check_box_new_light", "RGBW_002") > 0, 40));
        // the list's own scan is over when the busy dialog goes
        assertTrue(phone.waitUntil(() -> phone.shown().stream()
                .noneMatch(v -> "progress_busy".equals(phone.idName(v))), 20));
        phone.command("tap check_box_new_light#0");
        phone.command("tap button_confirm");
        phone.command("tap dialog_bltc_button_positive");
        assertTrue(phone.waitUntil(() -> BleScanTest.shows(phone, R.string.light_update_message_update_succeed), 90));
        // each row's progress is full and it shows the version read back from the light
        assertEquals("V0.I", ((TextView) phone.find("version_txv#0")).getText().toString());
        assertEquals("V0.H", ((TextView) phone.find("version_txv#1")).getText().toString());
        assertEquals(100, ((ProgressBar) phone.find("light_update_progress#0")).getProgress());
        assertEquals(100, ((ProgressBar) phone.find("light_update_progress#1")).getProgress());
    }

    @Test
    public void oneLightIsUpdatedAndReadBackOnceTheGatewayHasItBackOn() throws Exception {
        BleScanTest.about(phone, "Desk lamp");
        assertTrue(phone.waitUntil(() -> LanGateway.row(phone, "text2", "A4:C1:38:20:00:01") >= 0, 40));
        assertTrue(LanGateway.row(phone, "text2", "V0.G") >= 0);
        phone.command("tap button_update");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcLightOTAActivity, 5));
        String done = phone.app.getString(R.string.light_mesh_ota_04_code) + " V0.I "
                + phone.app.getString(R.string.light_update_ota_finish);
        assertTrue(phone.waitUntil(() -> LanGateway.row(phone, "light_update_txv", done) >= 0, 60));
        // the light restarted with the new firmware, the gateway heard it and was told to renew its info
        assertEquals("V0.I", standIn.node(GW, 1).getString("fw"));
        assertTrue(standIn.commands(GW).contains("{'c':'otaRenewInfo', 'dest':1}"));
        // leaving the update and about screens lets go of the Bluetooth events
        phone.command("tap image_back");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcLightAboutActivity, 5));
        phone.command("tap image_back");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcLightEditActivity, 5));
    }
}
