/*
 * Holds process-wide server and login state: one eager instance carries the cc after login, and
 * initServerUrl may replace the static URLs.SERVER with a saved server.
 */
package cn.selrilor.applib.https;

import android.text.TextUtils;

import cn.selrilor.applib.constants.URLs;
import cn.selrilor.applib.utils.PreferenceUtils;

/**
 * 服务器地址与登录后的 cc
 */
public class NetUtil {

	private static final NetUtil instance = new NetUtil();

	private volatile String cc;

	public static NetUtil getInstance() {
		return instance;
	}

	/**
	 * 测试设置界面保存了服务器（偏好 server）时使用它，否则保留 URLs.SERVER
	 */
	public static void initServerUrl() {
		// PreferenceUtils.init must have run first, because getInstance returns null until then.
		String server = PreferenceUtils.getInstance().getSettingString("server", null);
		if (!TextUtils.isEmpty(server)) {
			URLs.SERVER = server.endsWith("/") ? server : server + "/";
		}
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}
}
