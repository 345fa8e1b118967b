package host;

import com.jalmeno.n3.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (host part, not a test: `mvn -B test` leaves it out). It readies the host, puts the
 * engraver stand-in in range, starts the server stand-in, launches MainActivity as Android would, runs the main looper in
 * real time for -Dseconds (30 by default), and prints what the screen shows whenever it changes.
 *
 *     mvn -B test -Dtest=host.Start -Dseconds=30
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Host.prepare();
        WebServer server = Host.serve();
        MainActivity activity = Host.start();
        long seconds = Long.getLong("seconds", 30);
        String shown = "";
        for (long ms = 0; ms <= seconds * 1000; ms += 100) {
            String screen = Host.screen(activity);
            if (!screen.equals(shown)) {
                System.out.printf("--- %.1f s%n%s", ms / 1000.0, screen);
                shown = screen;
            }
            Host.run(100);
        }
        Host.stop(activity);
        server.stop();
    }
}
