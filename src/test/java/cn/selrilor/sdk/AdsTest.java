/*
 * Robolectric tests of the SDK's start logo and pop-up ads, run against a test server whose config
 * map decides what Init and Login receive. firstStart primes the image cache with one Init,
 * because an ad whose image was never cached closes at once. nextAd waits for each following ad
 * dialog, and the helpers look views up by resource name. Package install state is faked through
 * ShadowPackageManager to steer whether app ads offer a download or an open.
 */
package cn.selrilor.sdk;

import static cn.selrilor.sdk.AutoLoginTest.id;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.selrilor.applib.download.DownloadService;
import cn.selrilor.applib.ui.fragment.WebsiteFragment;
import cn.selrilor.applib.utils.FileHelper;
import cn.selrilor.applib.utils.FileNameGenerator;
import cn.selrilor.sdk.fragment.LoginFragment;
import cn.selrilor.sdk.view.CustomDialog;
import cn.selrilor.sdk.view.LogoLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

public class AdsTest extends SdkTestBase {

    @Before
    public void decodeAsADevice() { // an image that is not cached decodes to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    private String img(String name) {
        // The URL built here is also the key that cached() turns into a file name, so both must
        // use the same string.
        return server.url() + "img/" + name + ".png";
    }

    private static File cached(String key) {
        // Rebuilds the SDK's cache path by passing the key through FileNameGenerator into
        // FileHelper's image directory.
        return new File(FileHelper.getInstance(app()).getImagePath(new FileNameGenerator().generate(key)));
    }

    private Map<String, Object> down() {
        // Download details shared by the app ads. Their versionCode of 2 is newer than install(1)
        // and equal to install(2).
        return Map.of("url", server.url() + "files/game.apk", "name", "示例游戏", "packageName", "cn.selrilor.demo",
                "versionCode", 2);
    }

    private static View view(Dialog d, String name) {
        return d.findViewById(id(name));
    }

    private static String text(Dialog d, String name) {
        return ((TextView) view(d, name)).getText().toString();
    }

    /** The next pop-up ad on screen after previous. */
    private static Dialog nextAd(Dialog previous) {
        // Waits for a showing dialog other than previous that contains the big image view, which
        // marks a pop-up ad.
        waitFor(() -> latestDialog() != previous && latestDialog().isShowing() && view(latestDialog(), "hucn_pop_big_iv") != null);
        return latestDialog();
    }

    /** A first start: its Init caches these images; its ads close by themselves. */
    private void firstStart(String... names) {
        List<Map<String, Object>> ads = new ArrayList<>();
        for (String n : names) {
            // autoClose makes each priming ad close by itself, so the first start never waits for
            // a tap.
            ads.add(Map.of("type", 2, "imageUrl", img(n), "autoClose", 1));
        }
        server.config.put("popAdvList", ads);
        init();
        for (String n : names) {
            // Each image must be on disk before a later Init, or its ad would close at once.
            waitFor(() -> cached(img(n)).exists());
        }
        // Lets the priming ads time out, then empties the ad list so later Inits show only the ads
        // a test puts in.
        advance(3000);
        server.config.put("popAdvList", List.of());
    }

    private static final ComponentName MAIN = new ComponentName("cn.selrilor.demo", "cn.selrilor.demo.Main");

    /**
     * Registers cn.selrilor.demo at the given versionCode with a launcher activity MAIN, so both
     * the version check and the launch of the installed app have something to find.
     */
    private static void install(int versionCode) throws Exception {
        PackageInfo p = new PackageInfo();
        p.packageName = "cn.selrilor.demo";
        p.versionCode = versionCode;
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.installPackage(p);
        pm.addActivityIfNotPresent(MAIN);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(MAIN, launcher);
    }

