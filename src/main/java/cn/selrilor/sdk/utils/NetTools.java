/*
 * Asks ConnectivityManager for the active network and reports whether it is connected; with no
 * active network the answer is false.
 */
package cn.selrilor.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetTools {

	/** 有可用的网络 */
	public static boolean checkTheNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
