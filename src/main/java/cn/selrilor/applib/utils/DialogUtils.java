/*
 * Shows a spinner dialog that cannot be cancelled. On a finishing activity it skips show but still
 * returns the dialog, so callers can dismiss it either way.
 */
package cn.selrilor.applib.utils;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

public class DialogUtils {

	/** 显示不可取消的等待框 */
	public static Dialog showLoadingDialog(Activity activity) {
		Dialog dialog = new Dialog(activity, RP.style(activity, "HucnDialog"));
		dialog.setContentView(new ProgressBar(activity));
		dialog.setCancelable(false);
		if (!activity.isFinishing()) {
			dialog.show();
		}
		return dialog;
	}
}
