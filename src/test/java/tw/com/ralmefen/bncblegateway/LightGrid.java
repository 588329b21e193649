package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import phone.Phone;

/** Test helper: adds the stand-in's lighting gateway and, once it is online, opens its light grid. */
final class LightGrid {
    static final String DID = "EBGW-000101-ABCDE";

    private LightGrid() {
    }

    static void open(Phone phone) {
        LanGateway.add(phone, "BLE Gateway_68EC62A1B2C3", "12345678");
        // the row's Wi-Fi sign shows the gateway and its socket up
        assertTrue(phone.waitUntil(() -> icon(phone, "image_wifi") == R.drawable.icon_wifi_connecting, 20));
        phone.command("tap image_gateway_view");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof MainActivity && tile(phone, "Desk lamp") >= 0, 10));
    }

    /** The N of the tile showing this name (bltc_item_name#N, bltc_item_icon#N), or -1. */
    static int tile(Phone phone, String name) {
        return LanGateway.row(phone, "bltc_item_name", name);
    }

    /** The names of the grid's tiles, also those scrolled out of sight. */
    static List<String> tiles(Phone phone) {
        Adapter grid = ((AdapterView<?>) phone.find("node_gridview")).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; grid != null && i < grid.getCount(); i++) names.add(String.valueOf(grid.getItem(i)));
        return names;
    }

    static int tileIcon(Phone phone, String name) {
        return icon(phone, "bltc_item_icon#" + tile(phone, name));
    }

    static void hold(Phone phone, String name) {
        phone.command("hold bltc_item_name#" + tile(phone, name));
    }

    /** The drawable resource an image view shows. */
    static int icon(Phone phone, String ref) {
        return shadowOf(((ImageView) phone.find(ref)).getDrawable()).getCreatedFromResId();
    }
}
