package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalmeno.n3.Global;
import com.jalmeno.n3.MainActivity;
import com.jalmeno.n3.R;
import com.jalmeno.n3.activity.BaseActivity;
import com.jalmeno.n3.activity.MyApplication;
import com.jalmeno.n3.ble.CommandSender;
import com.jalmeno.tools.WebUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Timer;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Host part (Robolectric), not app code: readies the Android host as a phone would be (Bluetooth
 * on, the BLE feature, the permissions the app asks for granted), puts the engraver stand-in in
 * range, launches MainActivity as Android does, runs the main looper in step with real time, and
 * reads what the screen shows. The start (Start) and the tests use it.
 */
public final class Host {
    public static final String ENGRAVER_NAME = "NEJE N3 stand-in";
    public static final String ENGRAVER_ADDRESS = "00:11:22:33:44:55";
    private static final long STEP_MS = 20;

    private Host() {
    }

    /** The host as a phone with Bluetooth on, and the engraver stand-in in range. */
    public static Engraver prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = adapter();
        shadowOf(adapter).setEnabled(true);
        // Static state lives on in this JVM from an earlier run: a write the earlier looper never
        // confirmed would keep the sender busy for ever.
        Field busy = CommandSender.class.getDeclaredField("busy");
        busy.setAccessible(true);
        busy.setBoolean(CommandSender.getInstance(), false);
        Field queue = CommandSender.class.getDeclaredField("commands_queue");
        queue.setAccessible(true);
        ((java.util.List<?>) queue.get(CommandSender.getInstance())).clear();
        // FileProvider keeps the roots it found for the first run's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        Global.mBluetoothAdapter = null;
        BaseActivity.fileEdit_1 = null;
        BaseActivity.device = null;
        MyApplication.netImageList.clear();
        return new Engraver(adapter, ENGRAVER_NAME, ENGRAVER_ADDRESS);
    }

    /** The server stand-in on a copy of stubs/host/server, with the app's addresses pointed at it. */
    public static WebServer serve() throws IOException {
        Path shipped = Paths.get("stubs/host/server");
        Path copy = Files.createTempDirectory("server");
        try (Stream<Path> files = Files.walk(shipped)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (!p.equals(shipped)) Files.copy(p, copy.resolve(shipped.relativize(p).toString()));
            }
        }
        WebServer server = new WebServer(copy.toFile());
        WebUtil.configUrl = server.url(WebServer.CONFIG);
        WebUtil.galleryUrl = server.url(WebServer.GALLERY_PAGE);
        return server;
    }

    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** MainActivity launched from the launcher, as Android starts the app. */
    public static MainActivity start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** MainActivity started and connected, once the first poll has brought the work area. */
    public static MainActivity startConnected() throws InterruptedException {
        MainActivity activity = start();
        if (!runUntil(8000, () -> BaseActivity.device != null && BaseActivity.device.nejeInfo.sizeInPixel != null)) {
            throw new AssertionError("the app did not connect to the engraver stand-in");
        }
        return activity;
    }

    /**
     * The host's part when an activity starts another for a result: takes the started intent
     * and builds that activity from it, as Android would.
     */
    public static <T extends Activity> T open(Activity caller, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        if (started == null || !type.getName().equals(started.intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + (started == null ? null : started.intent));
        }
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** The host's part when a started activity finishes: its result goes back to the caller. */
    public static void giveBack(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Runs the main looper for ms of its clock, in step with real time. */
    public static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += STEP_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            Thread.sleep(STEP_MS);
        }
    }

    /** Runs until the condition holds, for at most maxMs; tells whether it held. */
    public static boolean runUntil(long maxMs, BooleanSupplier condition) throws InterruptedException {
        for (long t = 0; t < maxMs; t += STEP_MS) {
            if (condition.getAsBoolean()) return true;
            run(STEP_MS);
        }
        return condition.getAsBoolean();
    }

    /** The dialog shown last that is still showing, or null. */
    public static Dialog topDialog() {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) top = d;
        return top;
    }

    public static String title(Dialog dialog) {
        CharSequence title = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle() : null;
        return title == null ? "" : title.toString();
    }

    /** What the screen shows: title, state, temperature, time, progress, and each open dialog. */
    public static String screen(MainActivity activity) {
        StringBuilder s = new StringBuilder();
        s.append("title: ").append(activity.getTitle()).append('\n');
        s.append(text(activity, R.id.textViewSTATE)).append(" | ").append(text(activity, R.id.textViewTemperature))
                .append(" | ").append(text(activity, R.id.textViewTimeCost)).append(" | progress ")
                .append(((ProgressBar) activity.findViewById(R.id.progressBarCarvingProgress)).getProgress()).append("%\n");
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            s.append("dialog: ").append(title(d));
            if (d instanceof AlertDialog) {
                CharSequence message = shadowOf((AlertDialog) d).getMessage();
                if (message != null && message.length() > 0) s.append(" - ").append(message);
            }
            ListView list = find(d.getWindow().getDecorView(), ListView.class);
            if (list != null && list.getAdapter() != null) {
                s.append(" [");
                for (int i = 0; i < list.getAdapter().getCount(); i++) s.append(i == 0 ? "" : ", ").append(list.getAdapter().getItem(i));
                s.append(']');
            }
            s.append('\n');
        }
        s.append("cloud pictures: ").append(MyApplication.netImageList.size()).append('\n');
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) s.append("last toast: ").append(toast).append('\n');
        return s.toString();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Stops the activity's timers and its worker threads, which would otherwise post into a later
     * run in this JVM (a connect round still waiting when a test ends posts its search later).
     * What they post before they end stays in this run's looper, which Robolectric discards.
     */
    public static void stop(MainActivity activity) throws Exception {
        for (String name : new String[]{"timerCheckConnection", "TimerRequestHeartHeat"}) {
            Field f = MainActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            Timer timer = (Timer) f.get(activity);
            if (timer != null) timer.cancel();
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t != Thread.currentThread() && Stream.of(t.getStackTrace())
                    .anyMatch(frame -> frame.getClassName().startsWith(MainActivity.class.getName()))) {
                t.interrupt();
                t.join(2000);
            }
        }
    }
}
