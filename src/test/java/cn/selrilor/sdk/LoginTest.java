/*
 * Robolectric tests of the login page that HUCNSdk.Login opens as a HucnActivity. They cover input
 * checks and their toasts, remembered accounts and their drop-down, filling in the account the
 * server knows for this device, the QQ and version lines, the forgot-password menu, and the login
 * and pre-pay adverts. The helpers find views by resource name with getIdentifier, and each input
 * field is the first child of a placeholder layout. The game side is seen through the events list,
 * which gets an entry on a successful login and "cancel" on back, and through started intents,
 * services and toasts.
 */
package cn.selrilor.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.download.DownloadService;
import cn.selrilor.applib.https.HttpManager;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.fragment.WebsiteFragment;
import cn.selrilor.applib.utils.FileHelper;
import cn.selrilor.applib.utils.FileNameGenerator;
import cn.selrilor.applib.utils.PreferenceUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends SdkTestBase {

    /**
     * The activity opened by the most recent openLogin, and every view helper reads from it, so
     * openLogin must run before any lookup.
     */
    private HucnActivity page;

    private View v(String id) {
        return page.findViewById(page.getResources().getIdentifier(id, "id", page.getPackageName()));
    }

    /** The HucnEditText put into the placeholder layout id. */
    private TextView field(String id) {
        // The id names a container and not the field, so a layout in which the field is not child
        // 0, or the id is not a ViewGroup, makes this cast throw.
        return (TextView) ((ViewGroup) v(id)).getChildAt(0);
    }

    private String text(String id) {
        return field(id).getText().toString();
    }

    private void openLogin() {
        HUCNSdk.Login(game, listener);
        // Each call replaces page, so after a second openLogin the lookups go to the new page and
        // no longer to the earlier one.
        page = openStarted();
    }

    private void tapLogin(String name, String pwd) {
        // Field l1 holds the account and l3 the password; nothing waits here for the result of the
        // click.
        field("hucn_login_l1").setText(name);
        field("hucn_login_l3").setText(pwd);
        v("hucn_user_login_btn").performClick();
    }

    private void login(String name, String pwd, boolean remember) {
        openLogin();
        ((CheckBox) v("hucn_autologin_box")).setChecked(remember);
        // The event count is taken before the tap, so the wait ends on this login's event even
        // when earlier logins in the same test already added some.
        int n = events.size();
        tapLogin(name, pwd);
        waitFor(() -> events.size() > n);
    }

    private static void toast(String text) {
        // This only compares the latest toast, so a toast still showing the same text from an
        // earlier step satisfies it at once.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void typedAccountLogsInTellsTheGameAndIsFilledAtTheNextInit() throws Exception {
        registerAtServer("tester01", "abc123");
        init();
        openLogin();
        // Without the admin flag in the config the version line stays empty, unlike in the admin
        // test below.
        assertEquals("", ((TextView) v("hucn_version_tv")).getText().toString());
        assertTrue(field("hucn_login_l3").getTransformationMethod() instanceof PasswordTransformationMethod);
        tapLogin("", "abc123");
        toast("请输入帐号");
        tapLogin("tester01", "");
        toast("请输入密码");
        tapLogin("tester01", "wrong1");
        toast("帐号或密码错误");
        // The three refused attempts reach no event and leave the page open.
        assertTrue(events.isEmpty());
        assertFalse(page.isFinishing());

        tapLogin("tester01", "abc123");
        waitFor(() -> !events.isEmpty());
        // The expected event is "login", the id 10001, 32 lowercase hex characters and a number,
        // joined by colons, and the event itself is the failure message.
        assertTrue(events.get(0), events.get(0).matches("login:10001:[0-9a-f]{32}:\\d+"));
        toast("tester01,欢迎您回来！");
        assertTrue(page.isFinishing());

        // Clearing the config makes the next init() run a full init again, as a fresh start would.
        HUCNDataCenter.getInstance().setConfig(null);
        init();
        openLogin();
        assertEquals("tester01", text("hucn_login_l1"));
        assertEquals("", text("hucn_login_l3"));
        // The login above ran with the remember box left as it was, and the refilled page shows
        // only the name, an empty password and the box unticked.
        assertFalse(((CheckBox) v("hucn_autologin_box")).isChecked());
    }

    @Test
    public void prePayAdShowsOnTheGameASecondAfterLogin() throws Exception {
        // A single pop advert of type 3, whose image comes from the stub and which may be closed.
        server.config.put("popAdvList", List.of(Map.of("type", 3, "imageUrl", server.url() + "img/ad9.png",
                "content", "首充双倍", "allowClose", true)));
        registerAtServer("tester01", "abc123");
        init();
        login("tester01", "abc123", false);
        int pop = page.getResources().getIdentifier("hucn_pop_content_layout", "id", page.getPackageName());
        java.util.function.BooleanSupplier shown = () -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d.isShowing() && d.getWindow().getDecorView().findViewById(pop) != null);
        // At 700 ms after login the advert must not be showing yet, and the wait that follows
        // expects it to appear later.
        advance(700);
        assertFalse(shown.getAsBoolean());
        waitFor(shown);
    }

    @Test
    public void savedAccountsFillTheFieldsAndTheDropDownChoosesAndDeletes() throws Exception {
        registerAtServer("alice01", "pw1234");
        registerAtServer("bob0001", "pw5678");
        init();
        login("alice01", "pw1234", true);
        // alice01 logs in with remember ticked and bob0001 without, so they differ in whether the
        // password is kept.
        login("bob0001", "pw5678", false);
        openLogin();
        // The newest login is filled in, with an empty password because bob0001 was not
        // remembered.
        assertEquals("bob0001", text("hucn_login_l1"));
        assertEquals("", text("hucn_login_l3"));

        ((ViewGroup) v("hucn_login_l2")).getChildAt(0).performClick();
        PopupWindow drop = shadowOf(app()).getLatestPopupWindow();
        assertTrue(drop.isShowing());
        ListView list = (ListView) drop.getContentView();
        assertEquals(2, list.getCount());
        // With two accounts, row 1 holds alice01, so the older login is second in the list.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("alice01", ((TextView) row.findViewById(
                page.getResources().getIdentifier("hucn_user_account_tv", "id", page.getPackageName()))).getText());
        // Choosing the remembered account fills both its name and password and ticks the box.
        list.performItemClick(row, 1, 1);
        assertFalse(drop.isShowing());
        assertEquals("alice01", text("hucn_login_l1"));
        assertEquals("pw1234", text("hucn_login_l3"));
        assertTrue(((CheckBox) v("hucn_autologin_box")).isChecked());

        // The delete control is in row 1, alice01's row; deleting it empties both fields and
        // leaves one row.
        list.getAdapter().getView(1, null, list).findViewById(
                page.getResources().getIdentifier("hucn_user_del", "id", page.getPackageName())).performClick();
        assertEquals(1, list.getCount());
        assertEquals("", text("hucn_login_l1"));
        assertEquals("", text("hucn_login_l3"));
        page.finish();
        // On a new page the deletion holds, since only bob0001 is filled and listed.
        openLogin();
        assertEquals("bob0001", text("hucn_login_l1"));
        ((ViewGroup) v("hucn_login_l2")).getChildAt(0).performClick();
        assertEquals(1, ((ListView) shadowOf(app()).getLatestPopupWindow().getContentView()).getCount());
    }

    @Test
    public void firstInstallFillsTheAccountTheServerKnowsForThisDevice() throws Exception {
        registerAtServer("dev0001", "pw1234");
        init();
        // This logs in straight to the stub with the session id the SDK uses, so the server links
        // dev0001 to this device without going through the login page.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "user/login").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("sessionId", HttpManager.getInstance().getSessionId());
        c.getOutputStream().write("name=dev0001&password=pw1234".getBytes());
        assertEquals(200, c.getResponseCode());
        openLogin();
        // The name arrives after the page opens, so the test waits for it.
        waitFor(() -> text("hucn_login_l1").equals("dev0001"));
        assertEquals("", text("hucn_login_l3"));
    }

    @Test
    public void qqLineCopiesAndAdminConfigShowsTheVersionLine() {
        // With the admin flag set, the version line is filled from the channel and channelId
        // preferences set below.
        server.config.put("admin", true);
        PreferenceUtils.getInstance().SetSettingString("channel", "官方");
        PreferenceUtils.getInstance().SetSettingString("channelId", "7");
        init();
        openLogin();
        TextView qq = (TextView) v("hucn_qq_num_tv");
        // The expected text includes the exact run of spaces between the two numbers, and the
        // clipboard must hold the same string.
        String line = "客服QQ:800012345          官方群:20240001";
        assertEquals(line, qq.getText().toString());
        qq.performClick();
        ClipboardManager cm = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(line, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已成功复制", ShadowToast.getTextOfLatestToast());
        // The version line is channel, channelId, "apk" followed by digits, and "sdk1.0",
        // separated by underscores.
        assertTrue(((TextView) v("hucn_version_tv")).getText().toString().matches("官方_7_apk\\d+_sdk1\\.0"));
    }

    @Test
    public void forgotPasswordMenuOpensEachWayAfterClosingAndBackCancelsLogin() {
        init();
        openLogin();
        // One entry for each of the five menu items in order; the fifth is null because that item
        // starts no activity.
        String[] paths = {"user/findpwd/question", "user/findpwd/mobile", "user/findpwd/weixin", "user/resetpwd", null};
        for (int i = 0; i < 5; i++) {
            // The menu is opened again on every pass, which checks that it still opens after the
            // previous item closed it.
            v("tv_forget_pwd").performClick();
            PopupWindow menu = shadowOf(app()).getLatestPopupWindow();
            assertTrue(menu.isShowing());
            menu.getContentView().findViewById(page.getResources().getIdentifier("hucn_pop_menu" + (i + 1), "id",
                    page.getPackageName())).performClick();
            assertFalse(menu.isShowing());
            Intent web = nextStarted();
            if (paths[i] == null) {
                assertNull(web);
            } else {
                assertEquals(WebsiteFragment.TAG, web.getStringExtra("module"));
                assertEquals(server.url() + paths[i], web.getStringExtra("url"));
            }
        }
        // back closes the open menu first, then cancels the login
        v("tv_forget_pwd").performClick();
        // This first back press only closes the menu, so no event may have been sent yet.
        page.onBackPressed();
        assertFalse(shadowOf(app()).getLatestPopupWindow().isShowing());
        assertTrue(events.isEmpty());
        page.onBackPressed();
        assertEquals(List.of("cancel"), events);
        assertTrue(page.isFinishing());
    }

    @Test
    public void loginAdShowsAndOpensItsTopicOrDownloadsItsApp() {
        init();
        // The cast changes the stub's own loginAdv map, so the downInfo put into it further down
        // is served by the next init.
        Map<String, Object> ad = (Map<String, Object>) server.config.get("loginAdv");
        File img = new File(FileHelper.getInstance(app()).getImagePath(
                new FileNameGenerator().generate((String) ad.get("Image"))));
        // Waiting until the cached image has the byte count the config gives as Size means the
        // page opens with the whole image.
        waitFor(() -> img.length() == ((Number) ad.get("Size")).longValue());
        openLogin();
        ImageView view = (ImageView) v("hucn_ad_recommend");
        assertEquals(View.VISIBLE, view.getVisibility());
        assertNotNull(view.getDrawable());
        view.performClick();
        Intent topic = nextStarted();
        assertEquals(WebsiteFragment.TAG, topic.getStringExtra("module"));
        assertEquals(server.url() + "bbs/topic/7", topic.getStringExtra("url"));

        ad.put("downInfo", Map.of("url", server.url() + "files/game.apk", "name", "示例游戏"));
        // Clearing the config makes the second init fetch the advert again, now with downInfo.
        HUCNDataCenter.getInstance().setConfig(null);
        init();
        openLogin();
        v("hucn_ad_recommend").performClick();
        // With downInfo present the click opens no page and instead starts DownloadService with
        // the app's URL and op 0.
        assertNull(nextStarted());
        Intent dl = shadowOf(app()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), dl.getComponent().getClassName());
        assertEquals(server.url() + "files/game.apk", dl.getStringExtra("url"));
        assertEquals(0, dl.getIntExtra("op", -1));
        assertEquals("正在下载...", ShadowToast.getTextOfLatestToast());
    }
}
