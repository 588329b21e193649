package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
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
        standIn = GatewayStandIn.start("stubs/gateway/seed.json");
        phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
    }

    @After
    public void tearDown() {
        GatewayStandIn.stop();
    }

    @Test
    public void addingTheLanGatewayStoresItAndBringsItOnline() {
        phone.launch();
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcHomeActivity, 5));
        phone.command("tap image_add_new_gateway");
        phone.settle();
        phone.command("tap gateway_add_device");
        phone.settle();
        assertTrue(phone.top() instanceof BltcGatewayAddActivity);
        assertTrue(phone.waitUntil(() -> row("BLE Gateway_68EC62A1B2C3") >= 0, 15));
        phone.command("pick list_device " + row("BLE Gateway_68EC62A1B2C3"));
        phone.command("type pwd_edit 12345678");
        phone.command("tap image_confirm");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcHomeActivity, 15));

        List<DBItem> stored = new EBEEDB(phone.app).getGateway();
        assertEquals(1, stored.size());
        assertEquals("EBGW-000101-ABCDE", stored.get(0).getGatewayJsonParse(stored.get(0)).mDID);
        // online: the home row's Wi-Fi sign turns from "connecting" to connected
        assertTrue(phone.waitUntil(() -> shadowOf(((ImageView) phone.find("image_wifi")).getDrawable())
                .getCreatedFromResId() == R.drawable.icon_wifi, 20));
    }

    /** The row of the LAN list that shows this name, or -1. */
    private int row(String name) {
        int n = 0;
        for (View v : phone.shown()) {
            if ("uid".equals(phone.idName(v))) {
                if (name.contentEquals(((TextView) v).getText())) return n;
                n++;
            }
        }
        return -1;
    }
}
