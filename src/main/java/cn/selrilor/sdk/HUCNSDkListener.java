package cn.selrilor.sdk;

/**
 * Implemented by the host game to receive login success, login cancel and exit events.
 */
public interface HUCNSDkListener {
	/**
	 * 登录成功之后
	 * @param account 账号
	 * @param userId 用户ID
	 * @param token token
	 */
	void LoginSuccess(String account,String userId,String token);
	void exitApp();
	void cancelLogin();
}
