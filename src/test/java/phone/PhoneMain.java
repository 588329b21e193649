// The phone's start: run by the README's start command through JUnitCore, inside Robolectric, which creates the
// manifest's Application. It launches the launcher activity, then reads one command a line from standard input
// and prints the screen after each; between commands the app's clock follows the wall clock.
package phone;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneMain {
    private static final String END = "\u0000end";

    @Test
    public void run() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (java.io.IOException ignored) {
                // standard input closed
            }
            lines.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        File[] old = new File("target/screens").listFiles();
        if (old != null) for (File f : old) f.delete();
        Phone phone = new Phone(System.out);
        phone.launch();
        phone.waitFor(0.3);
        phone.print();
        while (true) {
            String line = lines.poll(100, TimeUnit.MILLISECONDS);
            phone.tick();
            if (line == null) continue;
            if (line.equals(END)) break;
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                phone.command(line);
            } catch (RuntimeException ex) {
                System.out.println("(" + ex + ")");
            }
            phone.waitFor(0.3);
            phone.print();
        }
    }
}
