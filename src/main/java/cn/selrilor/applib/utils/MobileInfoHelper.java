/*
 * Builds a MobileInfo from the app's own version code, the app and channel settings saved in
 * preferences, and the device's ANDROID_ID, so PreferenceUtils.init must run first. The session id
 * is the MD5 of a parameter string, the same hashing FileNameGenerator uses for file names.
 */
package cn.selrilor.applib.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import cn.selrilor.applib.model.MobileInfo;

/**
 * 设备信息：游戏的版本号、测试设置保存的应用与渠道、设备号
 */
public class MobileInfoHelper {

	public static final String SDK_VERSION = "1.0";

	public static MobileInfo getMobileInfo(Context context, byte type) {
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package is not found, this is only logged and the version code
			// stays 0.
			L.i(e.toString());
		}
		PreferenceUtils sp = PreferenceUtils.getInstance();
		return new MobileInfo(SDK_VERSION, versionCode, sp.getSettingString("appId", null),
				sp.getSettingString("channelId", null), sp.getSettingString("channel", null),
				Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), type);
	}

	/** 会话号：设备信息参数串的 MD5 */
	public static String getSdkSessionId(String paramString) {
		return new FileNameGenerator().generate(paramString);
	}
}
