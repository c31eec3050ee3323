/*
 * Robolectric tests of the SDK's init flow against a stub platform server. They check the init
 * request and the config it leaves behind, the retry offered after a connection failure, the
 * dialog builder's buttons and back handling, that a duplicate init or an offline login sends
 * nothing more, and that role and recharge reports carry the server id set by ServerLogin. Every
 * test judges the requests that reached the stub by the entries it recorded in server.inits and
 * server.reports.
 */
package cn.selrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.constants.URLs;
import cn.selrilor.applib.utils.FileHelper;
import cn.selrilor.applib.utils.FileNameGenerator;
import cn.selrilor.sdk.view.CustomDialog;
import cn.selrilor.sdk.view.HucnDialog;
import cn.selrilor.stub.PlatformServer;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class InitTest extends SdkTestBase {

    @Test
    public void initAsksTheServerWithTheDeviceInfoAndKeepsItsConfig() {
        init();
        // The stub's URL has to equal URLs.SERVER, which is why every other expected URL in these
        // tests is built from server.url().
        assertEquals(server.url(), URLs.SERVER);
        assertEquals(1, server.inits.size());
        // The init request carries sdkVersion "1.0", the same version that the admin version line
        // in LoginTest ends with.
        assertEquals("1.0", server.inits.get(0).get("sdkVersion"));
        assertEquals(12, HUCNDataCenter.getInstance().getConfig().getGameId());
        assertEquals(server.url() + "bbs/", DataCenter.getInstance().getAppConfig().getBbsHost());
    }

    @Test
    public void aFailedInitOffersRetryThatWorksOnceTheServerAnswers() throws Exception {
        int closedPort;
        // Port 0 makes the system choose a free port, and the socket is closed before Init runs,
        // so nothing listens there and the first init fails on connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        useServer("http://127.0.0.1:" + closedPort + "/");
        // This PNG, saved under the image path of the "startlogo" name, is the cached start logo,
        // so Init is expected to show a CustomDialog before any answer arrives.
        try (FileOutputStream out = new FileOutputStream(FileHelper.getInstance(app())
                .getImagePath(new FileNameGenerator().generate("startlogo")))) { // a cached start logo
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        HUCNSdk.Init(game, listener);
        Dialog logo = latestDialog();
        assertTrue(logo instanceof CustomDialog && logo.isShowing());
        // The failure dialog appears asynchronously, so the test waits until the newest dialog
        // contains "初始化失败" rather than checking at once.
        waitFor(() -> latestDialog() != null && findText(latestDialog().getWindow().getDecorView(), "初始化失败") != null);
        Dialog failed = latestDialog();

        // The good server is restored before "重试" is tapped, so the retry is the only init the
        // stub records and the count stays at 1.
        useServer(server.url());
        clickText(failed, "重试");
        waitFor(() -> HUCNDataCenter.getInstance().getConfig() != null);
        assertEquals(1, server.inits.size());
        assertFalse(failed.isShowing());
        assertFalse(logo.isShowing());
        // Login ran the init, so the login page follows it
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals("cn.selrilor.sdk.fragment.LoginFragment", nextStarted().getStringExtra("module"));
    }

    @Test
    public void dialogButtonsWithoutListenersCloseItAndANotCancelableOneStaysOnBack() {
        // Both buttons get null listeners, and the test expects a click on either one to close the
        // dialog anyway.
        HucnDialog.Builder builder = new HucnDialog.Builder(game).setMessage("提示")
                .setPositiveButton("确定", null).setNegativeButton("取消", null);
        builder.setCancelable(false);
        // The one builder is reused, and create() gives a fresh dialog on each pass, so each
        // button is tried on a dialog that is still open.
        for (String button : List.of("确定", "取消")) {
            HucnDialog dialog = builder.create();
            dialog.show();
            // Because the dialog is not cancelable, back must leave it showing.
            dialog.onBackPressed();
            assertTrue(dialog.isShowing());
            clickText(dialog, button);
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void aSecondInitInFlightIsIgnoredAndLoginWithoutNetworkDoesNothing() {
        HUCNSdk.Init(game, listener);
        // The second call comes before the first can finish, so it is made while an init is still
        // in flight.
        HUCNSdk.Init(game, listener);
        waitFor(() -> HUCNDataCenter.getInstance().getConfig() != null);
        // The extra 500 ms gives an ignored duplicate request time to reach the stub before the
        // count is checked.
        advance(500);
        assertEquals(1, server.inits.size());

        // A null active network makes the device look offline to the SDK.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HUCNSdk.Login(game, listener);
        advance(500);
        assertEquals(1, server.inits.size());
        // Offline, Login neither starts a new init nor opens the login page.
        assertEquals(null, nextStarted());
    }

    @Test
    public void roleAndRechargeReportsReachTheServerWithTheServerId() throws Exception {
        init();
        HUCNSdk sdk = HUCNSdk.getInstance();
        try {
            sdk.updateLevel(12);
            // Reaching this line means updateLevel accepted a missing server id, so the test fails
            // here.
            throw new AssertionError("a server id of 0 must be refused");
        } catch (IllegalArgumentException expected) {
            // before ServerLogin there is no server id
        }
        // ServerLogin sends its own report, which becomes entry 0.
        sdk.ServerLogin(3);
        // Waiting after each call keeps the reports in call order, so entries 0 to 3 are the
        // login, level, nickname and recharge reports.
        waitFor(() -> server.reports.size() == 1);
        sdk.updateLevel(12);
        waitFor(() -> server.reports.size() == 2);
        sdk.updateNickName("勇者");
        waitFor(() -> server.reports.size() == 3);
        sdk.rechargeReceive(true, "支付成功");
        waitFor(() -> server.reports.size() == 4);

        Map<String, String> login = server.reports.get(0);
        assertEquals("sdk/notify/login", login.get("path"));
        assertEquals("3", login.get("serverId"));
        assertNotNull(login.get("sessionId"));
        assertEquals("12", server.reports.get(1).get("level"));
        assertEquals("3", server.reports.get(1).get("serverId"));
        assertEquals("sdk/notify/role", server.reports.get(2).get("path"));
        assertEquals("勇者", server.reports.get(2).get("nickName"));
        assertEquals("3", server.reports.get(2).get("serverId"));
        assertEquals("sdk/notify/recharge", server.reports.get(3).get("path"));
        assertEquals("true", server.reports.get(3).get("result"));
        assertEquals("支付成功", server.reports.get(3).get("message"));
    }
}
