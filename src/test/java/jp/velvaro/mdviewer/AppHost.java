/*
 * main passes the URI to the JUnit run through the app.uri property and turns the run's outcome
 * into the exit code. In run, pump, startedActivities and start work in a loop: each pass idles
 * the looper, then builds every activity the app asked for. The loop ends only after 3 s with no
 * new request. What gets printed and drawn is the latest dialog if it is still showing, otherwise
 * the most recently started activity.
 */
package jp.velvaro.mdviewer;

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
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.velvaro.mdviewer.main.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import storeserver.StoreServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (`./run [URI]`): runs MainActivity in Robolectric, the app's host here, against the
 * store server stand-in on 127.0.0.1 (at the app's store_server_url), with the URI as the intent's
 * data. It runs the main looper until the app settles, starts the activities the app starts,
 * prints the visible text of the screen on top and saves a screenshot (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    public static void main(String[] args) {
        System.setProperty("app.uri", args.length > 0 ? args[0] : "");
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 only when the run passed; failure traces are written to stderr first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only the port is taken from the URL; the server listens there so the app's own requests
        // reach it.
        int port = Uri.parse(app.getString(R.string.store_server_url)).getPort();
        StoreServer server = new StoreServer(new File("stubs/server/data")).start(port);
        String uri = System.getProperty("app.uri", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (!uri.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        Activity top = start(new Intent(intent).setClass(app, MainActivity.class));
        // quiet is reset whenever an activity is started, so the loop ends 3 s after the last
        // start; a start at 2 s stretches it to 5 s.
        for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 3000; ) {
            // With a condition that is already true, pump does exactly one 50 ms step per pass.
            pump(() -> true);
            for (Intent next : startedActivities(app)) {
                quiet = System.currentTimeMillis();
                Activity started = start(next);
                // An intent that could not be built keeps the previous top activity.
                top = started != null ? started : top;
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
        System.out.println("== " + (screen == top.getWindow().getDecorView() ? top.getClass().getSimpleName() : "dialog"));
        printText(screen);
        // Math.max keeps a view with no size from asking createBitmap for a zero-pixel bitmap,
        // which it rejects.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
        server.stop();
    }

    /** Runs the main looper and its clock in steps until the condition holds (20 s at most). */
    public static void pump(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Each step moves the looper clock 50 ms ahead and then sleeps 10 ms of real time; the
        // do-while always takes at least one step.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
    }

    /** The activities started since the last call, in the order they were started. */
    public static List<Intent> startedActivities(Application app) {
        List<Intent> started = new ArrayList<>();
        // Each intent taken goes in front of those already taken, reversing the order
        // getNextStartedActivity hands them out.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(0, next);
        }
        return started;
    }

    /** Starts an activity of this build; other intents (a browser page) are only named. */
    private static Activity start(Intent intent) {
        try {
            // An implicit intent such as a browser link has no component, and the
            // NullPointerException it causes is caught just like a class missing from the
            // classpath.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("-> " + type.getSimpleName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (NullPointerException | ClassNotFoundException e) {
            System.out.println("-> (not in this build) " + intent);
            return null;
        }
    }

    /**
     * A WebView is checked before visibility, so even a hidden one prints its last loaded URL;
     * other hidden views are skipped, a TextView with text prints it, and other groups are walked
     * in child order.
     */
    private static void printText(View view) {
        if (view instanceof WebView) {
            System.out.println("[web page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        } else if (!view.isShown()) {
            return;
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
