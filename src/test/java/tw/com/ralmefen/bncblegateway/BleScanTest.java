package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gateway.GatewayStandIn;
import phone.Phone;
import tw.com.ralmefen.bncblegateway.UI.BltcLightAboutActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcLightEditActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcNewLightSelectActivity;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

/** The Bluetooth scan while adding lights: the lights with older firmware are offered an update. */
@RunWith(RobolectricTestRunner.class)
public class BleScanTest {
    private Phone phone;

    @Before
    public void setUp() {
        GatewayStandIn.start("stubs/gateway/seed.json");
        phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
    }

    @After
    public void tearDown() {
        GatewayStandIn.stop();
    }

    @Test
    public void addingLightsTurnsBluetoothOnAndOffersToUpdateTheOldLights() {
        addLights(phone);
        List<String> old = new ArrayList<>();
        for (NodeItem n : BltcNewLightSelectActivity.oldLights) old.add(n.mac);
        // the current one (…03), the remote (…04) and the one out of range (…05) are not offered
        assertEquals(List.of("A4:C1:38:10:00:01", "A4:C1:38:10:00:02"), old);
    }

    /** From the launcher to the add-lights screen; Bluetooth is turned on there and the scan offers old lights. */
    static void addLights(Phone phone) {
        LightGrid.open(phone);
        phone.command("tap image_add_new_light");
        assertTrue(phone.waitUntil(() -> shows(phone, R.string.bt_enable_bluetooth_message), 10));
        phone.command("tap dialog_bltc_button_positive");
        assertTrue(phone.waitUntil(() -> shows(phone, R.string.new_light_message_exist_old_light), 40));
    }

    /** From the launcher to this light's about screen (light settings -> edit -> about), Bluetooth turned on. */
    static void about(Phone phone, String light) {
        LightGrid.open(phone);
        phone.command("hold bltc_item_name#" + LanGateway.row(phone, "bltc_item_name", light));
        assertTrue(phone.waitUntil(() -> phone.top() != null && phone.top().findViewById(R.id.image_edit) != null, 10));
        LanGateway.idle(phone);
        phone.command("tap image_edit");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcLightEditActivity, 10));
        String about = phone.app.getString(R.string.light_edit_about_device);
        phone.command("pick list_light_edit " + LanGateway.row(phone, "text1", about));
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcLightAboutActivity
                && shows(phone, R.string.bt_enable_bluetooth_message), 10));
        phone.command("tap dialog_bltc_button_positive");
    }

    static boolean shows(Phone phone, int text) {
        String s = phone.app.getString(text);
        for (View v : phone.shown())
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return true;
        return false;
    }
}
