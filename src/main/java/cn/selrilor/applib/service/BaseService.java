/*
 * Base for service classes: every instance uses the HttpManager singleton, so a session id set
 * through any service applies to all of them.
 */
package cn.selrilor.applib.service;

import android.app.Activity;

import cn.selrilor.applib.https.HttpManager;

/**
 * 服务基类：方法由 HUCNDataCenter.startTask 按名字在后台调用；会话号由所有服务共用
 */
public class BaseService {

	protected HttpManager client = HttpManager.getInstance();

	public void setSessionId(String sessionId) {
		client.setSessionId(sessionId);
	}

	public String getSessionId() {
		return client.getSessionId();
	}

	/**
	 * 任务的默认设置。startTask 的每次调用都给出自己的设置，所以这里没有要保存的
	 */
	public void config(Activity activity, String method, boolean showLoading, boolean showError) {
	}
}
