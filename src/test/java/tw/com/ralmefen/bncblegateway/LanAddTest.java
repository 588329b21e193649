/*
 * Walks the gateway add screen twice. The first walk picks the seeded gateway's row from the LAN
 * list through LanGateway.add. It then reads the app's own database for exactly one stored gateway
 * with the expected DID, and waits up to 20 s for the home row's Wi-Fi icon. The second walk types
 * a name and a password without picking any row, and expects the app to stay on the add screen
 * showing the no-data alert.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gateway.GatewayStandIn;
import phone.Phone;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.UI.BltcGatewayAddActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;

/** A fresh install adds the stand-in's gateway from the LAN list, stores it, and it comes online. */
@RunWith(RobolectricTestRunner.class)
public class LanAddTest {
    private GatewayStandIn standIn;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        // A fresh gateway from the seed for each test.
        standIn = GatewayStandIn.start("stubs/gateway/seed.json");
        phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
    }

    @After
    public void tearDown() {
        GatewayStandIn.stop();
    }

    @Test
    public void addingTheLanGatewayStoresItAndBringsItOnline() {
        // With nothing on top yet, add clears the home statics and launches the app before picking
        // the row named here.
        LanGateway.add(phone, "BLE Gateway_68EC62A1B2C3", "12345678");

        // Reads back through the app's database class, so the row must have been written by the
        // add flow.
        List<DBItem> stored = new EBEEDB(phone.app).getGateway();
        assertEquals(1, stored.size());
        // The DID is parsed from the stored row's JSON, not taken from the list name.
        assertEquals("EBGW-000101-ABCDE", stored.get(0).getGatewayJsonParse(stored.get(0)).mDID);
        // online (Wi-Fi, P2P and the socket up): the home row shows the connected Wi-Fi sign
        assertTrue(phone.waitUntil(() -> shadowOf(((ImageView) phone.find("image_wifi")).getDrawable())
                .getCreatedFromResId() == R.drawable.icon_wifi_connecting, 20));
    }

    @Test
    public void confirmingWithoutPickingAListedGatewayWarns() {
        phone.launch();
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcHomeActivity, 5));
        // Waits until no busy sign is shown before the first tap.
        LanGateway.idle(phone);
        phone.command("tap image_add_new_gateway");
        // Each settle lets the screen opened by the tap come up before the next command.
        phone.settle();
        phone.command("tap gateway_add_device");
        phone.settle();
        // a name and password typed in, no row of the LAN list picked
        phone.command("type uid_edit Porch");
        phone.command("type pwd_edit 87654321");
        phone.command("tap image_confirm");
        phone.settle();
        // Confirming without a picked row leaves the app on the add screen.
        assertTrue(phone.top() instanceof BltcGatewayAddActivity);
        assertEquals(phone.app.getString(R.string.gateway_add_alert_no_data),
                ((TextView) phone.find("dialog_bltc_message")).getText().toString());
    }
}
