/*
 * Logs at info level under the tag HUCN; a null message prints as "null".
 */
package cn.selrilor.applib.utils;

import android.util.Log;

public class L {
	public static void i(String msg) {
		Log.i("HUCN", String.valueOf(msg));
	}
}
