/*
 * Drives the example game under Robolectric against a PlatformServer started by the test, and
 * prints what a player would see. run points the SDK's saved "server" setting at that server and
 * plays two starts, clearing the SDK singleton in between so the second start behaves like a new
 * process over the same saved files and settings. play advances the main looper in small steps,
 * prints each new dialog, closes pop-up ads and stops at the first started activity; print and
 * collect turn a view tree into text lines.
 */
package cn.selrilor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.utils.PreferenceUtils;
import cn.selrilor.stub.PlatformServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the example game on Robolectric against the stand-in server and prints each screen it
 * reaches: the logo, the pop-up ads (closed as a player would), then the login page.
 * Run: mvn -B test -Dtest=ExampleLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() {
        PlatformServer server = PlatformServer.start();
        try {
            PreferenceUtils.init(RuntimeEnvironment.getApplication());
            // what the test-settings screen saves: the server to use
            PreferenceUtils.getInstance().SetSettingString("server", server.url());
            System.out.println("== stand-in server at " + server.url());
            play("first start (nothing cached yet)");
            restartProcess();
            play("second start (start logo and ads cached)");
        } finally {
            // Runs even when a play throws, so the server is stopped in every case.
            server.stop();
        }
    }

    /** The SDK lives in statics; a new process of the game starts without them. */
    private static void restartProcess() {
        try {
            java.lang.reflect.Field instance = cn.selrilor.sdk.HUCNSdk.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // Only the static instance field is reset; preferences and files written during the
            // first start stay, so the second start sees what the first one cached.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void play(String title) {
        System.out.println("\n==== " + title);
        // setup() runs create, start and resume, so HUCNSdk.Login and HUCNSdk.onResume have
        // already been called before anything is printed.
        Activity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        print("game", game.getClass().getSimpleName(), game.getWindow().getDecorView());
        List<Dialog> seen = new ArrayList<>();
        // Up to 600 steps of 50 ms of main-looper time, about 30 seconds in all; the short real
        // sleep after each step gives background threads time to post their results back to the
        // main looper.
        for (int step = 0; step < 600; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // A dialog is printed and handled once, the first time it is seen showing; seen
                // keeps it from being printed or closed again on later steps.
                if (d.isShowing() && !seen.contains(d)) {
                    seen.add(d);
                    // A dialog counts as the start logo when its view tree holds a hucn_logo_iv
                    // view; every other dialog is reported as a pop-up ad.
                    boolean logo = d.getWindow().getDecorView().findViewById(
                            game.getResources().getIdentifier("hucn_logo_iv", "id", game.getPackageName())) != null;
                    print("dialog", logo ? "start logo" : "pop-up ad", d.getWindow().getDecorView());
                    View close = d.getWindow().getDecorView().findViewById(
                            game.getResources().getIdentifier("hucn_pop_close_layout2", "id", game.getPackageName()));
                    if (close != null && close.isShown()) {
                        System.out.println("   (the player closes this ad)");
                        close.performClick();
                    }
                }
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                // The first activity the game starts ends this play; it is built as HucnActivity
                // from the recorded Intent, whatever component that Intent names.
                HucnActivity page = Robolectric.buildActivity(HucnActivity.class, next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                Fragment fragment = page.getFragmentManager().findFragmentById(android.R.id.content);
                print("activity", "HucnActivity / " + fragment.getClass().getSimpleName(), page.getWindow().getDecorView());
                return;
            }
        }
        System.out.println("(no page opened)");
    }

    private static void print(String kind, String name, View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("-- " + kind + ": " + name);
        for (String t : texts) {
            System.out.println("   " + t);
        }
    }

    /**
     * Walks the tree depth first, parent before children, skipping a view that is not shown along
     * with its whole subtree. Buttons and edit fields are TextViews, so they report their text, or
     * their hint when the text is empty; image views report their resource entry name, or just
     * "image " when they have no id.
     */
    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String kind = view.getClass().getSimpleName();
            if (tv.getText().length() > 0) {
                texts.add(kind + ": " + tv.getText());
            } else if (tv.getHint() != null) {
                texts.add(kind + " (hint): " + tv.getHint());
            }
        } else if (view instanceof android.widget.ImageView) {
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            texts.add("image " + id);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
