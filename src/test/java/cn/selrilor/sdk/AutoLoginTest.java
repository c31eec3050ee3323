/*
 * Robolectric tests of remembered-account auto-login. After a login with the remember box ticked,
 * the next Init shows a dialog naming the account and logs in with the saved cc about four seconds
 * later. That login does not happen if the user switches account or cancels, or if the server
 * refuses the cc. id is also imported by AdsTest to find views by resource name.
 */
package cn.selrilor.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.db.UserInfoDatabase;
import cn.selrilor.applib.https.NetUtil;
import cn.selrilor.applib.model.AuthForm;
import cn.selrilor.applib.model.LoginResponse;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.fragment.WebsiteFragment;
import cn.selrilor.sdk.fragment.LoginFragment;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AutoLoginTest extends SdkTestBase {

    static int id(String name) {
        // Resolves a view id from its name in the app's resources; getIdentifier returns 0 when
        // there is no such id.
        return app().getResources().getIdentifier(name, "id", app().getPackageName());
    }

    /** Logs in on the page that Login opens, the remember box ticked or not. */
    private void loginAtPage(String name, boolean remember) throws Exception {
        registerAtServer(name, "secret1");
        HUCNSdk.Login(game, listener);
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        // Each text field is reached as the first child of its layout group.
        HucnActivity page = openStarted();
        ((EditText) ((ViewGroup) page.findViewById(id("hucn_login_l1"))).getChildAt(0)).setText(name);
        ((EditText) ((ViewGroup) page.findViewById(id("hucn_login_l3"))).getChildAt(0)).setText("secret1");
        ((CheckBox) page.findViewById(id("hucn_autologin_box"))).setChecked(remember);
        page.findViewById(id("hucn_user_login_btn")).performClick();
        waitFor(() -> events.size() == 1);
        advance(1500); // the page's own pre-pay ad step
    }

    private LoginResponse serverLogin(String name) throws Exception {
        AuthForm form = new AuthForm();
        form.setName(name);
        form.setPassword("secret1");
        // The server URL is set up first because SDKService is used here directly, outside the
        // SDK's own start.
        NetUtil.initServerUrl();
        // Logs in at the server without any UI. Calling it again elsewhere makes an earlier saved
        // cc stale, which aCcTheServerRefusesOpensTheLoginPage relies on.
        return new SDKService().login(form);
    }

    /** A remembered account, saved as the login page saves it. */
    private void remember(String name) throws Exception {
        registerAtServer(name, "secret1");
        // The account is saved together with its password. The last test shows that a row without
        // a password is not auto-logged in.
        new UserInfoDatabase(app()).saveInfo(app(), serverLogin(name), name, "secret1", 1);
    }

    /** Init, then the auto-login dialog that follows it. */
    private Dialog initToDialog() {
        Dialog old = latestDialog();
        HUCNSdk.Init(game, listener);
        // Waits for a new showing dialog that has the title view, which is the auto-login dialog
        // rather than one left over from before.
        waitFor(() -> latestDialog() != old && latestDialog().isShowing()
                && latestDialog().findViewById(id("hucn_dialog_title")) != null);
        return latestDialog();
    }

    @Test
    public void aRememberedLoginLogsInByCcFourSecondsIntoTheNextInitThenShowsThePrePayAd() throws Exception {
        loginAtPage("tester01", true);
        // Type 3 is the pre-pay ad that is expected right after the automatic login.
        server.config.put("popAdvList", List.of(Map.of("type", 3, "title", "首充优惠", "content", "<b>首充</b>双倍",
                "submitName", "立即充值", "allowClose", true)));
        Dialog dialog = initToDialog();
        assertEquals("tester01", ((TextView) dialog.findViewById(id("hucn_dialog_title"))).getText().toString());
        assertNotNull(dialog.findViewById(id("hucn_img_loading")).getAnimation());
        advance(2000); // (Robolectric's clock jumps a second when the loading animation starts)
        // At two seconds only the earlier page login is recorded, so the auto-login has not fired
        // yet.
        assertEquals(1, events.size());
        waitFor(() -> events.size() == 2);
        // Login events read login:<userId>:…, and the user here is 10001.
        assertTrue(events.get(1).startsWith("login:10001:"));
        assertEquals("tester01,欢迎您回来！", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // The auto-login opens no login page.
        assertNull(nextStarted());

        waitFor(() -> findText(latestDialog().getWindow().getDecorView(), "首充优惠") != null);
        Dialog ad = latestDialog();
        clickText(ad, "立即充值");
        assertFalse(ad.isShowing());
        Intent page = nextStarted();
        assertEquals(WebsiteFragment.TAG, page.getStringExtra("module"));
        Uri url = Uri.parse(page.getStringExtra("url"));
        // The pay page gets prepay=true, the game id 12 and the user name.
        assertEquals("/pay", url.getPath());
        assertEquals("true", url.getQueryParameter("prepay"));
        assertEquals("12", url.getQueryParameter("gameId"));
        assertEquals("tester01", url.getQueryParameter("username"));
    }

    @Test
    public void switchingAccountOrCancellingWithinFourSecondsOpensTheLoginPageInstead() throws Exception {
        remember("tester02");
        for (int i = 0; i < 2; i++) {
            Dialog dialog = initToDialog();
            // Acting at two seconds falls inside the four-second window.
            advance(2000);
            if (i == 0) {
                clickText(dialog, "切换帐号");
            } else {
                dialog.onBackPressed();
            }
            assertFalse(dialog.isShowing());
            assertEquals(LoginFragment.TAG, nextStarted().getStringExtra("module"));
            // Waiting well past the window shows that the cancelled auto-login never fires later.
            advance(5000);
            assertNull(nextStarted());
            assertTrue(events.isEmpty());
        }
    }

    @Test
    public void aCcTheServerRefusesOpensTheLoginPage() throws Exception {
        remember("tester03");
        serverLogin("tester03"); // signed in on another device: the saved cc is stale
        Dialog dialog = initToDialog();
        // Past four seconds the stale cc is sent to the server and refused.
        advance(4000);
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(LoginFragment.TAG, nextStarted().getStringExtra("module"));
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertTrue(events.isEmpty());
    }

    @Test
    public void anAccountSavedWithoutTheRememberBoxIsNotAutoLoggedIn() throws Exception {
        new UserInfoDatabase(app()).getWritableDatabase().execSQL( // a row with no password
                "INSERT INTO user (account, recommend) VALUES ('tester05', 1)");
        init();
        // Three seconds pass with no login for the row that has no password.
        advance(3000);
        assertTrue(events.isEmpty());
        loginAtPage("tester04", false);
        // The config object is replaced when the second Init finishes, which marks the end of that
        // start flow.
        Object config = HUCNDataCenter.getInstance().getConfig();
        HUCNSdk.Init(game, listener);
        waitFor(() -> HUCNDataCenter.getInstance().getConfig() != config);
        // Six seconds is past the auto-login window; no showing dialog and no second event show
        // that the unticked account was skipped.
        advance(6000);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals(1, events.size());
        assertNull(nextStarted());
    }
}
