/*
 * Wraps the SDK server endpoints on top of BaseService's client. Every URL is URLs.SERVER plus a
 * path. init, regist, login and autoLogin return typed responses. The notify methods post form
 * fields under "sdk/notify/" and return nothing. EdgException and IOException are never caught
 * here, so each caller must handle network and server failures. The final boolean argument is true
 * only for login and autoLogin.
 */
package cn.selrilor.sdk;

import cn.selrilor.applib.constants.URLs;
import cn.selrilor.applib.exception.EdgException;
import cn.selrilor.applib.https.AjaxParams;
import cn.selrilor.applib.model.AppConfig;
import cn.selrilor.applib.model.AuthForm;
import cn.selrilor.applib.model.LoginResponse;
import cn.selrilor.applib.model.MobileInfo;
import cn.selrilor.applib.service.BaseService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SDKService extends BaseService {

    /**
     * Path prefixes joined onto URLs.SERVER, e.g. SDK_NOTIFY + "exit" gives "sdk/notify/exit".
     */
    public static final String SDK = "sdk/";
    public static final String SDK_NOTIFY = SDK + "notify/";

    /**
     * sdk初始化
     *
     * @param mobileInfo
     * @return
     * @throws EdgException
     * @throws IOException
     */
    public AppConfig init(MobileInfo mobileInfo) throws EdgException,
            IOException {
        // The device info object is posted as the body, and the reply is cast to AppConfig, the
        // type DataCenter.setAppConfig consumes.
        return (AppConfig) client.post(URLs.SERVER + SDK + "init", mobileInfo, AppConfig.class, false);
    }

    /**
     * 注册
     *
     * @param authForm
     * @return
     */
    public LoginResponse regist(AuthForm authForm) throws EdgException,
            IOException {
        // Registration posts to the plain "user" path, while login posts to "user/login".
        return (LoginResponse) client.post(URLs.SERVER + "user", authForm,
                LoginResponse.class, false);
    }

    /**
     * 登录
     *
     * @param authForm
     * @return
     */
    public LoginResponse login(AuthForm authForm) throws EdgException,
            IOException {
        return (LoginResponse) client.post(URLs.SERVER + "user/login", authForm,
                LoginResponse.class, true);
    }

    /**
     * CC登陆
     *
     * @param cc
     * @return
     */
    public LoginResponse autoLogin(String cc) throws EdgException,
            IOException {
        // The cc value goes in AjaxParams rather than a model object. The path ends with a slash,
        // unlike the other paths here.
        AjaxParams params = new AjaxParams();
        params.put("cc", cc);
        return (LoginResponse) client.post(URLs.SERVER + "user/cclogin/", params,
                LoginResponse.class, true);
    }

    /**
     * 退出游戏
     */
    public void notifyGameExit() throws EdgException, IOException {
        // Sends no body, and only the response code is read.
        client.postResponseCodeOnly(URLs.SERVER + SDK_NOTIFY + "exit", null,
                false);
    }

    /**
     * 进入游戏
     *
     * @param serverId
     */
    public void notifyGameLogin(Integer serverId) throws EdgException,
            IOException {
        Map<String, String> data = new HashMap<>();
        // String.valueOf on a null Integer yields the text "null", so a missing serverId is still
        // sent as a field.
        data.put("serverId", String.valueOf(serverId));
        client.postEncodedEntry(URLs.SERVER + SDK_NOTIFY + "login", data,
                false);
    }

    /**
     * SDK正在游戏中
     */
    public void notifyGamePlaying() throws EdgException, IOException {
        // An empty map is still passed, so the request is sent with no fields.
        Map<String, String> data = new HashMap<>();
        client.postEncodedEntry(URLs.SERVER + SDK_NOTIFY + "playing", data,
                false);
    }

    /**
     * 更新游戏角色等级
     *
     * @param level
     */
    public void notifyUpdateLevel(Integer serverId, Integer level)
            throws EdgException, IOException {
        // Level and nickname updates share the same "role" endpoint and differ only in the fields
        // sent.
        Map<String, String> data = new HashMap<>();
        data.put("level", String.valueOf(level));
        data.put("serverId", String.valueOf(serverId));
        client.postEncodedEntry(URLs.SERVER + SDK_NOTIFY + "role", data,
                false);
    }

    /**
     * 更新角色昵称
     *
     * @param nickName
     * @param serverId
     * @throws EdgException
     * @throws IOException
     */
    public void notifyUpdateNickName(String nickName, Integer serverId)
            throws EdgException, IOException {
        Map<String, String> data = new HashMap<>();
        data.put("nickName", nickName);
        data.put("serverId", String.valueOf(serverId));
        client.postEncodedEntry(URLs.SERVER + SDK_NOTIFY + "role", data,
                false);
    }

    /**
     * 通知收到充值
     *
     * @param result
     * @param message
     * @throws EdgException
     * @throws IOException
     */
    public void notifyRechargeReceive(Boolean result, String message)
            throws EdgException, IOException {
        Map<String, String> data = new HashMap<>();
        // A null Boolean is sent as "null". message is put as is, with no conversion.
        data.put("result", String.valueOf(result));
        data.put("message", message);
        client.postResponseCodeOnly(URLs.SERVER + SDK_NOTIFY + "recharge", data,
                false);
    }

}
