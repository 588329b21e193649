/*
 * Opens the settings page of Sofa light, mesh node 5, from the grid and checks that each control
 * reaches the gateway as node state or commands. The controls covered are brightness, colour
 * temperature, the colour wheel, the RGB cycle and its speed, and a scene that is added, loaded
 * and removed. The all-lights page then sends brightness to every light, and the app keeps that
 * state in its own database, shown again when the page reopens. The second test checks the
 * brightness bubble against the seek bar's thumb, a press outside the wheel's circle, and the
 * cycle button as a toggle.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.ralmefen.bncblegateway.LightGrid.DID;

import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.io.OutputStream;
import java.io.PrintStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gateway.GatewayStandIn;
import phone.Phone;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.UI.FiveColorSettingActivity;

/** A light's settings page: brightness, colour temperature, colour wheel, RGB cycle, scenes; all lights' page. */
@RunWith(RobolectricTestRunner.class)
public class LightSettingsTest {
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
    public void settingsAndScenesReachTheLightAndAllLightsAreKeptLocally() {
        // The seeded scene Relax being shown means the page has loaded the light's scenes.
        LightGrid.hold(phone, "Sofa light");
        assertTrue(phone.waitUntil(() -> shows("text_scene_name_night", "Relax"), 5));

        // the bar's 40 of 100 is 46% (10 to 100); the light is off, so it is turned on first
        phone.command("set seek_bar_brightness 40");
        assertTrue(phone.waitUntil(() -> node(5).optBoolean("on") && node(5).optInt("bri") == 46, 5));
        phone.command("set seek_bar_color_temperature 70");
        // A temperature change puts the light in mode 1 with ct at the bar's value.
        assertTrue(phone.waitUntil(() -> node(5).optInt("mode") == 1 && node(5).optInt("ct") == 70, 5));
        // the light was off on this page, so a second temperature command follows the power-on
        phone.waitFor(1.5);
        // A swipe on the wheel sets a colour and puts the light back in mode 0.
        phone.command("swipe color_picker right");
        assertTrue(phone.waitUntil(() -> node(5).optInt("mode") == 0, 5));
        // The long press opens the cycle speed control, and the pause lets it appear.
        phone.command("hold image_rgb_cycle");
        phone.waitFor(0.5);
        phone.command("set seekBarSpeed 100");
        // The bar at 100 gives a cycle of 60, and mode -128 is what the gateway records while
        // cycling, as the second test also shows.
        assertTrue(phone.waitUntil(() -> node(5).optInt("mode") == -128 && node(5).optInt("cycle") == 60, 5));
        // Closes the speed control and stays on the page.
        phone.command("back");

        // a scene: added from the light's state, loaded, removed
        phone.command("tap icon_scene_add");
        phone.command("type dialog_bltc_edit_text Reading");
        phone.command("tap dialog_bltc_button_positive");
        // This button saves the scene with the light's present state.
        phone.command("tap button_raduis_left");
        // The new scene takes slot 1 on the page, and the gateway gives it an id above 0.
        assertTrue(phone.waitUntil(() -> shows("text_scene_name_1", "Reading") && scene(5, "Reading") > 0, 8));
        int id = scene(5, "Reading");
        phone.command("tap icon_scene_1");
        // Loading is checked as one exact command string carrying the scene's id.
        assertTrue(phone.waitUntil(() -> standIn.commands(DID).contains("{'c':'sceLoad','dest':5,'sce_id':" + id + "}"), 5));
        phone.command("hold icon_scene_1");
        // A long press on the slot, then the right button, deletes the scene.
        phone.command("tap button_raduis_right");
        assertTrue(phone.waitUntil(() -> scene(5, "Reading") < 0, 5));
        // The gateway drops the scene first, then the page clears its slot.
        assertTrue(phone.waitUntil(() -> LanGateway.row(phone, "text_scene_name_1", "Reading") < 0, 5));

        // all lights (mesh 256): sent to every light, its state kept in the local database
        phone.command("tap image_back");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof MainActivity && LightGrid.tile(phone, "All lights") >= 0, 5));
        LightGrid.hold(phone, "All lights");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof FiveColorSettingActivity && shows("text_name", "All lights"), 5));
        phone.command("set seek_bar_brightness 30");
        // The same 10 to 100 scaling as above: 30 on the bar gives 10 + 30 × 90 / 100 = 37, on
        // nodes 1 and 4 alike.
        assertTrue(phone.waitUntil(() -> node(1).optInt("bri") == 37 && node(4).optInt("bri") == 37, 5));
        phone.command("tap image_back");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof MainActivity, 5));
        // The all-lights row is found by comparing the row's MAC with the gateway's DID; if no row
        // matches, kept stays null and the test fails.
        DBItem kept = null;
        for (DBItem item : new EBEEDB(phone.app).getAllLamp())
            if (DID.equals(item.MAC)) kept = item;
        assertEquals(37, kept.getAllJsonParse(kept).brightness);
        LightGrid.hold(phone, "All lights");
        // Reopening the page reads the kept brightness back from the database.
        assertTrue(phone.waitUntil(() -> shows("text_message", "37%"), 5));
    }

    /**
     * The page follows the light: the brightness bubble stands over the bar's thumb, a press beside the colour wheel
     * resends the light's own colour, and the cycle button, tapped again, stops the cycle on the light too.
     */
    @Test
    public void theBubbleTheWheelAndTheCycleButtonFollowTheLight() {
        LightGrid.hold(phone, "Sofa light");
        assertTrue(phone.waitUntil(() -> shows("text_scene_name_night", "Relax"), 5));

        phone.command("set seek_bar_brightness 40");
        // Settles so the bar and bubble positions are final before they are measured.
        phone.settle();
        SeekBar bar = (SeekBar) phone.find("seek_bar_brightness");
        View bubble = (View) phone.find("text_message").getParent();
        View content = phone.top().findViewById(android.R.id.content);
        int[] barAt = new int[2], contentAt = new int[2];
        bar.getLocationInWindow(barAt);
        content.getLocationInWindow(contentAt);
        // Converts the thumb's centre to content coordinates: the bar's left edge minus the
        // content's left edge, plus padding, minus the thumb offset, plus the centre of the
        // thumb's bounds.
        int thumbCentre = barAt[0] - contentAt[0] + bar.getPaddingLeft() - bar.getThumbOffset() + bar.getThumb().getBounds().centerX();
        // The bubble's centre may be off by at most 1 pixel.
        assertEquals(thumbCentre, bubble.getX() + bubble.getWidth() / 2f, 1);
        // The bubble's bottom edge is at or above the bar's top edge.
        assertTrue(bubble.getY() + bubble.getHeight() <= barAt[1] - contentAt[1]);

        // the wheel's corner is outside its circle (seed colour: 0, 120, 255)
        View wheel = phone.find("color_picker");
        // A down at (1, 1) and an up 100 ms later press the wheel's corner, outside its circle.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 1, 1, 0));
        // The press resends the light's own colour to node 5.
        assertTrue(phone.waitUntil(() -> standIn.commands(DID).stream().anyMatch(c -> c.startsWith("{'c':'nodeSetRGB','dest':5,")), 5));
        assertEquals(255, node(5).optInt("b"));
        // Green may differ from the seed's 120 by 1.
        assertEquals(120, node(5).optInt("g"), 1);

        phone.command("tap image_rgb_cycle");
        assertTrue(phone.waitUntil(() -> node(5).optInt("mode") == -128, 5));
        // A second tap stops the cycle, returning the light to mode 0.
        phone.command("tap image_rgb_cycle");
        assertTrue(phone.waitUntil(() -> node(5).optInt("mode") == 0, 5));
    }

    private JSONObject node(int mid) {
        return standIn.node(DID, mid);
    }

    /** The gateway's id of this light's scene with this name, or -1. */
    private int scene(int dest, String name) {
        JSONArray scenes = standIn.state(DID).optJSONArray("scenes");
        for (int i = 0; i < scenes.length(); i++) {
            JSONObject s = scenes.optJSONObject(i);
            // Matches on both the destination node and the name, and returns the gateway's own id
            // for the scene.
            if (s.optInt("dest") == dest && name.equals(s.optString("name"))) return s.optInt("id");
        }
        return -1;
    }

    private boolean shows(String id, String text) {
        return LanGateway.row(phone, id, text) >= 0;
    }
}
