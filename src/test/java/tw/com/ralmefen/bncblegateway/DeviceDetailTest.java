package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gateway.GatewayStandIn;
import phone.Phone;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.UI.BltcGatewayDeviceDetailActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcGatewayVersionActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

/** Device detail of a camera gateway: its tile picture from the gallery, SD format, versions and update, presets. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailTest {
    private static final String CAMERA = "EBCM-000202-FGHIJ";
    private GatewayStandIn standIn;
    private Phone phone;

    @Before
    public void setUp() {
        standIn = GatewayStandIn.start("stubs/gateway/seed.json");
        phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
    }

    @After
    public void tearDown() {
        GatewayStandIn.stop();
    }

    @Test
    public void detailSetsThePictureFormatsUpdatesAndRestores() throws Exception {
        // The part of this name after the underscore is reused below as the cache file name of the
        // chosen picture.
        LanGateway.add(phone, "CMLamp III_68EC62D4E5F6", "87654321");
        // The photo is written before the gallery is opened, so the picker has a picture to offer.
        takePhoto();
        // The settings steps start only once the first home item's mSocket is true.
        assertTrue(phone.waitUntil(() -> BltcHomeActivity.mGatewayItems.get(0).mSocket, 40));
        run("tap image_setting", "pick gateway_setting_list 0");
        assertTrue(phone.top() instanceof BltcGatewayDeviceDetailActivity);

        // the tile picture from the gallery
        run("tap select_album");
        assertTrue(phone.waitUntil(() -> ((ImageView) phone.find("image_select_album")).getDrawable() != null, 5));
        run("tap button_raduis_left");
        // Tapping button_raduis_left confirms the choice; the picture is then expected in the
        // app's cache folder as 68EC62D4E5F6.jpg, with some content in it.
        assertTrue(new File(phone.app.getCacheDir(), "68EC62D4E5F6.jpg").length() > 0);
        assertEquals(GatewayItem.ALBUM, stored().mSelectPicture);

        // format the SD card
        run("pick gateway_setting_detail_list 1", "tap dialog_bltc_button_positive");
        // text returns null while the dialog message is not shown, so this poll keeps waiting
        // instead of failing.
        assertTrue(phone.waitUntil(() -> phone.app.getString(R.string.gateway_setting_format_message_succeed).equals(text("dialog_bltc_message")), 10));
        assertEquals(0, standIn.state(CAMERA).getJSONArray("files").length());

        // versions (with the IP from network.cgi), the update check and the update, then home
        run("tap dialog_bltc_button_positive", "pick gateway_setting_detail_list 2");
        assertTrue(phone.top() instanceof BltcGatewayVersionActivity);
        // stored reads the database again on each poll, so the address is seen once it has been
        // written.
        assertTrue(phone.waitUntil(() -> "192.168.1.32".equals(stored().mHostAddress), 10));
        assertTrue(LanGateway.row(phone, "text2", "2.3.1") >= 0);
        run("tap layout_ota");
        assertTrue(phone.waitUntil(() -> String.format(phone.app.getString(R.string.gateway_setting_ota_dialog_update), "2.4.0")
                .equals(text("dialog_bltc_message")), 10));
        run("tap dialog_bltc_button_positive");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcHomeActivity, 15));
        assertEquals("2.4.0", standIn.state(CAMERA).getJSONObject("info").getString("FWVER"));

        // restore the presets: the gateway is let go and the screens close back to home
        run("tap image_setting", "pick gateway_setting_list 0", "pick gateway_setting_detail_list 0", "tap dialog_bltc_button_positive");
        // The clean request must match exactly, including its JSON body.
        assertTrue(standIn.requests(CAMERA).contains("POST /cgi-bin/clean.cgi {\"clean\":\"1\"}"));
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcHomeActivity, 15));
    }

    // a picture taken with the phone's camera, in its picture folder
    private static void takePhoto() throws Exception {
        // mkdirs creates DCIM/Camera when it does not exist, so the file can be written.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        // A 64 by 48 bitmap of one solid colour, saved as a JPEG at quality 90.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "IMG_0001.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Runs each command in turn, with a waitFor(0.5) pause after each one so screens can open
     * before the next tap.
     */
    private void run(String... commands) {
        for (String c : commands) {
            phone.command(c);
            phone.waitFor(0.5);
        }
    }

    /**
     * A view that find cannot locate throws IllegalArgumentException; this returns null in that
     * case, so callers can poll for a message that has not appeared yet.
     */
    private String text(String id) {
        try {
            return ((android.widget.TextView) phone.find(id)).getText().toString();
        } catch (IllegalArgumentException notShown) {
            return null;
        }
    }

    /**
     * Reads the first gateway row from the database each time it is called and parses it into a
     * GatewayItem; the test adds only one gateway.
     */
    private GatewayItem stored() {
        DBItem row = new EBEEDB(phone.app).getGateway().get(0);
        return row.getGatewayJsonParse(row);
    }
}
