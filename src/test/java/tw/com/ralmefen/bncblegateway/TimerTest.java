/*
 * Both tests reach the seeded group's timer list through GroupTest helpers and drive the timer
 * screens with GroupTest.act. Each result is checked twice: on screen through LanGateway.row, and
 * in the GatewayStandIn state for GroupTest.DID through alarms(). Group timers are read under
 * groupAlarms and light timers under alarms, field by field (gid, week, is_en, sce_id, op, dt).
 * The first test also walks back to the list to toggle and delete the Desk lamp's Morning timer.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gateway.GatewayStandIn;
import phone.Phone;
import tw.com.ralmefen.bncblegateway.UI.BltcTimerListActivity;

/** Timers of a group and of a light: list, a new one by weekdays, an edit by date, enable, delete. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    private static final String DID = GroupTest.DID;
    /**
     * Kept from setUp so that alarms() can read the gateway state it holds.
     */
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

    /** The alarms the stand-in holds under this key ("alarms" or "groupAlarms") with this name. */
    private List<JSONObject> alarms(String key, String name) {
        // JSONException is checked, so it is rethrown unchecked; this lets alarms() be called
        // inside the waitUntil lambdas, and a missing key fails the test.
        try {
            List<JSONObject> found = new ArrayList<>();
            JSONArray all = standIn.state(DID).getJSONArray(key);
            // Matching is by exact name, so every alarm saved under one timer name is returned.
            for (int i = 0; i < all.length(); i++)
                if (all.getJSONObject(i).getString("n").equals(name)) found.add(all.getJSONObject(i));
            return found;
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** From the launcher to the seeded group's timers, its seeded timer listed. */
    private void openGroupTimers() {
        GroupTest.openGroups(phone);
        // Holding the first group's icon opens its settings; waiting for Sofa light to be listed
        // shows they have loaded before image_timer is tapped.
        GroupTest.act(phone, "hold bltc_item_icon#0");
        assertTrue(phone.waitUntil(() -> LanGateway.row(phone, "text_item_name", "Sofa light") >= 0, 15));
        GroupTest.act(phone, "tap image_timer");
        assertTrue(phone.waitUntil(() -> LanGateway.row(phone, "text_timer_name", "Evening") >= 0, 10));
    }

    @Test
    public void timersOfAGroupAndOfALight() {
        openGroupTimers();

        // a new one by weekdays: Monday and Wednesday, to start and to end, with the group's scene
        GroupTest.act(phone, "tap image_timer_add");
        GroupTest.act(phone, "type dialog_bltc_edit_text Supper");
        GroupTest.act(phone, "tap dialog_bltc_button_positive");
        GroupTest.act(phone, "tap radio_week");
        GroupTest.act(phone, "tap check_enable");
        for (String day : new String[]{"week_select_start/1", "week_select_start/3", "week_select_stop/1", "week_select_stop/3"})
            GroupTest.act(phone, "tap " + day);
        GroupTest.act(phone, "tap text_time_start");
        GroupTest.act(phone, "set picker_hour 19");
        GroupTest.act(phone, "set picker_minute 30");
        GroupTest.act(phone, "tap dialog_bltc_button_positive");
        GroupTest.act(phone, "tap icon_scene_night");
        GroupTest.act(phone, "tap button_raduis_left");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcTimerListActivity
                && LanGateway.row(phone, "text_timer_name", "Supper") >= 0, 10));
        // Saving a timer with both a start and an end gives two alarms: one with op 0 and one with
        // another op, as the checks after the loop require.
        assertTrue(phone.waitUntil(() -> alarms("groupAlarms", "Supper").size() == 2, 5));
        for (JSONObject a : alarms("groupAlarms", "Supper")) {
            assertEquals(1001, a.optInt("gid"));
            // The day indexes tapped become bits 1 << index. Index 1 gives 2 and index 3 gives 8,
            // so the mask must be 10.
            assertEquals(2 | 8, a.optInt("week"));
            assertEquals(1, a.optInt("is_en"));
            // Tapping icon_scene_night is expected to send sce_id 1.
            assertEquals(1, a.optInt("sce_id"));
        }
        assertTrue(alarms("groupAlarms", "Supper").stream().anyMatch(a -> a.optInt("op") == 0));
        assertTrue(alarms("groupAlarms", "Supper").stream().anyMatch(a -> a.optInt("op") != 0));

        // the seeded one edited to a date keeps its scene
        GroupTest.act(phone, "hold text_timer_name#0");
        GroupTest.act(phone, "tap radio_date");
        GroupTest.act(phone, "tap text_start_day");
        GroupTest.act(phone, "set picker_day 24");
        GroupTest.act(phone, "tap dialog_bltc_button_positive");
        GroupTest.act(phone, "tap text_stop_day");
        GroupTest.act(phone, "set picker_day 24");
        GroupTest.act(phone, "tap dialog_bltc_button_positive");
        GroupTest.act(phone, "tap button_raduis_left");
        assertTrue(phone.waitUntil(() -> LanGateway.row(phone, "text_start_day", "24") >= 0, 10));
        // A date timer has week 0. dt is in seconds, so it is scaled to milliseconds before the
        // day of month is read in the default time zone.
        assertTrue(phone.waitUntil(() -> alarms("groupAlarms", "Evening").stream().allMatch(a -> a.optInt("week") == 0), 5));
        for (JSONObject a : alarms("groupAlarms", "Evening")) {
            assertEquals(1, a.optInt("sce_id"));
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(a.optLong("dt") * 1000);
            assertEquals(24, c.get(Calendar.DAY_OF_MONTH));
        }

        // a light's timer: listed, turned off by its clock, deleted
        GroupTest.act(phone, "tap image_back");
        GroupTest.act(phone, "tap image_back");
        // Three backs lead from the timer list to the screen that lists Desk lamp.
        GroupTest.act(phone, "tap image_back");
        assertTrue(phone.waitUntil(() -> LanGateway.row(phone, "bltc_item_name", "Desk lamp") >= 0, 10));
        // The hold goes to the icon in Desk lamp's own row, whose index is looked up rather than
        // fixed.
        GroupTest.act(phone, "hold bltc_item_icon#" + LanGateway.row(phone, "bltc_item_name", "Desk lamp"));
        // its settings screen, loaded
        assertTrue(phone.waitUntil(() -> LanGateway.row(phone, "text_name", "Desk lamp") >= 0, 10));
        phone.waitFor(2);
        GroupTest.act(phone, "tap image_timer");
        assertTrue(phone.waitUntil(() -> LanGateway.row(phone, "text_timer_name", "Morning") >= 0, 10));
        // Tapping the row's image_timer toggles that timer; every Morning alarm must then have
        // is_en 0.
        GroupTest.act(phone, "tap image_timer#0");
        assertTrue(phone.waitUntil(() -> alarms("alarms", "Morning").stream().allMatch(a -> a.optInt("is_en") == 0), 5));
        GroupTest.act(phone, "tap image_timer_remove");
        GroupTest.act(phone, "tap bltc_item_icon#0");
        // Enters remove mode, selects the first row and confirms; the timer must then leave both
        // the gateway state and the list.
        GroupTest.act(phone, "tap button_raduis_left");
        assertTrue(phone.waitUntil(() -> alarms("alarms", "Morning").isEmpty(), 5));
        assertTrue(phone.waitUntil(() -> LanGateway.row(phone, "text_timer_name", "Morning") < 0, 5));
    }

    /** The scene an edited timer runs, tapped again, stays chosen: the timer sent back still runs it. */
    @Test
    public void aTimersSceneTappedAgainStaysChosen() {
        openGroupTimers();
        GroupTest.act(phone, "hold text_timer_name#0");
        // Evening already runs the night scene, so this tap hits the chosen scene again.
        // check_enable turns the timer off, which gives the wait below a change to detect.
        GroupTest.act(phone, "tap icon_scene_night");
        GroupTest.act(phone, "tap check_enable");
        GroupTest.act(phone, "tap button_raduis_left");
        assertTrue(phone.waitUntil(() -> alarms("groupAlarms", "Evening").stream().allMatch(a -> a.optInt("is_en") == 0), 10));
        assertTrue(alarms("groupAlarms", "Evening").stream().anyMatch(a -> a.optInt("op") == 2 && a.optInt("sce_id") == 1));
    }
}
