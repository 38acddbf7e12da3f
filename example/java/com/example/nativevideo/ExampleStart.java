/*
 * Runs one JUnit test under Robolectric that starts MainActivity against a local AdServer, drives
 * it the way a user and a device would, and prints each stage along with the filtered log lines.
 * The steps run in a fixed order: wait for the ad list, give every video view a surface, scroll so
 * the visible videos play to their end, tap the web and app ads, open the first video full screen,
 * then print what the server recorded. Real-time sleeps let the plug-in's background threads
 * progress, while idle calls run the main looper's queued work and advance its clock.
 */
package com.example.nativevideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.ads.ADActivity;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.comm.plugin.o.mediacontroller.PlaybackEvents;

import adserver.AdServer;

import java.io.File;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The example's start: runs MainActivity under Robolectric, as a device would run it, against the
 * stand-in ad server, and prints what it does. Run it with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {

    /**
     * JUnitCore lets the example start from a plain main method; each failure's stack trace is
     * printed, then the process exits with 0 when the test passed and 1 otherwise.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(ExampleStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(new File(System.getProperty("example.ads", "example/ads.json")), 0);
        server.start();
        // Prints the example's and the plug-in's log lines.
        ShadowLog.stream = new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                // ShadowLog writes lines as type/tag: message, so this keeps only lines tagged
                // example (MainActivity.TAG) or GDTLogger.
                if (line.contains("/example:") || line.contains("/GDTLogger:")) {
                    super.println(line);
                }
            }
        };
        // Every video lasts 10 s and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        try {
            say("Starting the example against the ad server at " + server.address());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                    new Intent().putExtra("adServer", server.address())).setup().get();
            // MainActivity fills ads only when its load event arrives, so this polls until the
            // list is non-empty.
            waitFor(() -> !activity.ads.isEmpty());

            say("The list shows its ads; a device now gives each video view its surface");
            for (int i = 0; i < activity.listView.getChildCount(); i++) {
                giveSurface((ViewGroup) activity.listView.getChildAt(i));
            }
            idle(Duration.ofMillis(100));

            say("The list scrolls: the videos in view play, and run to their end");
            // Scrolling makes the list call MainActivity's onScroll, which calls play on every
            // visible video ad; the 11 s idle outlasts the 10 s length set above, so each started
            // video reaches its end.
            activity.listView.scrollListBy(1);
            idle(Duration.ofSeconds(11));

            say("Scrolling to the end of the list and tapping the web ad and the app ad");
            activity.listView.setSelection(3);
            idle(Duration.ofMillis(100));
            item(activity, 3).performClick();
            item(activity, 2).performClick();
            // AdClickHelper shows a dialog only when the app is not installed and the action's
            // flag for the current network asks to confirm; when none is showing, nothing is
            // pressed.
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            if (confirm != null && confirm.isShowing()) {
                say("Confirming the download");
                confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            // Downloads and tracking pings run on their own threads, so real time must pass before
            // the looper is idled again.
            Thread.sleep(500);
            idle(Duration.ofMillis(100));

            say("Tapping the full-screen button of the first video");
            activity.listView.setSelection(0);
            idle(Duration.ofMillis(100));
            ViewGroup mediaView = findMediaView((ViewGroup) item(activity, 0));
            // Taps the view with id 3 inside the MediaView's second child; the code then expects
            // that click to have started an activity, whose intent it reads back from the shadow
            // application to build ADActivity.
            mediaView.getChildAt(1).findViewById(3).performClick();
            Intent fullScreen = shadowOf(activity.getApplication()).getNextStartedActivity();
            ADActivity adActivity = Robolectric.buildActivity(ADActivity.class, fullScreen).setup().get();
            ViewGroup root = (ViewGroup) ((ViewGroup) adActivity.findViewById(android.R.id.content)).getChildAt(0);
            giveSurface(root);
            say("Full screen shows the action button \"" + ((TextView) root.getChildAt(3)).getText() + "\"");
            idle(Duration.ofSeconds(11));

            Thread.sleep(500);
            say("The ad server recorded:");
            for (String hit : server.hits()) {
                say("  " + hit);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the view tree depth-first and calls onSurfaceTextureAvailable on every PlaybackEvents
     * view, with a new SurfaceTexture and the view's current width and height; other leaf views
     * are skipped.
     */
    private static void giveSurface(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof PlaybackEvents) {
                ((PlaybackEvents) child).onSurfaceTextureAvailable(new SurfaceTexture(0), child.getWidth(), child.getHeight());
            } else if (child instanceof ViewGroup) {
                giveSurface((ViewGroup) child);
            }
        }
    }

    /**
     * A ListView's children are only its laid-out rows, so an adapter position becomes a child
     * index by subtracting the first visible position; e.g. with rows 2 and 3 visible, position 3
     * is child 1. An off-screen position gives null.
     */
    private static View item(MainActivity activity, int position) {
        return activity.listView.getChildAt(position - activity.listView.getFirstVisiblePosition());
    }

    /**
     * Searches only direct children, where createItem places the MediaView, and returns null for
     * an item without one.
     */
    private static ViewGroup findMediaView(ViewGroup item) {
        for (int i = 0; i < item.getChildCount(); i++) {
            if (item.getChildAt(i) instanceof MediaView) {
                return (ViewGroup) item.getChildAt(i);
            }
        }
        return null;
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Each round sleeps 10 ms of real time and then runs the main looper's ready tasks; after 500
     * rounds, about 5 s, it returns even if done never became true.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void say(String line) {
        System.out.println("== " + line);
    }
}
