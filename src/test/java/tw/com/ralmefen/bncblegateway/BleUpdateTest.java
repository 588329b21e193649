package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gateway.GatewayStandIn;
import phone.Phone;
import tw.com.ralmefen.bncblegateway.UI.BltcLightUpdateListActivity;

/** Firmware updates over Bluetooth: the old lights one after another, with progress on each row. */
@RunWith(RobolectricTestRunner.class)
public class BleUpdateTest {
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
        // adding lights again, no light has old firmware: the busy sign goes when the gateway's broadcast ends
        phone.command("tap dialog_bltc_button_positive");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof MainActivity, 10));
        phone.command("tap image_add_new_light");
        assertTrue(phone.waitUntil(() -> LanGateway.row(phone, "check_box_new_light", "Light 21") >= 0, 10));
        phone.waitFor(6);
        assertTrue(phone.waitUntil(() -> phone.shown().stream().noneMatch(v -> "progress_busy".equals(phone.idName(v))), 20));
    }

}
