/*
 * Shows a short message in a small dark popup near the top of an Activity and closes it after
 * three seconds. A tap closes it, opens the message list for uid through PageManager and then
 * calls the caller's listener. The constructor casts the Context to Activity, so any other kind of
 * Context fails there.
 */
package cn.selrilor.applib.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.selrilor.applib.biz.PageManager;
import cn.selrilor.applib.utils.DisplayUtils;

/**
 * 屏幕上方的消息提示，3 秒后消失；点击打开该用户的消息列表
 */
public class ToastView {

	private final Activity activity;

	public ToastView(Context context) {
		activity = (Activity) context;
	}

	public void show(String message, final long uid, final OnClickListener listener) {
		// A finishing Activity gets no popup, and its listener can never be called.
		if (activity.isFinishing()) {
			return;
		}
		TextView view = new TextView(activity);
		view.setText(message);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(0xcc333333);
		view.setPadding(DisplayUtils.dp2Px(16), DisplayUtils.dp2Px(8), DisplayUtils.dp2Px(16), DisplayUtils.dp2Px(8));
		final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
				PageManager.getMessageList(activity, uid);
				listener.onClick();
			}
		});
		window.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
				DisplayUtils.dp2Px(60));
		// The 3000 ms delay sets the three-second lifetime; the timer still runs when a tap has
		// already closed the popup.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				window.dismiss();
			}
		}, 3000);
	}

	public interface OnClickListener {
		void onClick();
	}
}
