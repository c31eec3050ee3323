/*
 * Base for SDK screens: onCreateView inflates a shared frame with a title bar and a content
 * holder, then puts the view from the subclass's initView inside it. Subclasses can intercept Back
 * through onKeyBack, which HucnActivity asks before it pops its stack.
 */
package cn.selrilor.applib.ui.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.selrilor.applib.utils.RP;

/**
 * SDK 界面的基类：标题栏（hucn_left_btn、标题、右按钮）下放 initView 的内容
 */
public abstract class HucnFragment extends Fragment {

	protected LayoutInflater inflater;
	private View base;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		base = inflater.inflate(RP.layout(getActivity(), "hucn_base_layout"), container, false);
		// base is assigned before initView runs, so subclasses may call setTitleLayout from inside
		// initView, as WebsiteFragment does.
		View content = initView();
		// Detaches a reused view from its earlier parent, because addView throws if the child
		// already has one.
		if (content.getParent() != null) {
			((ViewGroup) content.getParent()).removeView(content);
		}
		((ViewGroup) base.findViewById(RP.id(getActivity(), "hucn_content"))).addView(content);
		return base;
	}

	protected abstract View initView();

	/** 界面的标识，即 TAG */
	protected abstract String setTag();

	/** 屏幕方向等配置改变 */
	protected void changeScreen() {
	}

	/** 返回键，返回 true 表示已处理 */
	public boolean onKeyBack() {
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		changeScreen();
	}

	protected Activity getMainActivity() {
		return getActivity();
	}

	/**
	 * 设置标题栏；按钮的图片为 0 时不显示该按钮
	 */
	protected void setTitleLayout(String title, int leftBtnDrawable, int rightBtnDrawable, View.OnClickListener l) {
		((TextView) base.findViewById(RP.id(getActivity(), "hucn_title_tv"))).setText(title);
		setButton((TextView) base.findViewById(RP.id(getActivity(), "hucn_left_btn")), leftBtnDrawable, l);
		setButton((TextView) base.findViewById(RP.id(getActivity(), "hucn_right_btn")), rightBtnDrawable, l);
	}

	/**
	 * Both buttons get the same listener, so it must tell them apart by the clicked view; the icon
	 * is drawn on the left of the text.
	 */
	private void setButton(TextView button, int drawable, View.OnClickListener l) {
		button.setVisibility(drawable == 0 ? View.GONE : View.VISIBLE);
		button.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
		button.setOnClickListener(l);
	}
}
