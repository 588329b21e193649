package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertTrue;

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

/** One light's about screen scans for it over Bluetooth: a light out of range is told as too far. */
@RunWith(RobolectricTestRunner.class)
public class BleAboutTest {
    private Phone phone;

    @Before
    public void setUp() {
        GatewayStandIn.start("stubs/gateway/seed.json");
        // The Phone writes to a stream that discards everything, so nothing it prints reaches the
        // test log.
        phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
    }

    @After
    public void tearDown() {
        GatewayStandIn.stop();
    }

    @Test
    public void aboutTellsALightOutOfRangeIsTooFar() {
        BleScanTest.about(phone, "Sofa light");
        // The scan takes time, so the message is polled for rather than checked once; shows
        // matches the string resource as a substring of any shown TextView.
        assertTrue(phone.waitUntil(() -> BleScanTest.shows(phone, R.string.light_update_message_too_far), 40));
        phone.command("tap dialog_bltc_button_positive");
        // Only checks that the about screen is no longer on top, not which screen replaced it.
        assertTrue(phone.waitUntil(() -> !(phone.top() instanceof BltcLightAboutActivity), 10));
    }
}
