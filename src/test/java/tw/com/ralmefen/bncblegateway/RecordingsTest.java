package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import gateway.GatewayStandIn;
import phone.Phone;
import tw.com.ralmefen.bncblegateway.UI.BltcGatewayRecListActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcPlaybackVideoActivity;

/** The camera gateway's recordings: the list from storage.cgi with thumbnails, and the download. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingsTest {
    private Phone phone;
    private String today;

    @Before
    public void setUp() {
        GatewayStandIn.start("stubs/gateway/seed.json");
        phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
        open(phone);
        today = new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /** Adds the camera gateway and opens its recordings from the home row; today's full-time list shows. */
    static void open(Phone phone) {
        // the seed's clips of today are from 00:30 to 10:30 and the camera records, so the list hides the ones of the
        // last five minutes and later: the clocks of the app and the stand-in read 20:00 to 21:00, whatever the hour
        TimeZone.setDefault(new SimpleTimeZone((int) ((20 - System.currentTimeMillis() / 3600000 % 24) * 3600000), "evening"));
        LanGateway.add(phone, "CMLamp III_68EC62D4E5F6", "87654321");
        // the row opens the list once the gateway is connected
        assertTrue(phone.waitUntil(() -> {
            phone.command("tap image_rec_list");
            phone.settle();
            return phone.top() instanceof BltcGatewayRecListActivity;
        }, 40));
        assertTrue(phone.waitUntil(() -> phone.shown().stream().anyMatch(v -> "bltc_item_name".equals(phone.idName(v)))
                && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()), 20));
    }

    @After
    public void tearDown() {
        GatewayStandIn.stop();
        TimeZone.setDefault(null);
    }

    @Test
    public void theListShowsTodaysRecordingsWithTheirThumbnails() {
        assertEquals(0, LanGateway.row(phone, "bltc_item_name", today + "_103000"));
        assertEquals(1, LanGateway.row(phone, "bltc_item_name", today + "_090005"));
        assertEquals(2, LanGateway.row(phone, "bltc_item_name", today + "_003000"));
        // the thumbnail is fetched, kept in the cache and shown on its row (the placeholder art is square)
        File cached = new File(phone.app.getCacheDir(), today + "_090005.jpg");
        assertTrue(phone.waitUntil(() -> cached.isFile() && thumbnail(1).getWidth() * 9 == thumbnail(1).getHeight() * 16, 15));
    }

    private Bitmap thumbnail(int row) {
        return ((BitmapDrawable) ((ImageView) phone.find("bltc_item_icon#" + row)).getDrawable()).getBitmap();
    }

    @Test
    public void aChosenRecordingDownloadsWithProgressIntoTheAlbum() {
        phone.command("tap layout_button");
        phone.waitFor(1);
        phone.command("tap bltc_item_selected_mark_cbx#1");
        phone.command("tap layout_button");
        phone.command("tap dialog_bltc_button_positive");
        assertTrue(phone.waitUntil(() -> "Download finished.".equals(PlaybackTest.text(phone, "dialog_bltc_message")), 15));
        assertEquals(100, ((ProgressBar) phone.find("bltc_item_progress_bar")).getProgress());
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "eBEE Gateway");
        File[] got = album.listFiles((d, name) -> name.endsWith(today + "_090005.mp4"));
        assertEquals(1, got.length);
        // twelve seconds of the stand-in's recording: its header and 8000 bytes a second
        assertEquals(148 + 12 * 8000, got[0].length());
    }

    @Test
    public void aFileOfZeroLengthShowsTheDamagedFileDialog() {
        // 00:30:00, empty (a file that came to nothing plays as damaged)
        phone.command("tap layout_rec_file#2");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcPlaybackVideoActivity && LanGateway.row(phone,
                "dialog_bltc_message", phone.app.getString(R.string.gateway_rec_list_alert_file_damage)) >= 0, 20));
    }
}
