/*
 * Each Robolectric test starts with the example ads file served over a local AdServer, the SDK's
 * "adServer" setting pointed at that server, the manager initialised with APP_ID, and a plain
 * activity to host views. The loader's callback appends every ADEvent to events and its thread
 * check to onMain, so load reads its result at the index the list had before the call. Helpers
 * bind an ad to a 300 px wide MediaView and run the main looper. They also poll for work done off
 * the main thread, and hits filters the requests the server recorded, which tests use as proof of
 * network calls.
 */
package com.qq.e.comm.plugin.nativead;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.widget.FrameLayout;

import com.qq.e.ads.nativ.MediaListener;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.comm.adevent.ADEvent;
import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.plugin.o.mediacontroller.MediaController;
import com.qq.e.comm.plugin.o.mediacontroller.PlaybackEvents;

import adserver.AdServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Runs each test against the stand-in ad server with the example's ads, in an activity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {
    static final String APP_ID = "100001";
    static final String POS_ID = "8020001";

    AdServer server;
    Application app;
    Activity activity;
    /** Events of the ad loader, and whether each came on the main thread. */
    final List<ADEvent> events = new ArrayList<>();
    final List<Boolean> onMain = new ArrayList<>();
    /** Names of the MediaListener calls. */
    final List<String> media = new ArrayList<>();
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Example ads file for every test. Tests that need other ads call serve again, which stops
        // this server first.
        serve(new File("example/ads.json"));
        app = RuntimeEnvironment.getApplication();
        GDTADManager.getInstance().initWith(app, APP_ID);
        // Every media source reports a 10000 ms duration and prepares with no delay, so
        // idle(10000) plays any video to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Players are collected in creation order, so players.get(0) is the player of the first
        // video a test bound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void serve(File ads) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new AdServer(ads, 0);
        server.start();
        // Later loads and reports reach the new server only because this setting is replaced.
        // Otherwise they would keep going to the stopped server's address.
        GDTADManager.getInstance().getSM().setDEVCodeSetting("adServer", server.address());
    }

    void serve(String ads) throws Exception {
        // serve(String) writes the JSON to a temporary file first, because the server is built
        // from a file.
        File file = File.createTempFile("ads", ".json");
        Files.write(file.toPath(), ads.getBytes("UTF-8"));
        serve(file);
    }

    NativeMediaAD loader() {
        return new NativeMediaAD(app, APP_ID, POS_ID, event -> {
            events.add(event);
            // Compares the callback's looper with the main looper, so tests can assert that each
            // event arrived on the main thread.
            onMain.add(Looper.myLooper() == Looper.getMainLooper());
        });
    }

    /** Loads n ads as the example does, and waits for them. */
    List<AdType> load(int n) {
        return load(loader(), n);
    }

    @SuppressWarnings("unchecked")
    List<AdType> load(NativeMediaAD loader, int n) {
        // Taken before loadAd, so the wait looks only for the event this call produces.
        int before = events.size();
        loader.loadAd(n);
        waitFor(() -> events.size() > before);
        // Assumes that the next event is the success event, whose first parameter is the ad list;
        // a failure event carries an error code there instead.
        return (List<AdType>) events.get(before).getParas()[0];
    }

    /** Shows a MediaView of the given height, binds the ad to it, and gives the video its surface. */
    MediaView bind(AdType ad, boolean controls, int height) {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        MediaView mediaView = new MediaView(activity);
        root.addView(mediaView, new FrameLayout.LayoutParams(300, height));
        // Every MediaListener call, whatever its method, adds the method's name to media, so tests
        // compare call order as a list of names.
        ad.setMediaListener((MediaListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MediaListener.class}, (proxy, method, args) -> media.add(method.getName())));
        ad.bindView(mediaView, controls);
        // Runs the work that bindView posts before the video child is looked up.
        idle(0);
        // The video only gets a surface for its player through this callback; without it the
        // following idle would not prepare playback.
        video(mediaView).onSurfaceTextureAvailable(new SurfaceTexture(0), 300, height);
        idle(0);
        return mediaView;
    }

    static PlaybackEvents video(MediaView mediaView) {
        // bind leaves the video view at index 0 and the controller at index 1.
        return (PlaybackEvents) mediaView.getChildAt(0);
    }

    static MediaController controller(MediaView mediaView) {
        return (MediaController) mediaView.getChildAt(1);
    }

    static void idle(long millis) {
        // Advances the main looper's clock by millis and runs each task that falls due. For
        // example, 3000 ms hides a shown controller.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits up to 10 s for work off the main thread, running the main looper meanwhile. */
    static void waitFor(BooleanSupplier done) {
        // 1000 rounds of 10 ms give the 10 s limit, and idle(0) in each round delivers callbacks
        // that background work posted to the main thread.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(0);
        }
        // Checked once more, so a condition first met in the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The ad server's hits on paths starting with prefix. */
    List<String> hits(String prefix) {
        // Request paths with their queries, in order of arrival.
        return server.hits().stream().filter(hit -> hit.startsWith(prefix)).collect(Collectors.toList());
    }
}
