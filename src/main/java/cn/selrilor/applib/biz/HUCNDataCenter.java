/*
 * Runs named service methods on a shared thread pool, reports back on the main thread, and holds
 * the process-wide AppConfig and IRecharge. startTask shows an optional loading dialog, looks the
 * method up by name and argument count, invokes it on a pool thread, then posts the outcome to the
 * main-thread handler, which closes the dialog and runs the callback.
 */
package cn.selrilor.applib.biz;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.exception.EdgException;
import cn.selrilor.applib.model.AppConfig;
import cn.selrilor.applib.service.BaseService;
import cn.selrilor.applib.utils.DialogUtils;
import cn.selrilor.applib.utils.ToastUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务与共享数据（配置、充值回调）
 */
public class HUCNDataCenter {

	private static final HUCNDataCenter instance = new HUCNDataCenter();

	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AppConfig config;
	private IRecharge recharge;

	public static HUCNDataCenter getInstance() {
		return instance;
	}

	/**
	 * 在后台线程调用 service 的 method，然后在主线程回调 onSuccess(结果) 或 onFailure(原因)，最后 onFinish
	 *
	 * @param showLoading 执行时显示等待框
	 * @param showError 失败时提示原因
	 */
	public void startTask(final Activity activity, final BaseService service, final String method,
			final AjaxCallBack<Object> callBack, final Object[] args, boolean showLoading, final boolean showError) {
		final Dialog loading = showLoading ? DialogUtils.showLoadingDialog(activity) : null;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Object result;
				boolean ok = false;
				try {
					// The service's own exception arrives wrapped in InvocationTargetException and
					// is unwrapped so onFailure sees it directly; lookup and access errors are
					// passed on as they are.
					result = find(service, method, args.length).invoke(service, args);
					ok = true;
				} catch (InvocationTargetException e) {
					result = e.getCause();
				} catch (Exception e) {
					result = e;
				}
				final Object t = result;
				final boolean success = ok;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (loading != null && loading.isShowing()) {
							loading.dismiss();
						}
						if (success) {
							callBack.onSuccess(t);
						} else {
							// Only an EdgException carries a message from the server; every other
							// failure shows the generic network message.
							if (showError) {
								ToastUtil.showMessage(activity, t instanceof EdgException ? ((Throwable) t).getMessage()
										: "网络连接失败，请稍后重试");
							}
							callBack.onFailure((Throwable) t);
						}
						// onFinish follows both onSuccess and onFailure and receives the result or
						// the exception.
						callBack.onFinish(t);
					}
				});
			}
		});
	}

	/**
	 * Matches on name and parameter count only, not on parameter types, and takes the first public
	 * method, inherited ones included, that fits; with two overloads of the same count the choice
	 * follows the order getMethods returns.
	 */
	private static Method find(BaseService service, String name, int count) throws NoSuchMethodException {
		for (Method m : service.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == count) {
				return m;
			}
		}
		throw new NoSuchMethodException(name);
	}

	public AppConfig getConfig() {
		return config;
	}

	public void setConfig(AppConfig config) {
		this.config = config;
	}

	public IRecharge getIRecharge() {
		return recharge;
	}

	public void setIRecharge(IRecharge recharge) {
		this.recharge = recharge;
	}

	/** 充值时按金额给出游戏自定义的 extraInfo */
	public interface IRecharge {
		String getExtraInfo(double amount);
	}
}
