/*
 * Copies plain text to the system clipboard under the label "hucn", replacing the clip that was
 * there.
 */
package cn.selrilor.applib.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipManagerUtils {

	/** 把 text 复制到剪贴板 */
	public static void copyToBoard(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("hucn", text));
	}
}
