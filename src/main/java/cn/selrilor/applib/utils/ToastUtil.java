/*
 * Toast helpers: a short one with the default placement, and a longer one near the top of the
 * screen.
 */
package cn.selrilor.applib.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {

	public static void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/** 显示在屏幕上方的较长提示，带系统的淡入淡出 */
	public static void showAnimationToast(Context context, String message) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		// Offset 60dp from the top, converted with the system density, so at density 2 the toast
		// sits 120 pixels down.
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, DisplayUtils.dp2Px(60));
		toast.show();
	}
}
