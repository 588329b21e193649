/*
 * Drives the app on a simulated phone against a gateway started from a seed file. It adds the LAN
 * gateway and waits for its socket, then opens the Wi-Fi list from the gateway's settings. A short
 * password must be refused on the phone, while a valid one must end up in the gateway's station
 * info, followed by a reboot request. Every step goes through run, which sends one command and
 * then pauses so the screen it starts can appear.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gateway.GatewayStandIn;
import phone.Phone;
import tw.com.ralmefen.bncblegateway.UI.BltcGatewaySettingActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcWifiListActivity;

/** The gateway's Wi-Fi: the networks it sees, joining one with its password, then a reboot. */
@RunWith(RobolectricTestRunner.class)
public class GatewayWifiTest {
    private static final String LAMP = "EBGW-000101-ABCDE";
    private GatewayStandIn standIn;
    private Phone phone;

    @Before
    public void setUp() {
        // Each test starts a fresh gateway from the same seed, so the scanned networks and station
        // info are the same every time.
        standIn = GatewayStandIn.start("stubs/gateway/seed.json");
        // The phone's printed log goes to a null stream and is dropped.
        phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
    }

    @After
    public void tearDown() {
        // This runs even when the test fails, so the next test's start finds no gateway still
        // running.
        GatewayStandIn.stop();
    }

    @Test
    public void gatewayJoinsAScannedNetworkAndReboots() throws Exception {
        LanGateway.add(phone, "BLE Gateway_68EC62A1B2C3", "12345678");
        // Polls for up to 40 s until the first home row reports its socket up; the Wi-Fi steps
        // below talk to the gateway.
        assertTrue(phone.waitUntil(() -> BltcHomeActivity.mGatewayItems.get(0).mSocket, 40));
        // Row 1 of the gateway settings list opens the Wi-Fi list, as the next assertion checks.
        run("tap image_setting", "pick gateway_setting_list 1");
        assertTrue(phone.top() instanceof BltcWifiListActivity);
        // The scan order comes from the seed: HomeWiFi is at row 0 and CoffeeShop at row 2. So
        // "pick list_wifi 1" below picks the network between them, the one later checked as
        // Neighbour.
        assertTrue(phone.waitUntil(() -> LanGateway.row(phone, "bltc_item_name", "CoffeeShop") == 2, 10));
        assertEquals(0, LanGateway.row(phone, "bltc_item_name", "HomeWiFi"));

        // a password shorter than 8 is refused before anything is sent
        run("pick list_wifi 1", "type new_password short", "type confirm_password short", "tap dialog_bltc_button_positive");
        // The password-count alert is the only dialog message shown, at row 0.
        assertEquals(0, LanGateway.row(phone, "dialog_bltc_message", phone.app.getString(R.string.gateway_setting_alert_password_count)));
        // The refusal happens on the phone: no setInfo request has reached the gateway.
        assertTrue(standIn.requests(LAMP).stream().noneMatch(r -> r.contains("setInfo")));
        // Closes the alert so the list can be picked again.
        run("tap dialog_bltc_button_positive");

        run("pick list_wifi 1", "type new_password neighbour-key", "type confirm_password neighbour-key",
                "tap dialog_bltc_button_positive");
        // Polls the gateway's own state until its station info names the new network.
        assertTrue(phone.waitUntil(() -> "Neighbour".equals(standIn.state(LAMP).optJSONObject("staInfo").optString("essid")), 10));
        assertEquals("neighbour-key", standIn.state(LAMP).getJSONObject("staInfo").getString("password"));

        // the gateway asks to reboot to take the new network
        assertTrue(phone.waitUntil(() -> LanGateway.row(phone, "dialog_bltc_message",
                phone.app.getString(R.string.gateway_setting_wifi_message_wifi_change)) == 0, 10));
        // Confirming the reboot dialog is what sends the reboot.
        run("tap dialog_bltc_button_positive");
        // The request is matched as one exact string, including the method, the path and the JSON
        // body.
        assertTrue(standIn.requests(LAMP).contains("POST /cgi-bin/reboot.cgi {\"command\":\"reboot\"}"));
        // After the reboot the app returns to the gateway settings screen.
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcGatewaySettingActivity, 5));
    }

    /**
     * Sends each command and then waits a fixed 0.5 s, not for a condition, before sending the
     * next.
     */
    private void run(String... commands) {
        for (String c : commands) {
            phone.command(c);
            phone.waitFor(0.5);
        }
    }
}
