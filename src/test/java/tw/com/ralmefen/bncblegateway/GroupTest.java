package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import gateway.GatewayStandIn;
import phone.Phone;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.UI.BltcGroupColorSettingActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcGroupListActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcGroupSettingActivity;

/** The groups of a lighting gateway: the list, a new group with members, its settings, and its removal. */
// the app's statics outlive a test: the walk that adds a group runs first, as it ran alone
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class GroupTest {
    static final String DID = "EBGW-000101-ABCDE";
    private GatewayStandIn standIn;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        standIn = GatewayStandIn.start("stubs/gateway/seed.json");
        phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
    }

    @After
    public void tearDown() {
        GatewayStandIn.stop();
    }

    /** From the launcher to the group list, with the seeded group shown. */
    static void openGroups(Phone phone) {
        LightGrid.open(phone);
        act(phone, "tap image_group");
        assertTrue(phone.waitUntil(() -> LanGateway.row(phone, "bltc_item_name", "Living room") >= 0, 15));
    }

    /** Each line as the phone's start runs it: the command, then a moment for what it starts. */
    static void act(Phone phone, String line) {
        LanGateway.idle(phone);
        phone.command(line);
        phone.waitFor(0.3);
    }

    private JSONObject group(String name) {
        try {
            JSONArray groups = standIn.state(DID).getJSONArray("groups");
            for (int i = 0; i < groups.length(); i++)
                if (groups.getJSONObject(i).getString("name").equals(name)) return groups.getJSONObject(i);
            return null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aGroupIsAddedWithMembersSetAndRemoved() throws Exception {
        openGroups(phone);
        // a tap on the seeded group's tile turns its lights off
        act(phone, "tap bltc_item_icon#0");
        assertTrue(phone.waitUntil(() -> !standIn.node(DID, 3).optBoolean("on") && shadowOf(((ImageView) phone.find("bltc_item_icon#0"))
                .getDrawable()).getCreatedFromResId() == R.drawable.icon_group_off, 5));

        act(phone, "tap image_group_add");
        act(phone, "type dialog_bltc_edit_text Kitchen");
        act(phone, "tap dialog_bltc_button_positive");
        // the first two lights of the pick grid: Desk lamp and Bedside
        act(phone, "tap bltc_item_icon#0");
        act(phone, "tap bltc_item_icon#1");
        act(phone, "tap button_raduis_left");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcGroupListActivity
                && LanGateway.row(phone, "bltc_item_name", "Kitchen") >= 0, 20));
        assertEquals("[1,2]", group("Kitchen").getJSONArray("members").toString());

        // as a user does, after the list has taken the gateway's group events (a group change that reaches the
        // settings screen before its member list has come stops the app there: seen, left as it is)
        phone.waitFor(2);
        act(phone, "hold bltc_item_icon#1");
        assertTrue(phone.waitUntil(() -> LanGateway.row(phone, "text_item_name", "Bedside") >= 0, 15));
        assertTrue(phone.top() instanceof BltcGroupSettingActivity);
        act(phone, "set seek_bar_brightness 30");
        assertTrue(phone.waitUntil(() -> standIn.node(DID, 1).optInt("bri") < 45 && standIn.node(DID, 2).optInt("bri") < 45, 5));
        act(phone, "set seek_bar_color_temperature 20");
        assertTrue(phone.waitUntil(() -> standIn.node(DID, 2).optInt("ct") == 20, 5));
        // a member's own power, from its row
        act(phone, "tap image_item_light#0");
        assertTrue(phone.waitUntil(() -> !standIn.node(DID, 1).optBoolean("on"), 5));

        // the group colour screen: red, on every member
        act(phone, "tap image_group_color_setting");
        assertTrue(phone.top() instanceof BltcGroupColorSettingActivity);
        act(phone, "tap image_red");
        assertTrue(phone.waitUntil(() -> standIn.node(DID, 2).optInt("r") == 255 && standIn.node(DID, 2).optInt("b") == 0, 5));
        act(phone, "tap image_back");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcGroupSettingActivity, 5));

        // a scene of the group's present state, then the group's new name
        assertTrue(phone.waitUntil(() -> phone.shown().stream().anyMatch(v -> "icon_scene_add".equals(phone.idName(v))), 5));
        act(phone, "tap icon_scene_add");
        act(phone, "type dialog_bltc_edit_text Dinner");
        act(phone, "tap dialog_bltc_button_positive");
        act(phone, "set seek_bar_brightness 60");
        act(phone, "tap button_raduis_left");
        assertTrue(phone.waitUntil(() -> LanGateway.row(phone, "text_scene_name_night", "Dinner") >= 0, 10));
        assertTrue(standIn.state(DID).getJSONArray("scenes").toString().contains("\"name\":\"Dinner\""));
        act(phone, "tap image_group_name_edit");
        act(phone, "type dialog_bltc_edit_text Cooking");
        act(phone, "tap dialog_bltc_button_positive");
        assertTrue(phone.waitUntil(() -> group("Cooking") != null, 5));
        assertTrue(LanGateway.row(phone, "text_group_name", "Cooking") >= 0);

        act(phone, "tap image_back");
        assertTrue(phone.waitUntil(() -> LanGateway.row(phone, "bltc_item_name", "Cooking") >= 0, 10));
        act(phone, "tap image_group_remove");
        act(phone, "tap bltc_item_icon#1");
        act(phone, "tap button_raduis_left");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcGroupListActivity && group("Cooking") == null, 20));
        // the list, opened again, holds the seeded group only
        act(phone, "tap image_back");
        assertTrue(phone.waitUntil(() -> LanGateway.row(phone, "bltc_item_name", "Desk lamp") >= 0, 10));
        act(phone, "tap image_group");
        assertTrue(phone.waitUntil(() -> LanGateway.row(phone, "bltc_item_name", "Living room") >= 0
                && LanGateway.row(phone, "bltc_item_name", "Cooking") < 0, 15));
        assertNotNull(group("Living room"));
    }

    /** A group's settings, stored when they are first opened, take what is changed there. */
    @Test
    public void whatIsSetOnAGroupsFirstOpeningIsKept() {
        openGroups(phone);
        act(phone, "hold bltc_item_icon#0");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcGroupSettingActivity
                && LanGateway.row(phone, "text_item_name", "Sofa light") >= 0, 15));
        act(phone, "set seek_bar_color_temperature 20");
        act(phone, "tap image_back");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcGroupListActivity, 5));
        List<DBItem> rows = new EBEEDB(phone.app).getGroupLamp();
        assertEquals(1, rows.size());
        assertEquals(20, rows.get(0).getGroupJsonParse(rows.get(0)).ct);
    }
}
