package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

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
import tw.com.ralmefen.bncblegateway.UI.BltcBleSystemSettingActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcGuidePage4;
import tw.com.ralmefen.bncblegateway.UI.BltcLightMeshOTAActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcLightUpdateActivity;

/** The mesh settings: the setup guide, the mesh firmware update through the gateway, and removing all devices. */
@RunWith(RobolectricTestRunner.class)
public class MeshOtaTest {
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

    private boolean shows(String id, String text) {
        return LanGateway.row(phone, id, text) >= 0;
    }

    private String shownText(String id) {
        try {
            return ((TextView) phone.find(id)).getText().toString();
        } catch (IllegalArgumentException notShown) {
            return "";
        }
    }

    @Test
    public void guideThenMeshUpdateThenRemoveAll() throws JSONException {
        phone.command("tap image_menu");
        phone.settle();
        assertTrue(phone.top() instanceof BltcBleSystemSettingActivity);

        // the guide pages, swiped 1 -> 4; the last one's button goes back to the mesh settings
        phone.command("pick list_light_edit 0");
        phone.settle();
        for (int i = 0; i < 3; i++) {
            phone.command("swipe layout_guide_content left");
            phone.settle();
        }
        assertTrue(phone.top() instanceof BltcGuidePage4);
        phone.command("tap button_text");
        phone.settle();
        assertTrue(phone.top() instanceof BltcBleSystemSettingActivity);

        // firmware 04: 7 lights of that code, 5 to update, 1 up to date, 1 offline
        phone.command("pick list_light_edit 2");
        phone.settle();
        assertTrue(phone.top() instanceof BltcLightUpdateActivity);
        assertTrue(phone.waitUntil(() -> shows("text1", "Firmware 04 V0.I"), 10));
        phone.command("pick list_update_option 0");
        assertEquals("(5)", ((TextView) phone.find("light_update")).getText().toString());
        phone.command("tap button_raduis_left");
        phone.command("tap dialog_bltc_button_positive");
        phone.settle();
        assertTrue(phone.top() instanceof BltcLightMeshOTAActivity);
        assertTrue(phone.waitUntil(() -> shownText("light_mesh_ota_txv").endsWith("100%"), 20));
        // the result comes from the gateway's list after the update: the online lights of code 04 have the new firmware
        assertTrue(phone.waitUntil(() -> shownText("light_ota_result").length() > 0, 40));
        assertEquals("V0.I", standIn.node(DID, 1).getString("fw"));
        assertEquals("V0.G", standIn.node(DID, 12).getString("fw"));

        // remove all devices: one light is offline, so the warning names it first
        phone.command("tap image_back");
        phone.settle();
        assertTrue(phone.top() instanceof MainActivity);
        phone.command("tap image_menu");
        phone.settle();
        phone.command("pick list_light_edit 1");
        phone.command("tap dialog_bltc_button_positive");
        assertTrue(((TextView) phone.find("dialog_bltc_message")).getText().toString().contains("Porch"));
        phone.command("tap dialog_bltc_button_positive");
        assertTrue(phone.waitUntil(() -> {
            try {
                return standIn.state(DID).getJSONArray("nodes").length() == 0;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }, 15));
    }

    /** The update list draws every online light lit; back on the grid a light that is off still shows off. */
    @Test
    public void theUpdateListLeavesTheLightsStatesAlone() {
        phone.command("tap image_menu");
        phone.settle();
        phone.command("pick list_light_edit 2");
        phone.settle();
        assertTrue(phone.waitUntil(() -> shows("text1", "Firmware 04 V0.I"), 10));
        phone.command("pick list_update_option 0");
        phone.command("tap light_total");
        phone.command("back");
        phone.settle();
        phone.command("back");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof MainActivity, 5));
        assertEquals(R.drawable.icon_bulb_off, LightGrid.tileIcon(phone, "Bedside"));
    }
}
