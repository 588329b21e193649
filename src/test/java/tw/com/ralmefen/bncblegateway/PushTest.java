/*
 * Each test builds a new Phone and waits for home before acting. The push test checks the posted
 * notification's localized title and text and where a tap on it leads. The token test checks the
 * stored phone row, then the info.cgi request that a gateway added later receives. tearDown clears
 * the state either test may leave across the JVM: the firebase.token property and GatewayStandIn.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.os.Bundle;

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
import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;

/** Firebase: a push posts the app's notification, whose tap leads home; a new token is stored in the phone's row and reaches a gateway added after. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Phone phone;

    @Before
    public void setUp() {
        // Whatever the Phone prints is dropped, since the PrintStream writes to
        // OutputStream.nullOutputStream.
        phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
        phone.launch();
        // Both tests assume they start on the home screen, so setUp fails here if BltcHomeActivity
        // is not on top within the wait.
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcHomeActivity, 5));
    }

    @After
    public void tearDown() {
        System.clearProperty("firebase.token");
        // @After runs even when an assertion fails, so a GatewayStandIn started by the token test
        // is stopped before the next test.
        GatewayStandIn.stop();
    }

    @Test
    public void pushPostsTheFormattedNotificationWhoseTapGoesHome() {
        // Kept so that the screen the tap opens can be told apart from this same home screen.
        Activity home = phone.top();
        phone.command("push {\"icon\":\"icon_gateway\",\"title_loc_key\":\"ebee_alert_in_pair_mode\",\"title_loc_args\":[\"Hall\"],"
                + "\"body_loc_key\":\"ebee_alert_disconnect\",\"body_loc_args\":[\"Home cam\"],"
                + "\"click_action\":\"tw.com.bltc.ebeeapp.OPEN_REC_LIST\"}");
        phone.settle();
        assertEquals(1, phone.notifications().size());
        Bundle shown = phone.notifications().get(0).getNotification().extras;
        assertEquals("Hall is in pairing mode.", shown.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The connection to Home cam was lost.", shown.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Taps the notification at index 0. The asserts then expect a different BltcHomeActivity
        // on top, with FIREBASE set to push, and no notification left.
        phone.command("notification 0");
        assertTrue(phone.waitUntil(() -> phone.top() != home && phone.top() instanceof BltcHomeActivity, 5));
        assertEquals("push", phone.top().getIntent().getStringExtra("FIREBASE"));
        assertEquals(0, phone.notifications().size());
    }

    @Test
    public void newTokenIsStoredInThePhoneRowAndGivenToAGateway() {
        phone.command("token refreshed-token-2");
        phone.settle();
        List<DBItem> rows = new EBEEDB(phone.app).getPhoneInfo();
        assertEquals(1, rows.size());
        assertEquals("refreshed-token-2", rows.get(0).getPhoneInfoJsonParse(rows.get(0)).mToken);

        // a gateway added now registers the phone with the new token
        GatewayStandIn standIn = GatewayStandIn.start("stubs/gateway/seed.json");
        LanGateway.add(phone, "BLE Gateway_68EC62A1B2C3", "12345678");
        assertTrue(phone.waitUntil(() -> standIn.requests("EBGW-000101-ABCDE").stream()
                .anyMatch(r -> r.contains("info.cgi") && r.contains("\"push_token\":\"refreshed-token-2\"")), 20));
    }
}
