/*
 * A new Phone is made per test. The first launch must reach home and store exactly one phone row
 * holding the expected token. Back from home must leave the app, and a second launch must return
 * to home. NAME_ASCENDING runs launcherStores… before welcomeBack… because l sorts before w.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;

/** The start: from the launcher to the home screen. */
// the app's statics outlive a test, and the first test needs a first start
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
    }

    @Test
    public void launcherStoresThePhoneWithItsTokenAndShowsHome() {
        phone.launch();
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcHomeActivity, 5));
        List<DBItem> rows = new EBEEDB(phone.app).getPhoneInfo();
        assertEquals(1, rows.size());
        // Compares the mToken parsed from the row's JSON with the fixed token this test expects
        // after a first start.
        assertEquals("local-instance-id-token", rows.get(0).getPhoneInfoJsonParse(rows.get(0)).mToken);
    }

    @Test
    public void welcomeBackLeavesTheAppAndTheNextLaunchShowsHome() {
        phone.launch();
        phone.command("back");
        phone.waitFor(2);
        // After back and a two-unit wait, home must no longer be on top; the relaunch that follows
        // must bring it back.
        assertFalse(phone.top() instanceof BltcHomeActivity);
        phone.launch();
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcHomeActivity, 5));
    }
}
