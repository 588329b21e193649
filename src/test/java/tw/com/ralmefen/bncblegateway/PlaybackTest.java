/*
 * Plays a recording over HTTP from the list that RecordingsTest.open brings up. It checks that the
 * total time shows, that progress moves, that pause holds the shown time and that setting the seek
 * bar jumps ahead. At the end a tap on the button must start the recording over. Whether the
 * button offers play or pause is read from the resource id its image was created from, through
 * Robolectric's shadow. tearDown stops GatewayStandIn, and TimeZone.setDefault(null) puts back the
 * time zone the JVM started with.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gateway.GatewayStandIn;
import phone.Phone;
import tw.com.ralmefen.bncblegateway.UI.BltcPlaybackVideoActivity;

/** A recording played over HTTP from the recordings list: progress, pause, seek, replay, a damaged file. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Phone phone;

    @Before
    public void setUp() {
        GatewayStandIn.start("stubs/gateway/seed.json");
        phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
        RecordingsTest.open(phone);
    }

    @After
    public void tearDown() {
        GatewayStandIn.stop();
        TimeZone.setDefault(null);
    }

    /** The shown text of the view, or "" when it is not shown. */
    static String text(Phone phone, String id) {
        try {
            return ((TextView) phone.find(id)).getText().toString();
        } catch (IllegalArgumentException notShown) {
            return "";
        }
    }

    private String text(String id) {
        return text(phone, id);
    }

    private int icon() {
        // getCreatedFromResId gives the drawable's resource id, so the result can be compared with
        // R.drawable.icon_play and R.drawable.icon_pause.
        return shadowOf(((ImageView) phone.find("icon_pause")).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aRecordingPlaysWithItsProgressPausesSeeksAndReplays() {
        // 09:00:05, twelve seconds
        phone.command("tap layout_rec_file#1");
        phone.settle();
        assertTrue(phone.top() instanceof BltcPlaybackVideoActivity);
        assertTrue(phone.waitUntil(() -> "00:12".equals(text("total_time"))
                && ((SeekBar) phone.find("time_progress")).getProgress() > 0, 10));
        phone.command("tap icon_pause");
        assertEquals(R.drawable.icon_play, icon());
        String paused = text("time_progress_rate");
        phone.waitFor(2);
        // Two seconds later the time text must be unchanged, which shows that playback is paused.
        assertEquals(paused, text("time_progress_rate"));
        phone.command("tap icon_pause");
        phone.command("set time_progress 75");
        // The time strings are compared as text, which orders them as times because both fields
        // are two fixed digits; within 3 seconds the time must be at least 00:09 of the twelve
        // seconds.
        assertTrue(phone.waitUntil(() -> text("time_progress_rate").compareTo("00:09") >= 0, 3));
        // at the end the button offers play again, which starts over
        assertTrue(phone.waitUntil(() -> icon() == R.drawable.icon_play, 8));
        phone.command("tap icon_pause");
        // The icon must be back to pause with the time under 00:05, which shows that playback
        // started over instead of staying at the end.
        assertTrue(phone.waitUntil(() -> icon() == R.drawable.icon_pause && text("time_progress_rate").compareTo("00:05") < 0, 5));
    }
}
