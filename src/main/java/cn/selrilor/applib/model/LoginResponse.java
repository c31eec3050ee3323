/*
 * Read-only reply of register, login and cc login; userId and cc sit at the top level, and
 * userInfo nests a full User.
 */
package cn.selrilor.applib.model;

/**
 * 注册、登录、cc 登录的返回
 */
public class LoginResponse {
	private long userId;
	private String cc;
	private String sign;
	private long timestamp;
	private User userInfo;

	public long getUserId() { return userId; }
	public String getCc() { return cc; }
	public String getSign() { return sign; }
	public long getTimestamp() { return timestamp; }
	public User getUserInfo() { return userInfo; }
}