    @Test
    public void initCachesTheLogoAndAdImagesTheNextInitShowsTheLogoAndNoLogoDeletesIt() {
        File logo = cached("startlogo");
        // The expected file length comes from the server's own startLogo entry, so a match shows
        // the download completed.
        long size = ((Number) ((Map<?, ?>) server.config.get("startLogo")).get("size")).longValue();
        firstStart("ad1");
        // The very first start shows no logo dialog, since nothing was cached to show.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof CustomDialog));
        waitFor(() -> logo.length() == size && cached(img("loginad")).exists());

        // The second Init finds the logo on disk and shows it in a CustomDialog at once.
        HUCNSdk.Init(game, listener);
        Dialog shown = latestDialog();
        assertTrue(shown instanceof CustomDialog && shown.isShowing());
        assertNotNull(((ImageView) view(shown, "hucn_logo_iv")).getDrawable());
        waitFor(() -> !shown.isShowing());
        LogoLayout again = new LogoLayout(game); // shown, closed, shown again: its bitmap is gone
        again.show(null);
        again.dismiss();
        again.show(null);
        assertFalse(again.isShow());

        // With no startLogo entry in the config, the next Init deletes the cached logo file.
        server.config.remove("startLogo");
        HUCNSdk.Init(game, listener);
        waitFor(() -> !logo.exists());
    }

    @Test
    public void adsShowInOrderCloseByButtonTimeOrAtOnceThenTheLoginPageOpens() throws Exception {
        firstStart("ad1", "ad2");
        // Four ads: one with a close button, one that closes after 3 s, one whose image can never
        // load, and an app ad with HTML content and a two-part button label.
        server.config.put("popAdvList", List.of(
                Map.of("type", 2, "imageUrl", img("ad1"), "allowClose", true, "topicId", 5),
                Map.of("type", 2, "imageUrl", img("ad2"), "autoClose", 3, "topicId", 6),
                Map.of("type", 2, "imageUrl", "http://127.0.0.1:1/never.png", "allowClose", true),
                Map.of("type", 4, "title", "新游推荐", "content", "<b>全新版本</b>上线", "submitName", "立即下载|立即打开",
                        "allowClose", true, "downInfo", down())));
        var instance = HUCNSdk.class.getDeclaredField("instance"); // a new process of the game
        instance.setAccessible(true);
        instance.set(null, null);
        // A Login on a fresh SDK shows all the ads before it opens the login page.
        HUCNSdk.Login(game, listener);

        Dialog first = nextAd(null);
        assertTrue(view(first, "hucn_pop_close_layout1").isShown());
        assertNotNull(((ImageView) view(first, "hucn_pop_big_iv")).getDrawable());
        view(first, "hucn_pop_close_layout1").performClick();
        assertFalse(first.isShowing());

        Dialog second = nextAd(first);
        assertTrue(view(second, "hucn_pop_big_iv").isShown());
        // Without allowClose the close button is hidden; autoClose 3 ends this ad, which is
        // checked on each side of three seconds, at 2.5 s and 3.5 s.
        assertFalse(view(second, "hucn_pop_close_layout1").isShown());
        advance(2500);
        assertTrue(second.isShowing());
        advance(1000);
        assertFalse(second.isShowing());

        Dialog content = nextAd(second); // the third, never cached, closed at once
        assertEquals("新游推荐", text(content, "hucn_pop_title_tv"));
        // Only the text of the HTML content is left in the view's string.
        assertEquals("全新版本上线", text(content, "hucn_pop_content_tv"));
        // With nothing installed, the first half of submitName, split on |, is used as the label.
        assertEquals("立即下载", text(content, "hucn_pop_goto_btn"));
        // The login page may open only after the last ad is closed.
        assertNull(shadowOf(app()).peekNextStartedActivity());
        view(content, "hucn_pop_close_layout2").performClick();
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(LoginFragment.TAG, nextStarted().getStringExtra("module"));
    }

