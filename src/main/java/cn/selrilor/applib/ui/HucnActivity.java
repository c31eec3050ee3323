/*
 * Hosts one HucnFragment at a time in the window's content area, choosing it by class name from
 * the launching intent. The first screen is not put on the back stack, but screens shown by
 * replace are. Back is first offered to the current fragment, then pops the stack, and finishes
 * the activity only when the stack is empty.
 */
package cn.selrilor.applib.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.AppHelper;
import cn.selrilor.applib.utils.PreferenceUtils;

/**
 * SDK 的界面：显示类名为 extra "module" 的 HucnFragment，返回键先交给它的 onKeyBack
 */
public class HucnActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 测试设置等界面可在游戏调用 Init 之前打开
		if (PreferenceUtils.getInstance() == null) {
			PreferenceUtils.init(getApplicationContext());
		}
		// Skipped on recreation because the fragment manager restores the shown fragment itself;
		// adding it again would show a duplicate.
		if (savedInstanceState == null) {
			show(getIntent().getStringExtra("module"), false);
		}
	}

	private void show(String tag, boolean addToBackStack) {
		// Every fragment, including those shown by replace, receives the launching intent's extras
		// as its arguments.
		Fragment fragment = Fragment.instantiate(this, tag, getIntent().getExtras());
		FragmentTransaction ft = getFragmentManager().beginTransaction().replace(android.R.id.content, fragment, tag);
		if (addToBackStack) {
			ft.addToBackStack(tag);
		}
		ft.commit();
	}

	/** 换成类名为 tag 的界面，返回键回到当前界面 */
	public void replace(String tag) {
		show(tag, true);
	}

	public void defaultFinish() {
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public void hideSoftInput() {
		AppHelper.hideSoftInput(this);
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
		if (fragment instanceof HucnFragment && ((HucnFragment) fragment).onKeyBack()) {
			return;
		}
		// replace() 换上的界面先退回上一个界面
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}
}
