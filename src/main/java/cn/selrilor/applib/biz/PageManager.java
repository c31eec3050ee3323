/*
 * Opens platform web pages in HucnActivity. Each public method picks a path, a title and
 * parameters and hands them to open, which builds the address and starts the activity. recharge
 * defers its work by one main-looper turn so that a game can register its IRecharge right after
 * calling it.
 */
package cn.selrilor.applib.biz;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.selrilor.applib.constants.URLs;
import cn.selrilor.applib.https.NetUtil;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.fragment.WebsiteFragment;

/**
 * 平台的网页：在 HucnActivity 中以 WebsiteFragment 打开 URLs.SERVER + 路径，参数和 cc 放在查询串中
 */
public class PageManager {

	/** 绑定手机、密保问题页面的请求码，结果码为 989 */
	public static final int REQUEST_CODE = 987;

	/**
	 * Every value is turned into text with String.valueOf; for example, updatePass with account
	 * "a1" builds SERVER + "user/password?account=a1", followed by the cc parameter when one is
	 * set. When a fragment is found under the given tag, it starts the page for a result with
	 * REQUEST_CODE, so the result goes to that fragment; with no tag, or no fragment under it, the
	 * page starts without a result.
	 */
	private static void open(Activity activity, String path, String title, Bundle params, String fragmentTag) {
		Uri.Builder builder = Uri.parse(URLs.SERVER + path).buildUpon();
		if (params != null) {
			for (String key : params.keySet()) {
				builder.appendQueryParameter(key, String.valueOf(params.get(key)));
			}
		}
		if (NetUtil.getInstance().getCc() != null) {
			builder.appendQueryParameter("cc", NetUtil.getInstance().getCc());
		}
		Intent intent = new Intent(activity, HucnActivity.class);
		intent.putExtra("module", WebsiteFragment.TAG);
		intent.putExtra("title", title);
		intent.putExtra("url", builder.build().toString());
		Fragment fragment = fragmentTag == null ? null : activity.getFragmentManager().findFragmentByTag(fragmentTag);
		if (fragment != null) {
			fragment.startActivityForResult(intent, REQUEST_CODE);
		} else {
			activity.startActivity(intent);
		}
	}

	/**
	 * Builds a one-entry Bundle whose value is already a string, so numbers such as uid reach the
	 * query as their decimal text.
	 */
	private static Bundle params(String key, Object value) {
		Bundle bundle = new Bundle();
		bundle.putString(key, String.valueOf(value));
		return bundle;
	}

	public static void updatePass(Activity activity, String account) {
		open(activity, "user/password", "修改密码", params("account", account), null);
	}

	public static void bindingMobile(Activity activity, String account, String fragmentTag) {
		open(activity, "user/mobile", "绑定手机", params("account", account), fragmentTag);
	}

	public static void setSecretQuestion(Activity activity, String account, String fragmentTag) {
		open(activity, "user/question", "设置密保", params("account", account), fragmentTag);
	}

	public static void findPwdBySecret(Activity activity) {
		open(activity, "user/findpwd/question", "密保找回密码", null, null);
	}

	public static void findPwdByMobile(Activity activity) {
		open(activity, "user/findpwd/mobile", "手机找回密码", null, null);
	}

	public static void findPwdByWeiXin(Activity activity) {
		open(activity, "user/findpwd/weixin", "微信找回密码", null, null);
	}

	public static void go2ResetPass(Activity activity) {
		open(activity, "user/resetpwd", "重置密码", null, null);
	}

	/**
	 * 充值页面。游戏设置的 IRecharge 在本次调用之后才登记，所以稍后再取，按金额得到 extraInfo；
	 * 调用时先清掉此前登记的，以免金额不符、未打开页面的充值留下的 IRecharge 用到这次
	 */
	public static void recharge(final Activity activity, final Bundle bundle) {
		HUCNDataCenter.getInstance().setIRecharge(null);
		// The posted runnable runs on a later main-looper turn, after the caller's own code, so an
		// IRecharge set right after this call is picked up; clearing it again once read limits it
		// to one page.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				HUCNDataCenter.IRecharge recharge = HUCNDataCenter.getInstance().getIRecharge();
				HUCNDataCenter.getInstance().setIRecharge(null);
				// extraInfo comes from the IRecharge only when the caller left it out and gave an
				// amount; the amount string is parsed as a double, so "6" gives getExtraInfo(6.0),
				// and a null result leaves the bundle unchanged.
				if (recharge != null && !bundle.containsKey("extraInfo") && bundle.containsKey("amount")) {
					String extraInfo = recharge.getExtraInfo(Double.parseDouble(bundle.getString("amount")));
					if (extraInfo != null) {
						bundle.putString("extraInfo", extraInfo);
					}
				}
				open(activity, "pay", "充值", bundle, null);
			}
		});
	}

	public static void go2Gifts(Activity activity, int gameId, String title, boolean flag) {
		open(activity, "gift", title, params("gameId", gameId), null);
	}

	public static void sendMessage(Activity activity, long uid, int type, String title, boolean flag) {
		Bundle bundle = params("uid", uid);
		bundle.putString("type", String.valueOf(type));
		open(activity, "message/send", title, bundle, null);
	}

	public static void getMessageList(Activity activity, long uid) {
		open(activity, "message", "消息", params("uid", uid), null);
	}

	public static void go2DownloadCenter(Activity activity, Object filter) {
		open(activity, "download", "下载中心", null, null);
	}
}
