/*
 * Robolectric tests of the SDK while the game runs: server-login reporting, the floating icon and
 * its menu, account binding, recharge links, exit and failed login. enterServer logs in, binds a
 * real HUCNService and calls ServerLogin, then returns the service's start intent so tests can run
 * message queries by hand. idle moves the main looper's fake clock, and window() finds floating
 * views through the shadow WindowManager. userId is read from the first login event.
 */
package cn.selrilor.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selrilor.applib.biz.PageManager;
import cn.selrilor.applib.biz.ser.HUCNService;
import cn.selrilor.applib.https.NetUtil;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.fragment.WebsiteFragment;
import cn.selrilor.applib.view.HucnEditText;
import cn.selrilor.sdk.fragment.AccountFragment;
import cn.selrilor.sdk.fragment.LoginFragment;
import cn.selrilor.sdk.view.FloatView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class InGameTest extends SdkTestBase {

    private HUCNService service;
    /**
     * Records the what of each message delivered to handler, in the order they arrive.
     */
    private final List<Integer> handled = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> handled.add(m.what));

    @Test
    public void serverLoginReportsShowsTheIconAfter5sAndANewMessageCountRaisesToastAndDots() throws Exception {
        // pushFrequency 30 yields a 60000 ms query interval here, while 90 yields 90000 ms in the
        // background test.
        server.config.put("pushFrequency", 30);
        Intent query = enterServer("ann");
        assertEquals("3", server.reports.get(0).get("serverId"));
        assertEquals("sdk/notify/login", server.reports.get(0).get("path"));
        assertEquals("query", query.getStringExtra("module"));
        assertEquals(60000, query.getIntExtra("interval", 0));
        // The query intent carries the same sessionId that the login report sent.
        assertEquals(server.reports.get(0).get("sessionId"), query.getStringExtra("sessionId"));
        // The icon appears between 4.9 and 5.1 seconds after the server login.
        idle(4900);
        assertFalse(floatView().isAttach());
        idle(200);
        assertTrue(floatView().isAttach());
        assertNotNull(window("hucn_float_icon"));

        server.queueMessages("ann", 2);
        // queueMessages makes the next query find two messages; the command is sent to the service
        // directly, and the idle that follows covers one 60 s interval.
        service.onStartCommand(query, 0, 1);
        idle(60000);
        // The toast shows the count 2, and the left dot on the icon becomes visible.
        waitFor(() -> toast("你有2条新消息！") != null);
        assertEquals(View.VISIBLE, window("hucn_float_icon").findViewById(id("hucn_float_left_flag_ic")).getVisibility());
        // the message list clears the dots
        View menu = openMenu(10);
        assertEquals(View.VISIBLE, menu.findViewById(id("hucn_right_menu_flag")).getVisibility());
        Uri page = tapMenu(menu, "hucn_right_menu_btn4");
        assertEquals("/message", page.getPath());
        // The message page receives the user's id as uid.
        assertEquals(userId(), page.getQueryParameter("uid"));
        assertEquals(View.GONE, window("hucn_float_icon").findViewById(id("hucn_float_left_flag_ic")).getVisibility());
        assertEquals(View.GONE, menu.findViewById(id("hucn_right_menu_flag")).getVisibility());
    }

    @Test
    public void floatingIconSnapsSleepsAtTheEdgeAndItsMenuOpensTowardTheCentre() throws Exception {
        enterServer("bob");
        idle(5000);
        View icon = window("hucn_float_icon");
        // Dragging from x 10 to x 200 and releasing snaps the icon to the right edge, where x
        // equals the screen width.
        touch(icon, MotionEvent.ACTION_DOWN, 10);
        touch(icon, MotionEvent.ACTION_MOVE, 200);
        touch(icon, MotionEvent.ACTION_UP, 200);
        int width = app().getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, params(icon).x);
        // After a delay, a separate edge window (found by view id 1) replaces the icon, and the
        // icon itself is hidden.
        waitFor(() -> window(1) != null);
        assertEquals(View.GONE, icon.getVisibility());
        assertEquals(width, params(window(1)).x);
        // The sleeping window at the right edge uses the hucn_right_icon drawable.
        assertEquals(id("hucn_right_icon", "drawable"),
                shadowOf(((ViewGroup) window(1)).getChildAt(0).getBackground()).getCreatedFromResId());

        window(1).performClick(); // wakes up with the menu open toward the centre
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertNull(window(1));
        // An icon at the right edge gets the left menu's buttons and not the right menu's.
        assertNotNull(window("hucn_left_menu_btn1"));
        assertNull(window("hucn_right_menu_btn1"));
        waitFor(() -> window("hucn_left_menu_btn1") == null); // closes by itself after 5 s

        // Dragging from near the right edge to x 100 snaps the icon to x 0 on the left.
        touch(icon, MotionEvent.ACTION_DOWN, width - 5);
        touch(icon, MotionEvent.ACTION_MOVE, 100);
        touch(icon, MotionEvent.ACTION_UP, 100);
        assertEquals(0, params(icon).x);
        // From the left edge openMenu finds the right menu, and each entry is checked for the page
        // it opens.
        Uri gifts = tapMenu(openMenu(5), "hucn_right_menu_btn1");
        assertEquals("/gift", gifts.getPath());
        assertEquals("12", gifts.getQueryParameter("gameId"));
        tapMenu(openMenu(5), "hucn_right_menu_btn2");
        // The account entry opens a native page with no url, so tapMenu returns null and the
        // started activity is read directly.
        assertEquals(AccountFragment.TAG, openStarted().getIntent().getStringExtra("module"));
        Uri service = tapMenu(openMenu(5), "hucn_right_menu_btn3");
        assertEquals("/message/send", service.getPath());
        assertEquals(userId(), service.getQueryParameter("uid"));
        Uri bbs = tapMenu(openMenu(5), "hucn_right_menu_btn5");
        // The forum address carries the current cc as its parameter.
        assertEquals(server.url() + "bbs/topic/3/1?cc=" + NetUtil.getInstance().getCc(), bbs.toString());
    }

    @Test
    public void backgroundAndScreenOffRemoveTheIconAndComingBackRestoresIt() throws Exception {
        server.config.put("pushFrequency", 90);
        assertEquals(90000, enterServer("cat").getIntExtra("interval", 0));
        HUCNSdk.onStop(game); // in the background when the 5 s are up: no icon
        idle(5000);
        assertFalse(floatView().isAttach());
        // Resuming after the 5 s delay attaches the icon at once.
        resume();
        assertTrue(floatView().isAttach());
        HUCNSdk.onStop(game);
        assertFalse(floatView().isAttach());
        assertNull(window("hucn_float_icon"));
        resume();
        assertNotNull(window("hucn_float_icon"));

        // Screen off removes the icon, and ACTION_USER_PRESENT, sent on unlock, brings it back.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertNull(window("hucn_float_icon"));
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(0);
        assertNotNull(window("hucn_float_icon"));

        // back behind a locked screen: the icon waits for the unlock
        shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        HUCNSdk.onStop(game);
        resume();
        assertFalse(floatView().isAttach());
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(0);
        assertTrue(floatView().isAttach());
    }

    @Test
    public void accountPageShowsTheUserAndBindingResultsUpdateIt() throws Exception {
        login("dan");
        Intent open = new Intent(app(), HucnActivity.class).putExtra("module", AccountFragment.TAG);
        // The account page is built directly from an intent that names AccountFragment.
        HucnActivity page = Robolectric.buildActivity(HucnActivity.class, open).setup().get();
        View root = page.getWindow().getDecorView();
        assertEquals("dan", ((TextView) root.findViewById(id("hucn_account_tv"))).getText().toString());
        assertEquals(userId(), ((TextView) root.findViewById(id("hucn_account_id_tv"))).getText().toString());
        ImageView avatar = root.findViewById(id("hucn_user_iv"));
        // Waits for the avatar to load from the test server as a bitmap 40 pixels wide.
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 40);
        // Before binding, the page shows 未绑定 (not bound) and no 已设置 (set).
        assertNotNull(findText(root, "未绑定"));
        assertNull(findText(root, "已设置"));

        root.findViewById(id("hucn_account_menu1")).performClick();
        Uri pass = Uri.parse(nextStarted().getStringExtra("url"));
        assertEquals("/user/password", pass.getPath());
        assertEquals("dan", pass.getQueryParameter("account"));

        // The mobile page's result address carries the number. The page shows it masked as
        // 138****5678 and stores it on the login user.
        bindResult(page, "hucn_account_menu2", "/user/mobile", "done?mobile=13812345678");
        assertNotNull(findText(root, "138****5678"));
        assertNull(findText(root, "未绑定"));
        bindResult(page, "hucn_account_menu3", "/user/question", "done?protection=true");
        assertNotNull(findText(root, "已设置"));
        assertEquals("13812345678", HUCNSdk.getInstance().getLoginUserInfo().getMobile());
        // once set, neither page opens again
        shadowOf(app()).clearNextStartedActivities();
        root.findViewById(id("hucn_account_menu2")).performClick();
        root.findViewById(id("hucn_account_menu3")).performClick();
        assertNull(nextStarted());
    }

    @Test
    public void rechargeOpensThePayPageWithItsParametersAndOpenWebsiteTheGamePage() throws Exception {
        login("eve");
        HUCNSdk sdk = HUCNSdk.getInstance();
        String cc = NetUtil.getInstance().getCc();
        // An amount of 12.5 builds a pay url with serverId, amount, user name, payType 1 and the
        // current cc, and with no extraInfo when there is no callback.
        sdk.Recharge("3", 12.5);
        Intent pay = nextStarted();
        assertEquals(WebsiteFragment.TAG, pay.getStringExtra("module"));
        Uri url = Uri.parse(pay.getStringExtra("url"));
        assertTrue(url.toString().startsWith(server.url() + "pay?"));
        assertEquals("3", url.getQueryParameter("serverId"));
        assertEquals("12.5", url.getQueryParameter("amount"));
        assertEquals("eve", url.getQueryParameter("username"));
        assertEquals("1", url.getQueryParameter("payType"));
        assertEquals(cc, url.getQueryParameter("cc"));
        assertNull(url.getQueryParameter("extraInfo"));

        sdk.Recharge("3");
        // A recharge without an amount uses 100.
        assertEquals("100", payParam("amount"));
        // Amounts of 0.5 and 100000 start nothing, so both fall outside the accepted range.
        sdk.Recharge("3", 0.5);
        sdk.Recharge("3", 100000);
        assertNull(nextStarted());
        sdk.Recharge("3", "role-7", "http://game.example/notify");
        Uri extra = Uri.parse(nextStarted().getStringExtra("url"));
        assertEquals("role-7", extra.getQueryParameter("extraInfo"));
        assertEquals("http://game.example/notify", extra.getQueryParameter("notifyUrl"));
        // The IRecharge receives the amount as a double, which is why 30 becomes for-30.0.
        sdk.Recharge("3", amount -> "for-" + amount, 30);
        assertEquals("for-30.0", payParam("extraInfo"));
        sdk.Recharge("3", 100.0); // the IRecharge was for one recharge
        Uri hundred = Uri.parse(nextStarted().getStringExtra("url"));
        assertEquals("100", hundred.getQueryParameter("amount"));
        assertNull(hundred.getQueryParameter("extraInfo"));
        sdk.Recharge("3", amount -> "for-" + amount, 0.5); // refused: its IRecharge is not kept
        assertNull(nextStarted());
        // A plain recharge after the refused one carries no extraInfo.
        sdk.Recharge("4");
        assertNull(Uri.parse(nextStarted().getStringExtra("url")).getQueryParameter("extraInfo"));

        sdk.openWebsite("news");
        // openWebsite adds the path to the page of game 12 and appends the cc.
        assertEquals(server.url() + "game/12/news?cc=" + cc, nextStarted().getStringExtra("url"));
    }

    @Test
    public void gameExitReportsRemovesTheIconStopsMessagesAndSendsMessage1() throws Exception {
        HUCNSdk.getInstance().GameExit(handler); // not initialised
        idle(0);
        // GameExit sends message 1 to the handler even when the SDK is not initialised.
        assertEquals(List.of(1), handled);
        HUCNSdk.Exit();

        Intent query = enterServer("fay");
        idle(5000);
        service.onStartCommand(query, 0, 1);
        View dot = window("hucn_float_icon").findViewById(id("hucn_float_left_flag_ic"));
        HUCNSdk.getInstance().GameExit(handler);
        waitFor(() -> handled.size() == 2);
        assertEquals(1, (int) handled.get(1));
        // The exit report is the second one, after the server login.
        assertEquals("sdk/notify/exit", server.reports.get(1).get("path"));
        assertFalse(floatView().isAttach());
        assertNull(window("hucn_float_icon"));
        server.queueMessages("fay", 1);
        idle(61000); // the monitor is stopped: no query, no dots
        // Gives any stray background work time to finish before the dot is checked.
        sleep(500);
        idle(0);
        assertEquals(View.GONE, dot.getVisibility());

        // The no-argument GameExit starts HUCNService with module exit and the session id as cc;
        // the test then runs that command so the report gets sent.
        HUCNSdk.getInstance().GameExit();
        Intent exit = shadowOf(app()).getNextStartedService();
        assertEquals("exit", exit.getStringExtra("module"));
        String session = server.reports.get(0).get("sessionId");
        // The session reported at server login is reused for the exit report.
        assertEquals(session, exit.getStringExtra("cc"));
        Robolectric.buildService(HUCNService.class, exit).create().startCommand(0, 2);
        waitFor(() -> server.reports.size() == 3);
        assertEquals("sdk/notify/exit", server.reports.get(2).get("path"));
        assertEquals(session, server.reports.get(2).get("sessionId"));
    }

    @Test
    public void failLoginShowsTheReasonWithReloginAndExit() throws Exception {
        init();
        // failLogin shows an AlertDialog with the given reason and two buttons, 重新登陆 (log in
        // again) and 退出游戏 (exit the game).
        HUCNSdk.getInstance().failLogin(2, "帐号已在别处登录");
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), "帐号已在别处登录"));
        clickText(dialog, "重新登陆");
        assertEquals(LoginFragment.TAG, nextStarted().getStringExtra("module"));
        // Shown a second time to check the exit button, which records exit on the listener.
        HUCNSdk.getInstance().failLogin(2, "帐号已在别处登录");
        clickText(latestDialog(), "退出游戏");
        assertEquals(List.of("exit"), events);
    }

    // ---- helpers ----

    private void login(String name) throws Exception {
        registerAtServer(name, "secret1");
        init();
        advance(2500); // the start flow ends (no ads)
        HUCNSdk.Login(game, listener);
        HucnActivity page = openStarted();
        type(page, "hucn_login_l1", name);
        type(page, "hucn_login_l3", "secret1");
        page.findViewById(id("hucn_user_login_btn")).performClick();
        waitFor(() -> !events.isEmpty());
        // Puts the game in the foreground, which the floating-icon tests need.
        HUCNSdk.onResume(game);
    }

    private static void type(Activity page, String layout, String text) {
        ViewGroup group = page.findViewById(id(layout));
        for (int i = 0; i < group.getChildCount(); i++) {
            // Types into every HucnEditText in the group, wherever it sits.
            if (group.getChildAt(i) instanceof HucnEditText) {
                ((HucnEditText) group.getChildAt(i)).setText(text);
            }
        }
    }

    /** Logs in, binds the monitor to a real HUCNService, calls ServerLogin(3): the service's start intent. */
    private Intent enterServer(String name) throws Exception {
        login(name);
        service = Robolectric.buildService(HUCNService.class).create().get();
        // Binding to HUCNService returns this instance's binder, so the SDK's monitor talks to the
        // service the test holds.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), HUCNService.class),
                service.onBind(new Intent()));
        HUCNSdk.getInstance().ServerLogin(3);
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        Intent started = shadowOf(app()).getNextStartedService(); // the bind, then the start
        // Of the two recorded intents, the one carrying module is the start intent.
        return started.hasExtra("module") ? started : shadowOf(app()).getNextStartedService();
    }

    private String userId() {
        // Login events look like login:<id>:…, so the second field is the user id.
        return events.get(0).split(":")[1];
    }

    private String payParam(String key) {
        return Uri.parse(nextStarted().getStringExtra("url")).getQueryParameter(key);
    }

    /** Taps the menu entry, opens its page for result, lets the page report its result address. */
    private void bindResult(HucnActivity page, String menu, String path, String resultAddress) {
        page.findViewById(id(menu)).performClick();
        IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(PageManager.REQUEST_CODE, started.requestCode);
        assertEquals(path, Uri.parse(started.intent.getStringExtra("url")).getPath());
        HucnActivity web = Robolectric.buildActivity(HucnActivity.class, started.intent).setup().get();
        WebView view = find(web.getWindow().getDecorView(), WebView.class);
        // An ordinary page address stays in the WebView. Only the result address is intercepted,
        // and it finishes the page with result code 989, which is then handed back to the account
        // page.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server.url() + "user/next"));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server.url() + resultAddress));
        assertTrue(web.isFinishing());
        assertEquals(989, shadowOf(web).getResultCode());
        shadowOf(page).receiveResult(started.intent, 989, shadowOf(web).getResultIntent());
        idle(0);
    }

    /**
     * A depth-first search that returns the first view of the given type, or null when there is
     * none.
     */
    private static <T> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static FloatView floatView() {
        return FloatView.getInstance(app());
    }

    private static List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The floating window (type TYPE_SYSTEM_ERROR) holding the view named name. */
    private static View window(String name) {
        return window(id(name));
    }

    private static View window(int id) {
        for (View v : windows()) {
            // Floating views are told apart from other windows by TYPE_SYSTEM_ERROR.
            if (params(v).type == WindowManager.LayoutParams.TYPE_SYSTEM_ERROR && v.findViewById(id) != null) {
                return v;
            }
        }
        return null;
    }

    private static View toast(String text) {
        for (View v : windows()) {
            if (findText(v, text) != null) {
                return v;
            }
        }
        return null;
    }

    private static WindowManager.LayoutParams params(View v) {
        return (WindowManager.LayoutParams) v.getLayoutParams();
    }

    private static void touch(View icon, int action, float x) {
        // Every touch uses y 200 and time 0, and only x and the action change; the looper then
        // runs whatever is due.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 200, 0));
        idle(0);
    }

    /** Taps the icon at x: the menu that opened. */
    private static View openMenu(float x) {
        View icon = window("hucn_float_icon");
        touch(icon, MotionEvent.ACTION_DOWN, x);
        touch(icon, MotionEvent.ACTION_UP, x);
        View menu = window("hucn_right_menu_btn1");
        // Which menu opens depends on the edge the icon sits at, so both are tried.
        return menu != null ? menu : window("hucn_left_menu_btn1");
    }

    /** Taps a menu entry: the menu closes, the address of the page it opened. */
    private static Uri tapMenu(View menu, String button) {
        menu.findViewById(id(button)).performClick();
        assertFalse(windows().contains(menu));
        Intent started = shadowOf(app()).peekNextStartedActivity();
        // A page without a url, such as the native account page, leaves its intent in place and
        // gives null.
        return started.getStringExtra("url") == null ? null : Uri.parse(nextStarted().getStringExtra("url"));
    }

    private void resume() {
        HUCNSdk.onResume(game);
        idle(0);
    }

    private static void idle(long ms) {
        // Moves the paused main looper forward by ms of fake time; idle(0) only runs what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int id(String name) {
        return id(name, "id");
    }

    /**
     * Looks up a resource by name and type; the result is 0 when it does not exist.
     */
    private static int id(String name, String type) {
        return app().getResources().getIdentifier(name, type, app().getPackageName());
    }
}
