/*
 * Static holder for the private "hucn_setting" preferences. getInstance returns null until init
 * runs, and each call to init replaces the instance.
 */
package cn.selrilor.applib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地设置，init 之后才可使用
 */
public class PreferenceUtils {

	private static PreferenceUtils instance;

	private final SharedPreferences sp;

	private PreferenceUtils(Context context) {
		sp = context.getSharedPreferences("hucn_setting", Context.MODE_PRIVATE);
	}

	public static void init(Context context) {
		instance = new PreferenceUtils(context);
	}

	public static PreferenceUtils getInstance() {
		return instance;
	}

	public void SetSettingString(String key, String value) {
		// apply writes to disk in the background, but getters see the new value at once.
		sp.edit().putString(key, value).apply();
	}

	public String getSettingString(String key, String defValue) {
		return sp.getString(key, defValue);
	}

	public void SetSettingBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).apply();
	}

	public boolean getSettingBool(String key, boolean defValue) {
		return sp.getBoolean(key, defValue);
	}
}
