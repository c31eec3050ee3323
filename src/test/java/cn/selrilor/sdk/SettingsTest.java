/*
 * Covers three screens and helpers outside the login flow. The settings page saves a game, channel
 * and server as preferences, which NetUtil and the next Init read. The logo page shows a default
 * background until init has downloaded and cached the start logo. ShakeListener turns
 * accelerometer readings into up and down reports. open builds a HucnActivity straight from an
 * intent whose "module" extra names the page by its fragment TAG.
 */
package cn.selrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ImageView;
import android.widget.Spinner;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.constants.URLs;
import cn.selrilor.applib.https.NetUtil;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.utils.PreferenceUtils;
import cn.selrilor.sdk.fragment.LogoFragment;
import cn.selrilor.sdk.fragment.SettingFragment;
import cn.selrilor.sdk.utils.ShakeListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class SettingsTest extends SdkTestBase {

    /**
     * Unlike openStarted, no SDK call asked for this activity; 100 ms of looper time lets the page
     * settle.
     */
    private static HucnActivity open(String module) {
        Intent intent = new Intent(app(), HucnActivity.class).putExtra("module", module);
        HucnActivity activity = Robolectric.buildActivity(HucnActivity.class, intent).setup().get();
        advance(100);
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static <T> T view(HucnActivity activity, String id) {
        return (T) activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    @Test
    public void savedSettingsPickTheServerAndTheNextInitSendsAppAndChannel() throws Exception {
        // a new process: nothing has called PreferenceUtils.init or Init yet
        java.lang.reflect.Field prefs = PreferenceUtils.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        // Clearing the static makes the settings page start with PreferenceUtils not yet set up.
        prefs.set(null, null);
        HucnActivity settings = open(SettingFragment.TAG);
        Spinner games = view(settings, "hucn_games_tv");
        Spinner channels = view(settings, "hucn_channel_tv");
        Spinner servers = view(settings, "hucn_server_tv");
        assertEquals(2, games.getCount());
        assertEquals(3, channels.getCount());
        assertEquals("http://server.example/", servers.getItemAtPosition(0));
        games.setSelection(1);
        channels.setSelection(1);
        servers.setSelection(1);
        // Lets the spinners' selection callbacks run before Save is pressed.
        advance(100);
        clickText(settings.getWindow().getDecorView(), "保存");
        assertEquals("保存成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // The game preference stores the selected item itself.
        assertEquals(games.getItemAtPosition(1), PreferenceUtils.getInstance().getSettingString("game", null));
        // initServerUrl takes the saved server into URLs.SERVER, here the second entry.
        NetUtil.initServerUrl();
        assertEquals("http://server2.example/", URLs.SERVER);
        // the stand-in stands for that server here
        PreferenceUtils.getInstance().SetSettingString("server", server.url());
        init();
        // Only the server key was overwritten, so the saved game and channel still reach the init
        // request: item 1 gives appId "1002", channelId "2" and that channel's name.
        assertEquals("1002", server.inits.get(0).get("appId"));
        assertEquals("2", server.inits.get(0).get("channelId"));
        assertEquals("应用商店", server.inits.get(0).get("channelName"));
    }

    @Test
    public void logoPageShowsTheCachedLogoOrTheDefaultAndKeepsBack() {
        PreferenceUtils.init(app());
        HucnActivity first = open(LogoFragment.TAG);
        ImageView logo = view(first, "hucn_logo_iv");
        // Before any init nothing is cached: no image, only the default background.
        assertNull(logo.getDrawable());
        assertNotNull(logo.getBackground());
        first.onBackPressed();
        // Back on the logo page leaves the activity open.
        assertFalse(first.isFinishing());

        init();
        // Init downloads the config's start logo to the path that FileNameGenerator derives from
        // "startlogo"; the wait ends once that file exists.
        waitFor(() -> new java.io.File(cn.selrilor.applib.utils.FileHelper.getInstance(app())
                .getImagePath(new cn.selrilor.applib.utils.FileNameGenerator().generate("startlogo"))).isFile());
        ImageView cached = view(open(LogoFragment.TAG), "hucn_logo_iv");
        // A page opened after the download shows a bitmap rather than the default.
        assertEquals(BitmapDrawable.class, cached.getDrawable().getClass());
    }

    @Test
    public void turningTheDeviceOverReportsOnceEachWay() {
        List<String> flips = new ArrayList<>();
        ShakeListener shake = ShakeListener.newInstance(app());
        shake.setOnShakeListener(new ShakeListener.OnShakeListener() {
            public void goUp() {
                flips.add("up");
            }

            public void goDown() {
                flips.add("down");
            }
        });
        SensorManager sensors = (SensorManager) app().getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added to the shadow SensorManager before start() registers the
        // listener.
        shadowOf(sensors).addSensor(sensor);
        shake.start();
        // The z value goes from 9.8 to -9.8 and back to a positive value, with tilted readings in
        // between. The expected list allows exactly one goUp followed by one goDown, so a repeated
        // or missing report fails the test.
        float[][] readings = { { 0, 0, 9.8f }, { 6, 2, -4 }, { 0, 0, -9.8f }, { 6, 2, 4 } };
        for (float[] values : readings) {
            // Robolectric delivers each event synchronously to the registered listeners, so flips
            // is complete when the loop ends.
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
        }
        shake.stop();
        assertEquals(List.of("up", "down"), flips);
    }
}
