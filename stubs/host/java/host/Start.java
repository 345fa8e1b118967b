package host;

import com.jalmeno.n3.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (host part, not a test: `mvn -B test` leaves it out). It readies the host, puts the
 * engraver stand-in in range, starts the server stand-in, launches MainActivity as Android would,
 * runs the main looper in real time for -Dseconds (30 by default), and prints what the screen
 * shows whenever it changes. The engraver's state can be set:
 * -Dengraver.width / .height (work area in mm), .model, .temperature, .blockState (1 tilted,
 * 2 homing needed, 8 homing failed, 16 door ajar), .workState (0 idle, 1 paused, 17 working),
 * .handshake=false (leave it unanswered), .dropAt (seconds after which the link drops).
 *
 *     mvn -B test -Dtest=host.Start -Dseconds=30
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static float number(String name, float otherwise) {
        return Float.parseFloat(System.getProperty("engraver." + name, String.valueOf(otherwise)));
    }

    @Test
    public void run() throws Exception {
        Engraver engraver = Host.prepare();
        engraver.workWidth = number("width", engraver.workWidth);
        engraver.workHeight = number("height", engraver.workHeight);
        engraver.model = (byte) number("model", engraver.model);
        engraver.temperature = (byte) number("temperature", engraver.temperature);
        engraver.blockState = (byte) number("blockState", 0);
        engraver.workState = (byte) number("workState", 0);
        engraver.answerHandshake = !"false".equals(System.getProperty("engraver.handshake"));
        long dropAt = (long) (number("dropAt", -1) * 1000);
        WebServer server = Host.serve();
        MainActivity activity = Host.start();
        long seconds = Long.getLong("seconds", 30);
        String shown = "";
        for (long ms = 0; ms <= seconds * 1000; ms += 100) {
            if (ms == dropAt) engraver.dropLink();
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
