package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;
import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcTest;

/** Home's test button opens the vertical brightness and colour-temperature control, whose bars follow the finger. */
@RunWith(RobolectricTestRunner.class)
public class BrightnessControlTest {

    @Test
    public void testButtonOpensTheControlWhoseBarsMove() {
        Phone phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
        phone.launch();
        assertTrue(phone.waitUntil(() -> phone.top() instanceof BltcHomeActivity, 5));
        phone.command("tap image_test");
        // The top activity is asserted once rather than polled, so the phone is settled first.
        phone.settle();
        assertTrue(phone.top() instanceof BltcTest);
        assertEquals(50, ((SeekBar) phone.find("seek_bar_brightness")).getProgress());

        // The bars are set to different values, 30 and 80, so reading both back shows that each
        // command reached its own bar and did not change the other.
        phone.command("set seek_bar_brightness 30");
        phone.command("set seek_bar_color_temperature 80");
        assertEquals(30, ((SeekBar) phone.find("seek_bar_brightness")).getProgress());
        assertEquals(80, ((SeekBar) phone.find("seek_bar_color_temperature")).getProgress());
    }
}
