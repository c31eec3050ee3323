/*
 * Keeps the SDK's app configuration in one shared instance and splits its popup ads into two
 * queues: type 3 ads go to a pre-pay queue and all other types go to a regular queue. Each queue
 * is handed out one ad at a time, front first. The class also downloads regular-ad, login-ad and
 * start-logo images into the FileHelper save directory, skipping files that are already cached. It
 * shows a popup ad through PopLayout and reports dismissal back through ICallBack. setAppConfig
 * must run before either queue getter, because both lists are created there.
 */
package cn.selrilor.sdk;

import android.content.Context;
import android.text.TextUtils;

import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.https.HttpManager;
import cn.selrilor.applib.model.AppConfig;
import cn.selrilor.applib.utils.FileHelper;
import cn.selrilor.applib.utils.FileNameGenerator;
import cn.selrilor.sdk.domain.SDK_LoginAdv;
import cn.selrilor.sdk.domain.SDK_PopAdv;
import cn.selrilor.sdk.view.PopLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据管理工具
 *
 */
public class DataCenter {

	private AppConfig appConfig;
	/**
	 * Regular popup ads in config order, consumed from the front by getFirstPopAdv.
	 */
	private List<SDK_PopAdv> ads;
	private List<SDK_PopAdv> preAds;

	/**
	 * Rebuilds both queues on each call, so any ads not yet handed out are dropped. A null ad list
	 * gives two empty queues. Example: ad types [1, 3, 2] give ads = [1, 2] and preAds = [3].
	 */
	public void setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
		ads = new ArrayList<SDK_PopAdv>();
		preAds = new ArrayList<SDK_PopAdv>();
		if (appConfig.getPopAdvList() != null) {
			for (int i = 0; i < appConfig.getPopAdvList().size(); i++) {
				SDK_PopAdv p = appConfig.getPopAdvList().get(i);
				if (appConfig.getPopAdvList().get(i).getType() != 3) {
					ads.add(p);
				} else {
					preAds.add(p);
				}
			}
		}
	}

	/**
	 * 获取第一个广告，并且从队列中移除
	 * 
	 * @return
	 */
	public SDK_PopAdv getFirstPopAdv() {
		SDK_PopAdv ad = null;
		// Returns null once the queue is empty. Otherwise it removes the head, so successive calls
		// walk the ads in their original order.
		if (ads.size() > 0) {
			ad = ads.get(0);
			ads.remove(0);
		}
		return ad;
	}

	/**
	 * 获取第一预支付广告，并且从队列中移除
	 * 
	 * @return
	 */
	public SDK_PopAdv getPrePayPopAdv() {
		SDK_PopAdv ad = null;
		if (preAds.size() > 0) {
			ad = preAds.get(0);
			preAds.remove(0);
		}
		return ad;
	}

	// ----------------------------------------------------------------------------------
	/**
	 * 应用单例模式
	 */
	private static class Holder {
		/**
		 * The holder class is only initialised on the first getInstance call, and JVM class
		 * initialisation makes that creation happen once.
		 */
		static DataCenter instance = new DataCenter();
	}

	public static DataCenter getInstance() {
		return Holder.instance;
	}

	private DataCenter() {
	}

	public AppConfig getAppConfig() {
		return appConfig;
	}

	/**
	 * 获取登录广告，如果为null表示没登录广告
	 * 
	 * @return
	 */
	public SDK_LoginAdv getLoginAdv() {
		// Null both before setAppConfig has run and when the config carries no login ad.
		if (appConfig != null) {
			return appConfig.getLoginAdv();
		}
		return null;
	}

	/**
	 * 后台缓存广告俩
	 * 
	 * @param context
	 */
	public void saveAd(Context context, final ICallBack callBack) {
		// Without a config, this returns without ever calling the callback.
		if (appConfig == null) {
			return;
		}
		if (ads != null && ads.size() > 0) {
			for (int i = 0; i < ads.size(); i++) {
				String url = ads.get(i).getImageUrl();
				if (!TextUtils.isEmpty(url)) {
					ads.get(i).setImageUrl(url);
					// The null callback means completion of each download is not tracked.
					saveFile(context, url, ads.get(i).getSize(), null);
				}
			}
		}
		// Fires as soon as the ad downloads have been started, not when they finish. The login-ad
		// image is queued only after this.
		callBack.finish(null);
		if (appConfig.getLoginAdv() != null) {
			String url = appConfig.getLoginAdv().getImage();
			if (!TextUtils.isEmpty(url)) {
				saveFile(context, url, appConfig.getLoginAdv().getSize(), null);
			}
		}
	}

	/**
	 * 将文件保存到固定地点，key-value存储
	 * 
	 * @param context
	 * @param url
	 */
	private void saveFile(Context context, String url, long size,
			ICallBack callBack) {
		// The stored file name is derived from the URL, and saveImage uses it to locate the cached
		// copy.
		String name = new FileNameGenerator().generate(url);
		saveImage(context, url, name, size, callBack);
	}

	/**
	 * 将图片保存在sdcard上
	 * 
	 * @param context
	 */
	public void saveLogo(Context context) {
		if (appConfig != null) {
			// The fixed key gives the logo a single file name. When the config has no logo URL,
			// that file is deleted instead of downloaded.
			String name = new FileNameGenerator().generate("startlogo");
			if (appConfig.getStartLogo() != null
					&& appConfig.getStartLogo().getUrl() != null) {
				saveImage(context, appConfig.getStartLogo().getUrl(), name,
						appConfig.getStartLogo().getSize(), null);
			} else {
				// delete the saved logo file
				FileHelper helper = FileHelper.getInstance(context);
				String savePath = helper.getSaveDirectory() + File.separator
						+ name;
				helper.deleteFile(new File(savePath));
			}
		}
	}

	/**
	 * @param context
	 * @param url
	 * @param name
	 * @param size
	 * @param callBack
	 */
	private void saveImage(Context context, String url, String name, long size,
			final ICallBack callBack) {
		FileHelper helper = FileHelper.getInstance(context);
		String savePath = helper.getSaveDirectory() + File.separator + name;
		File file = new File(savePath);
		// A download starts only when the cached file check with the expected size fails. The
		// callback receives the download result on success, null on failure, and the existing File
		// when nothing needed fetching.
		if (!FileHelper.isExists(file, size)) {
			HttpManager.getInstance().download(url, null, savePath, false,
					new AjaxCallBack<File>() {

						@SuppressWarnings("unchecked")
						@Override
						public void onSuccess(Object t) {
							if (callBack != null) {
								callBack.finish(t);
							}
							super.onSuccess(t);
						}

						@Override
						public void onFailure(Throwable t) {
							super.onFailure(t);
							if (callBack != null) {
								callBack.finish(null);
							}
						}
					});
		} else {
			if (callBack != null) {
				callBack.finish(file);
			}
		}
	}

	/**
	 * 显示弹出广告
	 * 
	 * @param activity
	 * @param adv
	 *            广告
	 * @param duration
	 *            显示时间
	 * @param callBack
	 *            显示完毕
	 * @param listener
	 *            keyback 例如不可以点击才有
	 */
	public void showPopAds(Context activity, SDK_PopAdv adv, long duration,
			final ICallBack callBack, final OnKeyBackListener listener) {
		PopLayout popLayout = new PopLayout(activity, adv);
		// Dismissal always reports null to callBack. Back-key handling goes to the listener when
		// one is given, and otherwise returns false.
		popLayout.show(new PopLayout.IDismissListener() {

			@Override
			public void onDismiss() {
				callBack.finish(null);
			}

			@Override
			public boolean onKeyBack() {
				if (listener != null) {
					return listener.onKeyBack();
				}
				return false;
			}
		}, duration);
	}

	public interface ICallBack {
		void finish(Object result);
	}

	public interface OnKeyBackListener {
		boolean onKeyBack();
	}
}
