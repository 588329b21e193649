/*
 * Tests the live view of the camera gateway under Robolectric with native graphics, so decoded
 * bitmaps and the GL snapshot have real pixels. Each test calls play, which starts GatewayStandIn
 * from a seed, adds the camera over the LAN and opens its view. The test then drives the view with
 * Phone commands. Results are checked either against GatewayStandIn's node, state, request and
 * microphone records for CAMERA, or against the files in the phone's DCIM album folder. setUp only
 * builds the Phone and the album path, and tearDown stops GatewayStandIn after every test.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.Checkable;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import gateway.GatewayStandIn;
import phone.Phone;
import tw.com.ralmefen.bncblegateway.UI.BltcGatewayViewActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;

/** The camera gateway's live view: the stream, the lamp on the view, snapshot, record and talk. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {
    /**
     * The DID under which GatewayStandIn records this camera's nodes, state, requests and
     * microphone bytes, and the key of its entry in BltcHomeActivity.mGatewayMap.
     */
    static final String CAMERA = "EBCM-000202-FGHIJ";
    private static final String SEED = "stubs/gateway/seed.json";
    private GatewayStandIn standIn;
    private Phone phone;
    private File album;

    @Before
    public void setUp() {
        phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
        // Saved photos and finished recordings are looked for in this folder under the public DCIM
        // directory.
        album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "eBEE Gateway");
    }

    /** The stand-in with this seed, its camera's live view opened; the stream plays: the busy sign goes, the clock shows. */
    private void play(String seed) {
        standIn = GatewayStandIn.start(seed);
        open(phone);
        // The stream counts as playing once time_txv has any text, checked for up to 15 seconds;
        // after that no dialog may still be showing.
        assertTrue(phone.waitUntil(() -> ((TextView) phone.find("time_txv")).length() > 0, 15));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));
    }

    /** Adds the camera gateway and opens its live view from the home row. */
    static void open(Phone phone) {
        // Adds the gateway by its name and the given password through the LAN helper.
        LanGateway.add(phone, "CMLamp III_68EC62D4E5F6", "87654321");
        // the tile opens the view once the gateway is connected
        assertTrue(phone.waitUntil(() -> {
            phone.command("tap image_gateway_view");
            phone.settle();
            return phone.top() instanceof BltcGatewayViewActivity;
        }, 40));
    }

    /** The album's files of this type named as the code names them: the gateway's name and the time. */
    private File[] album(String type) {
        // A match is the fixed prefix, then eight digits, an underscore, six digits, an escaped
        // dot and the type. The type goes into the regex unquoted, so "jpg" and "mp4" match
        // literally.
        File[] files = album.listFiles((d, name) -> name.matches("CM III_68EC62D4E5F6_\\d{8}_\\d{6}\\." + type));
        // listFiles returns null when the folder is missing or unreadable; that becomes an empty
        // array, so the count checks read 0 instead of throwing.
        return files == null ? new File[0] : files;
    }

    @After
    public void tearDown() {
        GatewayStandIn.stop();
    }

    @Test
    public void theLampControlsOnTheViewReachTheGateway() {
        play(SEED);
        phone.command("tap image_light");
        phone.command("tap light_power");
        assertTrue(phone.waitUntil(() -> standIn.node(CAMERA, 255).optBoolean("on"), 10));
    }

    @Test
    public void aSnapshotIsAJpegInTheAlbumAndIsToasted() {
        play(SEED);
        phone.command("tap image_camera");
        assertTrue(phone.waitUntil(() -> "Photo saved to the photo album.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10));
        File[] photos = album("jpg");
        assertEquals(1, photos.length);
        // Decoding the file and getting a positive width shows that it is a readable image, not
        // just a file with the right name.
        assertTrue(BitmapFactory.decodeFile(photos[0].getPath()).getWidth() > 0);
    }

    @Test
    public void aRecordingStoppedSoonerFailsAndTheNextOfFiveSecondsIsAnMp4InTheAlbum() {
        play(SEED);
        phone.command("tap image_video");
        // Recording is stopped after two seconds, under the five-second minimum, so the failure
        // dialog must be showing.
        phone.waitFor(2);
        phone.command("tap image_video");
        assertEquals("Recording failed: record for at least 5 seconds.", ((TextView) phone.find("dialog_bltc_message")).getText().toString());
        phone.waitFor(2);
        assertEquals(0, album("mp4").length);
        // the failed clip is deleted from the folder it was recorded into
        File temp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "temp/temp");
        // A folder that does not exist counts as empty too.
        assertTrue(!temp.exists() || temp.list().length == 0);

        // The failure dialog is closed before recording starts again.
        phone.command("tap dialog_bltc_button_positive");
        phone.command("tap image_video");
        // Six seconds is past the five-second minimum, so this clip must be kept.
        phone.waitFor(6);
        phone.command("tap image_video");
        assertTrue(phone.waitUntil(() -> album("mp4").length == 1, 15));
        // More than 1000 bytes shows the clip holds recorded data, not an empty container.
        assertTrue(album("mp4")[0].length() > 1000);
        assertTrue(phone.waitUntil(() -> !temp.exists() || temp.list().length == 0, 5));
    }

    @Test
    public void talkSendsTheAlertThenTheMicrophoneInG711() throws Exception {
        play(SEED);
        byte[] alert;
        try (InputStream in = phone.app.getAssets().open("voice_notification.wav")) {
            alert = in.readAllBytes();
        }
        phone.command("press image_mic 3");
        // Waits until the gateway has received more than the alert plus 8000 bytes, so that enough
        // microphone data has come after the alert.
        assertTrue(phone.waitUntil(() -> standIn.micBytes(CAMERA).length > alert.length + 8000, 10));
        byte[] got = standIn.micBytes(CAMERA);
        // The first 1024 bytes must equal the alert asset byte for byte, showing that the alert is
        // sent first.
        assertArrayEquals(Arrays.copyOf(alert, 1024), Arrays.copyOf(got, 1024));
        // then the tone, µ-law coded: neither the alert's bytes nor silence (0xFF)
        byte[] tail = Arrays.copyOfRange(got, got.length - 800, got.length);
        assertFalse(new String(tail, "ISO-8859-1").contains("\u00ff\u00ff\u00ff\u00ff"));
    }

    @Test
    public void aFisheyeCameraSwitchesItsViewModeAndWritesItsOrientation() {
        play("stubs/gateway/seed-fisheye.json");
        phone.command("tap image_view_mode");
        phone.command("tap icon_360_2_off");
        // Picking mode 2 is stored at once on the app's gateway entry; reopening the menu then
        // shows that mode checked.
        assertEquals(2, BltcHomeActivity.mGatewayMap.get(CAMERA).mViewMode);
        phone.command("tap image_view_mode");
        assertTrue(((Checkable) phone.find("icon_360_2_off")).isChecked());
        phone.command("tap icon_360_2_off");
        phone.command("tap image_screen_orientation");
        phone.command("tap screen_orientation_desk");
        // The desk orientation must reach the gateway in both places: its config holds
        // len_v_direct 2, and the request log holds the POST to config.cgi with exactly that body.
        assertTrue(phone.waitUntil(() -> standIn.state(CAMERA).optJSONObject("config").optInt("len_v_direct") == 2, 10));
        assertTrue(standIn.requests(CAMERA).contains("POST /cgi-bin/config.cgi {\"len_v_direct\":2}"));
        // its snapshot is taken from the GL view's next frame
        phone.command("tap image_camera");
        assertTrue(phone.waitUntil(() -> "Photo saved to the photo album.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10));
        assertEquals(1, album("jpg").length);
    }
}
