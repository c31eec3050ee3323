/*
 * Builds and shows a confirm-exit dialog on HucnDialog; only the confirm button runs the caller's
 * callback, and cancel adds nothing beyond the dialog's own handling.
 */
package cn.selrilor.sdk.utils;

import android.app.Activity;
import android.content.DialogInterface;

import cn.selrilor.sdk.view.HucnDialog;

public class DialogUtils {

	/** 询问是否退出游戏，确定时执行 callBack */
	public static void showExitDialog(Activity activity, final ICallBack callBack) {
		new HucnDialog.Builder(activity).setTitle("提示").setMessage("确定要退出游戏吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// callBack is not checked for null; it is first used when confirm is
						// tapped.
						callBack.doSomeThing();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
	}

	public interface ICallBack {
		void doSomeThing();
	}
}
