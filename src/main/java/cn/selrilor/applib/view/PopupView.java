/*
 * Wraps a transparent, focusable PopupWindow that shows a caller's content view at the bottom of
 * the screen and closes on an outside touch. An action stored by setClick runs once, after the
 * next dismissal of any kind, and is then cleared. A caller that wants an action after the menu
 * has gone sets it first and then calls dismiss.
 */
package cn.selrilor.applib.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 底部弹出的菜单。setClick 设置的动作在菜单关闭之后执行，一次有效
 */
public class PopupView {

	private final PopupWindow window;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private IClick click;

	public PopupView(Context context) {
		window = new PopupWindow(context);
		window.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// The action runs in a task posted after the dismissal. click is read and set to
				// null inside that task, so an action set before the task runs still fires, and it
				// fires only once.
				handler.post(new Runnable() {
					@Override
					public void run() {
						IClick c = click;
						click = null;
						if (c != null) {
							c.doSomeThing();
						}
					}
				});
			}
		});
	}

	public void setView(View view) {
		window.setContentView(view);
	}

	public void show(View anchor) {
		window.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
	}

	public void dismiss() {
		window.dismiss();
	}

	public boolean isShowing() {
		return window.isShowing();
	}

	public void setClick(IClick click) {
		this.click = click;
	}

	public interface IClick {
		void doSomeThing();
	}
}
