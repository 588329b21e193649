/*
 * Tests adding a new Wi-Fi gateway from the home screen. An "ap" command makes the phone see the
 * device's access point, and the add screens lead to a device list that shows it; picking the
 * device opens the home Wi-Fi screen. toWifiScreen walks that path, and it can run a Runnable that
 * changes the phone's Wi-Fi state just before the pick, so the Wi-Fi screen sees that state when
 * it opens. The tests then check GatewayStandIn's state for DID and the app's EBEEDB: matching
 * passwords are sent and stored, different ones are held back, a LAN on 5 GHz alone is warned of,
 * and Wi-Fi joined to no network still lets the screen open.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import android.widget.TextView;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import gateway.GatewayStandIn;
import phone.Phone;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.UI.BltcGatewayNewDeviceListActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcGatewayNewDeviceWifiActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;

/** A device in set-up mode, seen in the Wi-Fi scan, is given the home Wi-Fi, found on the LAN and added. */
@RunWith(RobolectricTestRunner.class)
public class NewDeviceTest {
    /**
     * DEVICE is the SSID given to the "ap" command, and the name the device list shows for that
     * access point.
     */
    private static final String DEVICE = "BLE Gateway_68EC62F1F2F3";
    /**
     * The DID under which GatewayStandIn keeps this device's state, and the DID the stored gateway
     * must carry once it is added.
     */
    private static final String DID = "EBGW-000303-KLMNO";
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

    /** From the launcher through the instruction screen and the list of devices to the home Wi-Fi screen. */
    private void toWifiScreen() {
        // Runs the same path with a Runnable that does nothing, leaving the phone's Wi-Fi as the
        // Phone sets it up.
        toWifiScreen(() -> { });
    }

    /** The same, with the phone's Wi-Fi changed by lanChange before the Wi-Fi screen opens. */
    private void toWifiScreen(Runnable lanChange) {
        phone.launch();
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcHomeActivity, 5));
        phone.command("ap 6a:ec:62:f1:f2:f3 " + DEVICE);
        phone.command("tap image_add_new_gateway");
        phone.settle();
        phone.command("tap add_new_device");
        phone.settle();
        phone.command("tap image_continue");
        phone.settle();
        assertTrue(phone.top() instanceof BltcGatewayNewDeviceListActivity);
        // The device list fills from a scan, so this waits up to 15 seconds for the row; its index
        // is then looked up by name instead of being assumed.
        assertTrue(phone.waitUntil(() -> LanGateway.row(phone, "bltc_item_name", DEVICE) >= 0, 15));
        // Runs after the device is listed and before it is picked, so the changes are in place
        // when the Wi-Fi screen starts and reads the Wi-Fi state.
        lanChange.run();
        phone.command("pick list_device " + LanGateway.row(phone, "bltc_item_name", DEVICE));
        phone.settle();
        assertTrue(phone.top() instanceof BltcGatewayNewDeviceWifiActivity);
    }

    @Test
    public void aDeviceInSetUpModeJoinsTheHomeWifiAndIsAdded() throws Exception {
        toWifiScreen();
        phone.command("type password home-pass");
        phone.command("type repassword home-pass");
        phone.command("tap image_continue");
        phone.settle();
        // Up to 30 seconds for the app to send the Wi-Fi settings, find the device on the LAN, add
        // it and return home.
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcHomeActivity, 30));

        JSONObject sta = standIn.state(DID).getJSONObject("staInfo");
        // "LAN" is the SSID the phone's scan results carry for its own network, and the device
        // must have been given that SSID along with the typed password.
        assertEquals("LAN", sta.getString("essid"));
        assertEquals("home-pass", sta.getString("password"));
        List<DBItem> stored = new EBEEDB(phone.app).getGateway();
        // Exactly one gateway is stored, and the DID parsed from its JSON must be the device's.
        assertEquals(1, stored.size());
        assertEquals(DID, stored.get(0).getGatewayJsonParse(stored.get(0)).mDID);
        assertTrue(LanGateway.row(phone, "gateway_name", "BLE GW_68EC62F1F2F3") >= 0);
    }

    @Test
    public void passwordsThatDifferAreNotSent() throws Exception {
        toWifiScreen();
        phone.command("type password home-pass");
        // The second password lacks the last character of the first.
        phone.command("type repassword home-pas");
        phone.command("tap image_continue");
        phone.settle();
        assertTrue(phone.top() instanceof BltcGatewayNewDeviceWifiActivity);
        assertEquals(phone.app.getString(R.string.gateway_add_wifi_alert_password),
                ((TextView) phone.find("dialog_bltc_message")).getText().toString());
        // A staInfo state still at "disconnect" shows that the settings never reached the device.
        assertEquals("disconnect", standIn.state(DID).getJSONObject("staInfo").getString("state"));
    }

    /**
     * The phone's LAN on 5 GHz alone (a hidden network on 2.4 GHz is another one): the device can't join it, and
     * the screen says so.
     */
    @Test
    public void aLanOnFiveGigahertzAloneIsWarnedOf() {
        toWifiScreen(() -> {
            WifiManager wifi = (WifiManager) phone.app.getSystemService(Context.WIFI_SERVICE);
            // Every scan entry for "LAN" is moved to 5180 MHz, which is in the 5 GHz band.
            for (ScanResult ap : wifi.getScanResults())
                if (ap.SSID.equals("LAN"))
                    ap.frequency = 5180;
            // A hidden network with an empty SSID on 2412 MHz adds a 2.4 GHz entry that is not the
            // LAN, so the warning has to come from the LAN's own frequency.
            ScanResult hidden = new ScanResult();
            hidden.SSID = "";
            hidden.BSSID = "02:00:00:00:00:02";
            hidden.frequency = 2412;
            List<ScanResult> aps = new ArrayList<>(wifi.getScanResults());
            aps.add(hidden);
            shadowOf(wifi).setScanResults(aps);
            // The connection info's frequency is also set to 5180 and written back, so the
            // connected network reads as 5 GHz as well.
            WifiInfo lan = wifi.getConnectionInfo();
            shadowOf(lan).setFrequency(5180);
            shadowOf(wifi).setConnectionInfo(lan);
        });
        // Settling lets the Wi-Fi screen finish starting and show its dialog before the message is
        // read.
        phone.settle();
        assertEquals(phone.app.getString(R.string.gateway_add_alert_5g),
                ((TextView) phone.find("dialog_bltc_message")).getText().toString());
    }

    /** Wi-Fi on but joined to no network: the system gives "<unknown ssid>", and the screen still opens. */
    @Test
    public void theScreenOpensWhileTheWifiIsOnButNotConnected() {
        // A fresh ShadowWifiInfo is set as the connection info; the test passes if the Wi-Fi
        // screen still reaches the top.
        toWifiScreen(() -> shadowOf((WifiManager) phone.app.getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(ShadowWifiInfo.newInstance()));
        assertTrue(phone.top() instanceof BltcGatewayNewDeviceWifiActivity);
    }
}
