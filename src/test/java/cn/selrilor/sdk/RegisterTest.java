/*
 * Drives the SDK's register form inside Robolectric. Each test calls init and Login, opens the
 * HucnActivity that Login asked for and switches it to the register form. It then types into the
 * fields and checks tips, toasts, the listener's recorded events and whether the activity
 * finishes. All helpers read from page, so openRegister must run before any of them.
 */
package cn.selrilor.sdk;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.selrilor.applib.ui.HucnActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends SdkTestBase {

    /**
     * Replaced each time a new HucnActivity is opened; every view lookup goes through it.
     */
    private HucnActivity page;

    /**
     * Resolves a resource id by name at runtime, in the activity's own package.
     */
    private int id(String name, String type) {
        return page.getResources().getIdentifier(name, type, page.getPackageName());
    }

    private View v(String name) {
        // Null while no view with that id is in the current hierarchy; openRegister and the back
        // test wait on exactly that.
        return page.findViewById(id(name, "id"));
    }

    /**
     * The named view is a container whose first child is the editable text; a different layout
     * makes one of the casts throw.
     */
    private TextView field(String layout) {
        return (TextView) ((ViewGroup) v(layout)).getChildAt(0);
    }

    private TextView tip(int n) {
        return (TextView) v("hucn_reg_tip" + n);
    }

    /**
     * Order matters: init must leave the SDK holding its config before Login, and openStarted
     * consumes the intent that Login produced. The register form appears only after looper work
     * runs, so this waits for its first field.
     */
    private void openRegister() {
        init();
        HUCNSdk.Login(game, listener);
        page = openStarted();
        v("hucn_user_register_btn").performClick();
        waitFor(() -> v("hucn_reg_l1") != null);
    }

    /**
     * Runs no looper work itself, so callers that expect a server answer follow it with waitFor.
     */
    private void tapRegister(String name, String pwd) {
        field("hucn_reg_l1").setText(name);
        field("hucn_reg_l2").setText(pwd);
        v("hucn_user_register_btn").performClick();
    }

    @Test
    public void registeringLogsTheNewUserInAndRemembersTheAccount() {
        openRegister();
        // The form arrives prefilled: two lowercase letters and 7 digits for the account, 6 digits
        // for the password.
        assertTrue(field("hucn_reg_l1").getText().toString().matches("[a-z]{2}[0-9]{7}"));
        assertTrue(field("hucn_reg_l2").getText().toString().matches("[0-9]{6}"));
        tapRegister("player7", "pass123");
        waitFor(() -> !events.isEmpty());
        // 10001 is the first userId a fresh PlatformServer hands out; the sign is 32 lowercase hex
        // digits.
        assertTrue(events.get(0), events.get(0).matches("login:10001:[0-9a-f]{32}:\\d+"));
        assertEquals("player7,欢迎您回来！", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());

        // A second Login in the same test shows the account was kept: name, password and the
        // auto-login box come back filled.
        HUCNSdk.Login(game, listener);
        page = openStarted();
        assertEquals("player7", field("hucn_login_l1").getText().toString());
        assertEquals("pass123", field("hucn_login_l3").getText().toString());
        assertTrue(((CheckBox) v("hucn_autologin_box")).isChecked());
    }

    @Test
    public void brokenRulesShowTheirTipInRedAndSendNothing() {
        openRegister();
        String accountTip = page.getString(id("hucn_account_tip", "string"));
        // The case's account is also the assertion message, so a failure names the case. The
        // all-digit name gets its own message rather than the account-tip resource.
        String[][] cases = {{"ab", "123456", accountTip}, {"ab-cd!", "123456", accountTip},
                {"12345", "123456", "用户名不能纯数字"}};
        for (String[] c : cases) {
            tapRegister(c[0], c[1]);
            assertEquals(c[0], c[2], tip(1).getText().toString());
            assertEquals(Color.RED, tip(1).getCurrentTextColor());
        }
        // Once the account passes, tip 1 goes back to the gray color resource and only the
        // password tip turns red.
        tapRegister("abcde", "12345");
        assertEquals(page.getColor(id("hucn_text_gray", "color")), tip(1).getCurrentTextColor());
        assertEquals(page.getString(id("hucn_password_tip", "string")), tip(2).getText().toString());
        assertEquals(Color.RED, tip(2).getCurrentTextColor());
        // Empty fields are reported by a toast, not by a tip.
        tapRegister("", "123456");
        assertEquals("请输入帐号", ShadowToast.getTextOfLatestToast());
        tapRegister("abcde", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        field("hucn_reg_l1").setText("abcdefghij1234567");
        // 17 characters typed, 15 kept: the account field caps its length.
        assertEquals(15, field("hucn_reg_l1").length());
        // Gives delayed and background work 300 ms, so the checks below also cover late sends.
        advance(300);
        assertTrue(events.isEmpty());
        assertFalse(page.isFinishing());
    }

    @Test
    public void aTakenNameIsReportedWhenLeavingTheFieldAndRefusedAtRegistering() throws Exception {
        // Creates player7 through HTTP before the page opens, so the name is taken from the start.
        registerAtServer("player7", "pass123");
        openRegister();
        TextView account = field("hucn_reg_l1");
        account.setText("newbie9");
        // Moving focus from the account to the password field triggers the name check; a free name
        // leaves tip 1 empty.
        account.requestFocus();
        field("hucn_reg_l2").requestFocus();
        waitFor(() -> tip(1).getText().length() == 0);

        account.setText("player7");
        account.requestFocus();
        field("hucn_reg_l2").requestFocus();
        // The suggestion appends the first free number: player7 is taken and player71 is not.
        waitFor(() -> tip(1).getText().toString().equals("该帐号已存在,推荐帐号：player71"));
        assertEquals(page.getColor(id("hucn_red", "color")), tip(1).getCurrentTextColor());

        // Registering a taken name gets the server's error message, which is shown in tip 1; no
        // login event follows and the page stays open.
        tapRegister("player7", "other12");
        waitFor(() -> tip(1).getText().toString().equals("该帐号已存在"));
        assertTrue(events.isEmpty());
        assertFalse(page.isFinishing());
    }

    @Test
    public void backReturnsToTheLoginPage() {
        openRegister();
        // The form's own back button returns to the login form within the same activity.
        v("hucn_left_btn").performClick();
        waitFor(() -> v("hucn_login_l1") != null);
        assertNull(v("hucn_reg_l1"));
        assertTrue(events.isEmpty());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        // Only the system back reports; comparing the whole list proves no other event came first.
        assertEquals(java.util.List.of("cancel"), events);
    }
}
