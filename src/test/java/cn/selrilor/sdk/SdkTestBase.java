/*
 * Base for the SDK's Robolectric tests. Before each test it clears the SDK's static and singleton
 * state and starts a fresh PlatformServer on a free local port. It saves that URL as the "server"
 * preference and builds a plain Activity in the game's role. The listener records each callback
 * into events as one string, which is what tests assert on. SDK network calls run on background
 * threads while the main looper is paused, so waitFor and advance alternate looper idling with
 * real sleeps. openStarted turns an intent the SDK started into a live HucnActivity.
 */
package cn.selrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.biz.ser.HUCNMonitor;
import cn.selrilor.applib.https.NetUtil;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.utils.PreferenceUtils;
import cn.selrilor.sdk.utils.RunningProcess;
import cn.selrilor.sdk.view.FloatView;
import cn.selrilor.stub.PlatformServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the stand-in, points the SDK at it and plays the game's part; helpers to drive the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * A new server per test, stopped in stopServer so threads and ports don't pile up.
     */
    protected PlatformServer server;
    /**
     * The plain Activity handed to every SDK call that expects the game's activity.
     */
    protected Activity game;
    /** What the game was told: "login:<userId>:<sign>:<timestamp>", "exit", "cancel". */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Each callback appends exactly one string, so tests can compare the whole list, order
     * included.
     */
    protected final HUCNSDkListener listener = new HUCNSDkListener() {
        public void LoginSuccess(String userId, String sign, String timestamp) {
            events.add("login:" + userId + ":" + sign + ":" + timestamp);
        }

        public void exitApp() {
            events.add("exit");
        }

        public void cancelLogin() {
            events.add("cancel");
        }
    };

    @Before
    public void startServer() throws Exception {
        // the SDK keeps its state in statics, which outlive a test in Robolectric's sandbox
        setStatic(HUCNSdk.class, "instance", null);
        setStatic(HUCNSdk.class, "currentActivity", null);
        setStatic(HUCNSdk.class, "mScreenObserver", null);
        setStatic(FloatView.class, "instance", null);
        setStatic(HUCNMonitor.class, "instance", null);
        // running is an instance field of the RunningProcess singleton, so it is reset on
        // getInstance() rather than through setStatic.
        Field running = RunningProcess.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(RunningProcess.getInstance(), false);
        // Clearing the config matters because init() waits for getConfig() to become non-null
        // again; a leftover config would end that wait at once.
        NetUtil.getInstance().setCc(null);
        HUCNDataCenter.getInstance().setConfig(null);
        HUCNDataCenter.getInstance().setIRecharge(null);

        server = PlatformServer.start();
        // fillConfig puts three pop-up ads in the config; an empty list here means the init answer
        // carries none.
        server.config.put("popAdvList", new ArrayList<>());
        // Must come after start: the URL carries the port the server picked when it bound port 0.
        useServer(server.url());
        // setup() takes the activity through create, start and resume.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Uses a null receiver because the field is static; a renamed field throws
     * NoSuchFieldException and fails setup.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the test-settings screen saves. */
    protected static void useServer(String url) {
        PreferenceUtils.init(app());
        PreferenceUtils.getInstance().SetSettingString("server", url);
    }

    /** Init and onResume as a game calls them, until the SDK holds the config. */
    protected void init() {
        // Init, then onResume, as a game calls them. The config arrives only when the server's
        // answer has been handled on the main looper.
        HUCNSdk.Init(game, listener);
        HUCNSdk.onResume(game);
        waitFor(() -> HUCNDataCenter.getInstance().getConfig() != null);
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        // 500 rounds of 20 ms looper time plus a 20 ms real sleep give about 10 s of each. Idling
        // before each check lets main-thread work that was posted by background threads run. The
        // sleep gives those threads real time, since the paused looper's clock moves only here.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        // Fails the test instead of letting it hang.
        throw new AssertionError("condition not reached");
    }

    /** Lets ms of looper time pass, in steps, with background work going on. */
    protected static void advance(long ms) {
        // Rounds up to whole 100 ms steps: advance(250) runs three steps, 300 ms of looper time.
        // Each step also sleeps 5 ms for background threads.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(5);
        }
        // Runs whatever is now due without moving the clock further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Turns an interrupt into a test failure; the thread's interrupt flag is not restored.
            throw new AssertionError(e);
        }
    }

    /** The next activity the SDK started. */
    protected static Intent nextStarted() {
        // Idles first so a startActivity posted to the main looper has happened.
        // getNextStartedActivity consumes the intent, so each call returns the next one, or null
        // when none is left.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Starts the HucnActivity that the SDK asked for, as the system would. */
    protected static HucnActivity openStarted() {
        Intent intent = nextStarted();
        // Null from nextStarted ends here in a NullPointerException rather than in this assertion.
        assertEquals(HucnActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the activity with the SDK's own intent so its extras reach it.
        HucnActivity activity = Robolectric.buildActivity(HucnActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The shown view whose text is exactly text. */
    protected static View findText(View root, String text) {
        // Depth-first, children in order; the first match wins. Text must match in full, and
        // isShown skips views that are hidden themselves or under a hidden parent.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())
                && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static void clickText(View root, String text) {
        View view = findText(root, text);
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        view.performClick();
        // Idles so work the click posted has run before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void clickText(Dialog dialog, String text) {
        // A dialog's views live in its own window, so the search starts at that window's decor
        // view.
        clickText(dialog.getWindow().getDecorView(), text);
    }

    /** Registers straight at the stand-in, as another device would have. */
    protected void registerAtServer(String name, String password) throws Exception {
        // POSTs a JSON body to the server's "user" path. The assertion expects 200, which it
        // answers only for a non-empty name and password that is not yet registered.
        HttpURLConnection conn = (HttpURLConnection) new URL(server.url() + "user").openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("{\"name\":\"" + name + "\",\"password\":\"" + password + "\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
    }
}
