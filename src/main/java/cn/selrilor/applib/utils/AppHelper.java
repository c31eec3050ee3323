/*
 * Helpers on an Activity or Context for the keyboard and other packages: hiding the soft keyboard,
 * checking whether a package is installed, launching it, and opening the system installer for an
 * APK file.
 */
package cn.selrilor.applib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.StrictMode;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

public class AppHelper {

	public static void hideSoftInput(Activity activity) {
		View view = activity.getCurrentFocus();
		// Without a focused view there is no window token to close the keyboard from, so nothing
		// is done.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static boolean checkApkInstall(Context context, String packageName) {
		return getPackageInfo(context, packageName) != null;
	}

	/** 未安装时为 null */
	public static PackageInfo getPackageInfo(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static void openApk(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// getLaunchIntentForPackage returns null for a missing package or one without a launcher
		// entry, and then nothing opens.
		if (intent != null) {
			// NEW_TASK is required because the context passed in may not be an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/** 打开系统的安装界面 */
	public static void install(Context context, String apkPath) {
		// 安装包在本应用的目录中，以文件地址交给安装程序
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
