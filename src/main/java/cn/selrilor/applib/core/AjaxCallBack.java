/*
 * Every hook does nothing by default, so a caller overrides only the outcomes it cares about.
 */
package cn.selrilor.applib.core;

/**
 * 异步任务的回调，都在主线程调用（onLoading 除外，它在下载线程上）
 *
 * @param <T> 结果类型
 */
public abstract class AjaxCallBack<T> {

	public void onSuccess(Object t) {
	}

	public void onFailure(Throwable t) {
	}

	public void onFinish(Object t) {
	}

	/** 下载进度，total 为文件总大小（未知时为 -1） */
	public void onLoading(long total, long current) {
	}
}