    @Test
    public void tappingAForumOrAppAdOpensTheTopicOrTheInstalledAppOrDownloadsANewerOne() throws Exception {
        firstStart("ad1");
        Map<String, Object> appAd = Map.of("type", 4, "content", "新版本", "submitName", "立即下载|立即打开",
                "allowClose", true, "downInfo", down());
        server.config.put("popAdvList", List.of(
                Map.of("type", 2, "imageUrl", img("ad1"), "allowClose", true, "topicId", 5), appAd, appAd));
        install(1);
        HUCNSdk.Init(game, listener);

        Dialog forum = nextAd(null);
        view(forum, "hucn_pop_big_iv").performClick();
        Intent topic = nextStarted();
        assertEquals(WebsiteFragment.TAG, topic.getStringExtra("module"));
        // The topic address is the server's bbs/topic path for topicId 5, followed by a cc
        // parameter.
        assertTrue(topic.getStringExtra("url").startsWith(server.url() + "bbs/topic/5?cc="));
        view(forum, "hucn_pop_close_layout1").performClick();

        Dialog older = nextAd(forum); // installed, older than offered
        assertEquals("立即下载", text(older, "hucn_pop_goto_btn"));
        view(older, "hucn_pop_goto_btn").performClick();
        // The download button starts the download service with the apk url and op 0, and it also
        // opens the server's download page.
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(server.url() + "files/game.apk", start.getStringExtra("url"));
        assertEquals(0, start.getIntExtra("op", -1));
        assertEquals(server.url() + "download", nextStarted().getStringExtra("url"));
        // Installing the offered version before the next ad changes that ad's label to the second
        // half.
        install(2);
        view(older, "hucn_pop_close_layout2").performClick();

        Dialog current = nextAd(older);
        assertEquals("立即打开", text(current, "hucn_pop_goto_btn"));
        view(current, "hucn_pop_goto_btn").performClick();
        assertEquals(MAIN, nextStarted().getComponent());
        // Opening the installed app starts no download.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    /** Init until the download ad (type 1) is on screen. */
    private Dialog downloadAd(boolean allowClose) {
        server.config.put("popAdvList", List.of(Map.of("type", 1, "content", "有新版本", "submitName", "立即更新",
                "allowClose", allowClose, "downInfo", down())));
        init();
        return nextAd(null);
    }

    @Test
    public void tappingADownloadAdFillsTheProgressFromTheServerOffersInstallAndReloads() {
        clickText(downloadAd(true), "立即更新");
        for (ShadowApplication.Wrapper r : shadowOf(app()).getRegisteredReceivers()) { // else Android 14 throws
            // Each registered receiver must say whether it is exported or not exported.
            assertNotEquals(0, r.flags & (Context.RECEIVER_EXPORTED | Context.RECEIVER_NOT_EXPORTED));
        }
        Dialog progress = latestDialog();
        assertEquals("下载更新", text(progress, "hucn_dialog_title_tv"));
        // Two rounds: the first also checks that re-download resets the dialog to 0% and offers
        // cancel, and the second goes on to install.
        for (int i = 0; i < 2; i++) {
            Intent start = shadowOf(app()).getNextStartedService();
            // A started service does not run by itself under Robolectric, so DownloadService is
            // built from the start intent and given the command directly.
            Robolectric.buildService(DownloadService.class, start).create().get().onStartCommand(start, 0, 1);
            waitFor(() -> "100%".equals(text(progress, "hucn_dialog_precent_tv"))
                    && findText(progress.getWindow().getDecorView(), "安装") != null);
            // 64.0KB/64.0KB means the server serves a 64 KiB apk, which matches the file length
            // checked at the end.
            assertEquals("64.0KB/64.0KB", text(progress, "hucn_dialog_size_tv"));
            assertEquals(100, ((ProgressBar) view(progress, "hucn_dialog_pb")).getProgress());
            if (i == 0) {
                clickText(progress, "重新下载");
                assertEquals("0%", text(progress, "hucn_dialog_precent_tv"));
                assertNotNull(findText(progress.getWindow().getDecorView(), "取消"));
            }
        }
        clickText(progress, "安装");
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The apk is saved in FileHelper's save directory, named after the last part of the url.
        assertEquals(new File(FileHelper.getInstance(app()).getSaveDirectory(), "game.apk"), apk);
        assertEquals(64 * 1024, apk.length());
    }

    @Test
    public void backOnADownloadAdThatCannotBeClosedAsksToExitTheGame() {
        Dialog ad = downloadAd(false);
        // A back press on an ad that cannot be closed leaves it showing and asks about exiting
        // instead.
        ad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog ask = latestDialog();
        assertNotNull(findText(ask.getWindow().getDecorView(), "确定要退出游戏吗？"));
        assertTrue(ad.isShowing());
        clickText(ask, "确定");
        // Confirming records exactly one exit event on the game's listener.
        assertEquals(List.of("exit"), events);
    }
}
