/*
 * Launches to home with ShadowEbeeNetGW initialized and sends close. It then expects the library
 * to become uninitialized and phone.service to give null for CheckExistService.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;
import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;
import tw.com.ralmefen.libebeenetgw.ShadowEbeeNetGW;

/** CheckExistService: when the app's task is removed, the gateway network library is shut down. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    @Test
    public void removingTheTaskShutsTheLibraryDown() {
        Phone phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
        phone.launch();
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcHomeActivity && ShadowEbeeNetGW.isInitialized(), 5));

        // close is the Phone command this test uses to remove the app's task. The service check
        // below runs only after the wait for shutdown has succeeded.
        phone.command("close");
        assertTrue(phone.waitUntil(() -> !ShadowEbeeNetGW.isInitialized(), 5));
        assertNull(phone.service(CheckExistService.class));
    }
}
