/*
 * Account record that serves as both the server's userInfo and the locally saved account. Setters
 * exist only for fields the client changes (account, userId, cc, mobile, recommend, password
 * protection, password), while name, nickname and photo are read-only.
 */
package cn.selrilor.applib.model;

/**
 * 用户信息：服务器返回的 userInfo，也是本地保存的帐号
 */
public class User {
	private String account;
	private String name;
	private long userId;
	private String cc;
	/**
	 * Matches the boolean "protection" extra that WebsiteFragment returns with result code 989,
	 * just as mobile matches its "mobile" extra.
	 */
	private boolean hasPasswordProtection;
	private String mobile;
	private String nickName;
	private String photoUrl;
	private int recommend;
	private String password;

	public String getAccount() { return account; }
	public void setAccount(String account) { this.account = account; }
	public String getName() { return name; }
	public long getUserId() { return userId; }
	public void setUserId(long userId) { this.userId = userId; }
	public String getCc() { return cc; }
	public void setCc(String cc) { this.cc = cc; }
	public boolean isHasPasswordProtection() { return hasPasswordProtection; }
	public void setHasPasswordProtection(boolean b) { this.hasPasswordProtection = b; }
	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }
	public String getNickName() { return nickName; }
	public String getPhotoUrl() { return photoUrl; }
	public int getRecommend() { return recommend; }
	public void setRecommend(int recommend) { this.recommend = recommend; }
	/** 本地保存的密码：补 0 到 15 位的密码后接 cc */
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
}
