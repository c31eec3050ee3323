/*
 * Screen measurements: dp-to-pixel conversion, window size in pixels, and a landscape check.
 */
package cn.selrilor.applib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DisplayUtils {

	public static int dp2Px(int dp) {
		// Uses the system density rather than a context's density, and adds 0.5 to round: 60dp at
		// density 1.5 gives 90.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	/** [宽, 高] 像素 */
	public static int[] getScreenWH(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	/** 是否横屏 */
	public static boolean isScreenChange(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
