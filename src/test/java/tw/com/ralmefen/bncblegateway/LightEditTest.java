/*
 * From the light grid that setUp opens, walks one light's edit page through four actions and
 * checks each against the gateway's state. A rename is refused for a duplicate name and then
 * accepted. The about page shows the MAC and the version read over the mesh. The light is removed
 * from the mesh, and a triac's work mode is changed, ending on the completed screen and then the
 * grid. edit reaches a light's edit page through a long press on its tile, and shows tests whether
 * any shown view with an id carries a text.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import tw.com.ralmefen.bncblegateway.UI.BltcLightAboutActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcLightEditActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcPeripheralSettingCompletedActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcTriacSettingActivity;

/** A light's edit page: rename, about, remove from the mesh, a triac's work mode, each ending back on the grid. */
@RunWith(RobolectricTestRunner.class)
public class LightEditTest {
    private GatewayStandIn standIn;
    private Phone phone;

    @Before
    public void setUp() {
        standIn = GatewayStandIn.start("stubs/gateway/seed.json");
        phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
        // Each test starts on the grid with the gateway online.
        LightGrid.open(phone);
    }

    @After
    public void tearDown() {
        GatewayStandIn.stop();
    }

    @Test
    public void renameAboutRemoveAndWorkModeReachTheGateway() {
        // Rows of list_light_edit as used here: 0 removes the light and 1 renames it. Row 2 opens
        // about for Desk lamp but the triac setting for Triac dimmer.
        edit("Desk lamp");
        // a name another light has is refused
        phone.command("pick list_light_edit 1");
        // Bedside is the name of another light in the seed.
        phone.command("type dialog_bltc_edit_text Bedside");
        phone.command("tap dialog_bltc_button_positive");
        assertTrue(phone.waitUntil(() -> shows("dialog_bltc_title", "Duplicate name"), 3));
        // Closes the duplicate-name dialog before the rename is tried again.
        phone.command("tap dialog_bltc_button_positive");
        phone.command("pick list_light_edit 1");
        phone.command("type dialog_bltc_edit_text Study lamp");
        phone.command("tap dialog_bltc_button_positive");
        // Desk lamp is mesh node 1; the new name is checked on the gateway's node.
        assertTrue(phone.waitUntil(() -> "Study lamp".equals(standIn.node(DID, 1).optString("name")), 5));
        // The edit page's title follows the rename.
        assertTrue(shows("text_group_name", "Study lamp"));

        // about: the light's own report over the mesh, found by the MAC the gateway gave (nodeGet)
        phone.command("pick list_light_edit 2");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcLightAboutActivity, 3));
        // Confirming the dialog starts the read of the light over the mesh; the answer may take up
        // to 15 s.
        phone.command("tap dialog_bltc_button_positive");
        assertTrue(phone.waitUntil(() -> shows("text2", "A4:C1:38:20:00:01") && shows("text2", "V0.G"), 15));
        // No tap is sent while the busy sign from the mesh read is still up.
        LanGateway.idle(phone);
        phone.command("tap image_back");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcLightEditActivity, 3));

        phone.command("pick list_light_edit 0");
        // Confirms removal of node 1.
        phone.command("tap dialog_bltc_button_positive");
        assertTrue(phone.waitUntil(() -> shows("dialog_bltc_title", "Removed"), 10));
        // The gateway no longer holds node 1 at all.
        assertNull(standIn.node(DID, 1));
        phone.command("tap dialog_bltc_button_positive");
        // Closing the result dialog returns to the grid, where the other lights remain and the
        // renamed light is gone.
        assertTrue(phone.waitUntil(() -> phone.top() instanceof MainActivity && LightGrid.tile(phone, "Bedside") >= 0, 5));
        assertEquals(-1, LightGrid.tile(phone, "Study lamp"));

        // a triac's work mode: the completed screen, then the grid with the new mode's icon
        edit("Triac dimmer");
        phone.command("pick list_light_edit 2");
        phone.command("tap dialog_bltc_button_positive");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcTriacSettingActivity, 3));
        // Double mode stores work mode 2 on node 10 and gives the tile the double triac icon.
        phone.command("tap layout_double_mode");
        phone.command("tap button_raduis_left");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcPeripheralSettingCompletedActivity, 5));
        // Read once the completed screen is up, so the write has already been answered.
        assertEquals(2, standIn.node(DID, 10).optInt("wMode"));
        // The completed screen gives way to the grid within 8 s with no tap.
        assertTrue(phone.waitUntil(() -> phone.top() instanceof MainActivity
                && LightGrid.tile(phone, "Triac dimmer") >= 0
                && LightGrid.tileIcon(phone, "Triac dimmer") == R.drawable.icon_triac_double, 8));
    }

    /** From the grid: the light's settings page, then its edit page. */
    private void edit(String light) {
        // A long press on the light's name tile opens its settings page.
        LightGrid.hold(phone, light);
        // The settings page shows the light's name before its edit button is tapped.
        assertTrue(phone.waitUntil(() -> shows("text_name", light), 5));
        LanGateway.idle(phone);
        phone.command("tap image_edit");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcLightEditActivity, 3));
    }

    private boolean shows(String id, String text) {
        return LanGateway.row(phone, id, text) >= 0;
    }
}
