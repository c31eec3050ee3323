package cn.selrilor.sdk;

/**
 * Implemented by the host game to receive login success, login cancel and exit events.
 */
public interface HUCNSDkListener {
	/**
	 * 登录成功之后
	 * @param userId 用户ID
	 * @param sign 签名
	 * @param timestamp 时间戳
	 */
	void LoginSuccess(String userId,String sign,String timestamp);
	void exitApp();
	void cancelLogin();
}
