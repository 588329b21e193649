/*
 * Tests a motion sensor's set-up from the light grid. Holding the sensor's tile and swiping its
 * title page opens the options screen, whose check boxes show the values read from the device. The
 * test then turns the day/night rule off on a sub-screen, picks a target group through the
 * key-to-target screens and saves. Finally it compares node 7's motion array in GatewayStandIn
 * with the expected values. Before each test a new GatewayStandIn and Phone are made, and
 * LightGrid.open brings up the grid.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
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
import tw.com.ralmefen.bncblegateway.UI.BltcMotionSettingOptionActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcPeripheralSettingCompletedActivity;

/** Peripheral set-up from the light grid: a motion sensor's options read from the device, edited and saved back. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralTest {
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

    /**
     * Finds the tile's row by its shown name, then holds the bltc_item_name view in that row using
     * the "#index" form; the settle lets the next screen start.
     */
    private void hold(String name) {
        phone.command("hold bltc_item_name#" + LanGateway.row(phone, "bltc_item_name", name));
        phone.settle();
    }

    /**
     * Nothing catches a failed find here, so a view that is not shown fails the test at this
     * point.
     */
    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    @Test
    public void motionSensorOptionsAreReadEditedAndSavedToTheDevice() throws JSONException {
        hold("Hall motion");
        phone.command("swipe layout_motion_title_page left");
        // name_txv must also read "Hall motion", which shows the options have loaded for this
        // sensor; the wait lasts up to 10 seconds.
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcMotionSettingOptionActivity
                && "Hall motion".equals(text("name_txv")), 10));
        assertTrue(((CheckBox) phone.find("motion_checkbox")).isChecked());
        assertTrue(((CheckBox) phone.find("day_night_checkbox")).isChecked());

        // the day/night screen (from the edit icon) turns the rule off; the key-to-target screens pick the group
        phone.command("tap image_setting");
        phone.settle();
        phone.command("pick list_light_edit 1");
        phone.settle();
        phone.command("tap checkbox_day_night");
        // Two backs return from the day/night screen and then from the list to the options screen.
        phone.command("back");
        phone.settle();
        phone.command("back");
        phone.settle();
        phone.command("tap button_setting");
        phone.settle();
        phone.command("tap layout_select_group");
        phone.settle();
        // Grid position 0 is the group that current_setting must then show as "Living room".
        phone.command("pick grid_list_setting 0");
        phone.command("tap button_save");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcMotionSettingOptionActivity
                && "Living room".equals(text("current_setting")), 10));
        assertTrue(!((CheckBox) phone.find("day_night_checkbox")).isChecked());

        // This second save writes the options to the device; the completed screen must then give
        // way to MainActivity by itself within 5 seconds.
        phone.command("tap button_save");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcPeripheralSettingCompletedActivity, 10));
        assertTrue(phone.waitUntil(() -> phone.top() instanceof MainActivity, 5));
        // [target, pir on, threshold, time, light sensor on, ...]
        assertEquals("[1001,1,25,30,0,200,100,0,18,0,0,6,0]", standIn.node(DID, 7).getJSONArray("motion").toString());
    }
}
