/*
 * Looks up resource ids by name and type in the host app's package, so SDK resources resolve in
 * whatever app includes them. getIdentifier returns 0 when no resource matches, and later calls
 * such as inflate then throw.
 */
package cn.selrilor.applib.utils;

import android.content.Context;

/**
 * 按名字查找资源 id
 */
public class RP {

	private static int get(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int layout(Context context, String name) {
		return get(context, name, "layout");
	}

	public static int id(Context context, String name) {
		return get(context, name, "id");
	}

	public static int string(Context context, String name) {
		return get(context, name, "string");
	}

	public static int drawable(Context context, String name) {
		return get(context, name, "drawable");
	}

	public static int color(Context context, String name) {
		return get(context, name, "color");
	}

	public static int style(Context context, String name) {
		return get(context, name, "style");
	}

	public static int dimen(Context context, String name) {
		return get(context, name, "dimen");
	}

	/** 自动登录提示框的内容 */
	public static int getLayoutLoginDialog(Context context) {
		// Fixed names for resources of the login dialog and the loading animation; the animation
		// is looked up under the type "anim".
		return layout(context, "hucn_login_dialog");
	}

	public static int getIdImgLoading(Context context) {
		return id(context, "hucn_img_loading");
	}

	public static int getAnimRefreshRotate(Context context) {
		return get(context, "hucn_refresh_rotate", "anim");
	}

	public static int getIdDialogTitle(Context context) {
		return id(context, "hucn_dialog_title");
	}
}
