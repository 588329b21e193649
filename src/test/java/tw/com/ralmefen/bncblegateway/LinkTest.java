/*
 * Launches the app through Phone, waits for the home screen, then opens an ebeeapp link with an
 * "open" command. It checks that BltcURLSchemeActivity comes to the top holding the link's path,
 * and that a new BltcHomeActivity follows whose intent carries the FIREBASE extra "push".
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;
import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcURLSchemeActivity;

/** A link with the app's scheme opens the link screen, which goes on to home. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    @Test
    public void linkOpensTheLinkScreenThenHome() {
        // The PrintStream wraps a null output stream, so anything Phone prints is thrown away.
        Phone phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
        phone.launch();
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcHomeActivity, 5));
        // The first home activity is kept so that the last wait can tell a newly started home
        // screen from the one the launch made.
        Activity home = phone.top();

        phone.command("open ebeeapp://gateway/EBGW-000101-ABCDE?=1");
        assertTrue(phone.top() instanceof BltcURLSchemeActivity);
        assertEquals("/EBGW-000101-ABCDE", phone.top().getIntent().getData().getPath());
        assertTrue(phone.waitUntil(() -> phone.top() != home && phone.top() instanceof BltcHomeActivity, 5));
        assertEquals("push", phone.top().getIntent().getStringExtra("FIREBASE"));
    }
}
