package start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;
import testsupport.Device;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start: Robolectric is the app's host here. It starts the stand-in server on a free
 * port (which points the Cronet stand-in's appconfig host at it), does the device's part that
 * Robolectric leaves undone (testsupport.Device, shared with the job tests: the playback service bound,
 * an AAC decoder, a validated network, audio by the clock, session controls, a task of activities),
 * lets Robolectric create the application from the manifest and launches the manifest's launcher
 * activity as a device would, settles, then writes a PNG of the window and prints the texts it shows.
 *
 * Options (system properties): start.open = an intent URI or deep link opened after start,
 * start.taps = comma-separated steps, each followed by a settle, a PNG and the texts: "id:NAME" or
 * "text:TEXT" taps a view, "type:ID=TEXT" types into the field with that id, "code:ID=EMAIL" types
 * the sign-in code the stand-in server sent to EMAIL, "back" presses the back button, "wait:SECONDS"
 * lets the app run that long; start.out = the folder for the PNGs, start.settle = seconds a settle
 * waits at most.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    private static StubServer server;
    private final Device device = new Device();
    private int shots;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
        server.start(0);
        System.out.println("stand-in server: " + server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new IllegalStateException("the manifest names no launcher activity");
        device.open(launch);
        // After the launch, as on a device: made before it, the service would run the app's start-up work before its first activity.
        Device.playbackService();
        Device.validatedNetwork();
        follow();
        report();
        String open = System.getProperty("start.open", "");
        if (!open.isEmpty()) {
            Intent intent = open.contains("#Intent;") ? Intent.parseUri(open, 0) : new Intent(Intent.ACTION_VIEW, Uri.parse(open));
            if (device.open(intent) == null) throw new IllegalStateException("no activity of the app opens " + open);
            follow();
            report();
        }
        for (String step : System.getProperty("start.taps", "").split(",")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            System.out.println("tap " + step);
            if (step.equals("back")) {
                device.back();
            } else if (step.startsWith("wait:")) {
                run(Duration.ofMillis((long) (1000 * Double.parseDouble(step.substring(5)))));
            } else {
                boolean typing = step.startsWith("type:") || step.startsWith("code:");
                String target = typing ? "id:" + step.substring(5, step.indexOf('=')) : step;
                View view = device.getTop() == null ? null : find(root(), target);
                if (view == null) throw new IllegalStateException("no view to tap: " + step);
                if (!typing) {
                    tap(view);
                } else {
                    String text = step.substring(step.indexOf('=') + 1);
                    if (step.startsWith("code:") && (text = server.codeSentTo(text)) == null) {
                        throw new IllegalStateException("the stand-in server sent no code: " + step);
                    }
                    ((TextView) view).setText(text);
                }
            }
            follow();
            report();
        }
    }

    /** Settles, and does what the app asked meanwhile (activities started and finished) as the system would, until it asks nothing more. */
    private void follow() throws Exception {
        settle();
        while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                || (device.getTop() != null && device.getTop().get().isFinishing())) {
            device.follow();
            settle();
        }
    }

    /** Runs the main looper while the background work answers: until it stays idle for a second, bounded. */
    private static void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 1000L * Long.getLong("start.settle", 20);
        int idleRounds = 0;
        while (idleRounds < 10 && System.currentTimeMillis() < end) {
            idleRounds = looper.isIdle() ? idleRounds + 1 : 0;
            looper.idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** Lets the app run for the time given, the main looper's clock with it. */
    private static void run(Duration time) throws InterruptedException {
        for (long ms = 0; ms < time.toMillis(); ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return device.getTop().get().getWindow().getDecorView();
    }

    private void report() throws Exception {
        if (device.getTop() == null) {
            System.out.println("screen: the app has no activity left");
            return;
        }
        Activity activity = device.getTop().get();
        View root = root();
        File dir = new File(System.getProperty("start.out", "target/start")).getAbsoluteFile();
        dir.mkdirs();
        File png = new File(dir, "screen-" + (shots++) + ".png");
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        if (root != window) {
            Canvas canvas = new Canvas(bitmap);
            canvas.translate((window.getWidth() - root.getWidth()) / 2f, (window.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + activity.getClass().getName() + (root != window ? " with a dialog" : "") + ": " + png);
        StringBuilder texts = new StringBuilder();
        texts(root, texts);
        System.out.print(texts);
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append("  ").append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }

    private View find(View view, String tap) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (tap.startsWith("id:")) {
            int id = view.getResources().getIdentifier(tap.substring(3), "id", view.getContext().getPackageName());
            if (id != 0 && view.getId() == id) return view;
        } else if (tap.startsWith("text:") && view instanceof TextView
                && tap.substring(5).contentEquals(((TextView) view).getText())) {
            return clickable(view);
        } else if (view.getContentDescription() != null && tap.substring(tap.indexOf(':') + 1).contentEquals(view.getContentDescription())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), tap);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A row of a list (an alert's items, say) is tapped through its list, as a finger would. */
    private static void tap(View view) {
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        view.performClick();
    }

    /** A text's nearest clickable ancestor (or its row in a list) takes the tap, as a finger on that text would. */
    private static View clickable(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable() || v.getParent() instanceof AdapterView) return v;
        }
        return view;
    }
}
