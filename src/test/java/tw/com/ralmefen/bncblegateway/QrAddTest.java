/*
 * setUp starts GatewayStandIn from the seed and launches to home. It then taps through the
 * add-gateway screens to BltcQRCodeScanActivity, so each test begins on the scanner. Tests put
 * text before the camera with the camera command. A scan counts as done once scanned() sees
 * BltcGatewayAddActivity with its name filled in. shared() gives the code text for the gateway
 * whose DID the stored row is asserted to hold.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import gateway.GatewayStandIn;
import phone.Phone;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.UI.BltcGatewayAddActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcQRCodeScanActivity;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

/** Adding a gateway from the QR code its share screen shows, held before the camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrAddTest {
    private Phone phone;

    @Before
    public void setUp() {
        GatewayStandIn.start("stubs/gateway/seed.json");
        phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
        // The camera command is given with no text before launch; later camera commands carry the
        // code to be read.
        phone.command("camera");
        phone.launch();
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcHomeActivity, 5));
        phone.command("tap image_add_new_gateway");
        phone.settle();
        phone.command("tap gateway_add_device");
        phone.settle();
        phone.command("tap image_qrcode");
        phone.settle();
        assertTrue(phone.top() instanceof BltcQRCodeScanActivity);
    }

    @After
    public void tearDown() {
        GatewayStandIn.stop();
    }

    /** The share screen's text of the stand-in's lighting gateway. */
    private static String shared() {
        GatewayItem item = new GatewayItem();
        item.mFriendlyName = "BLE Gateway_68EC62A1B2C3";
        item.mMac = "68EC62A1B2C3";
        item.mHWVER = "A";
        item.mType = 0;
        item.mDID = "EBGW-000101-ABCDE";
        // provideStr turns these fields into the text shown to the camera; mDID is the value the
        // stored gateway row is later asserted to hold.
        return item.provideStr();
    }

    private boolean scanned() {
        // The add screen's uid_edit is expected to show BLE GW_A02c3 rather than mFriendlyName,
        // and the same text is looked up later in the home list.
        return phone.top() instanceof BltcGatewayAddActivity
                && "BLE GW_A02c3".equals(((TextView) phone.find("uid_edit")).getText().toString());
    }

    @Test
    public void theScannedGatewayIsStoredAndListed() {
        phone.command("camera " + shared());
        assertTrue(phone.waitUntil(this::scanned, 10));
        // no password: a warning; the retry with it still adds the scanned gateway
        phone.command("tap image_confirm");
        phone.settle();
        phone.command("tap dialog_bltc_button_positive");
        phone.command("type pwd_edit 12345678");
        phone.command("tap image_confirm");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcHomeActivity, 10));

        List<DBItem> stored = new EBEEDB(phone.app).getGateway();
        assertEquals(1, stored.size());
        GatewayItem gateway = stored.get(0).getGatewayJsonParse(stored.get(0));
        assertEquals("EBGW-000101-ABCDE", gateway.mDID);
        assertEquals("12345678", gateway.mPassword);
        // row gives a negative index when no gateway_name row shows this text, so >= 0 means the
        // gateway is listed.
        assertTrue(LanGateway.row(phone, "gateway_name", "BLE GW_A02c3") >= 0);
    }

    @Test
    public void aCodeThatIsNotAGatewaysIsRefused() {
        phone.command("camera hello/world");
        // A fixed wait is used because nothing visible changes on refusal; the test only checks
        // that the scanner is still on top afterwards.
        phone.waitFor(3);
        assertTrue(phone.top() instanceof BltcQRCodeScanActivity);
        // the camera was reading all along: a gateway's code is taken at once
        phone.command("camera " + shared());
        assertTrue(phone.waitUntil(this::scanned, 10));
    }

    @Test
    public void theCameraReadsAgainOnceAScreenOverItIsGone() {
        // a dialog-styled screen (a permission prompt) pauses the scanner and leaves its surface
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        Activity scanner = phone.top();
        // Pause and resume go straight through Instrumentation, with a one-unit wait between them,
        // as a screen covering the scanner would cause; the scan after resume must still succeed.
        instrumentation.callActivityOnPause(scanner);
        phone.waitFor(1);
        instrumentation.callActivityOnResume(scanner);
        phone.command("camera " + shared());
        assertTrue(phone.waitUntil(this::scanned, 10));
    }
}
