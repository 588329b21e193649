package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import phone.Phone;
import tw.com.ralmefen.bncblegateway.UI.BltcGatewayAddActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;

/** Test helper: from the launcher or home, adds a gateway of the stand-in from the LAN list as a user does, back on home. */
final class LanGateway {
    private LanGateway() {
    }

    static void add(Phone phone, String name, String password) {
        if (phone.top() == null) {
            // a new process: the home list held in statics starts empty, as the stored list does
            BltcHomeActivity.mGatewayItems = null;
            BltcHomeActivity.mGatewayMap = null;
            phone.launch();
        }
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcHomeActivity, 5));
        idle(phone);
        phone.command("tap image_add_new_gateway");
        phone.settle();
        phone.command("tap gateway_add_device");
        phone.settle();
        assertTrue(phone.top() instanceof BltcGatewayAddActivity);
        assertTrue(phone.waitUntil(() -> row(phone, "uid", name) >= 0, 15));
        phone.command("pick list_device " + row(phone, "uid", name));
        phone.command("type pwd_edit " + password);
        phone.command("tap image_confirm");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcHomeActivity, 15));
    }

    /** Waits, as a user does, until the busy sign is gone (at most 10 s): while a dialog is up a tap reaches only it. */
    static void idle(Phone phone) {
        phone.waitUntil(() -> phone.shown().stream().noneMatch(v -> "progress_busy".equals(phone.idName(v))), 10);
    }

    /** The index among the shown views with this id of the one that shows this text, or -1. */
    static int row(Phone phone, String id, String text) {
        int n = 0;
        for (View v : phone.shown()) {
            if (id.equals(phone.idName(v))) {
                if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return n;
                n++;
            }
        }
        return -1;
    }
}
