/*
 * Write-only request body for register and login: name, password and cc are set here and have no
 * getters.
 */
package cn.selrilor.applib.model;

/**
 * 注册、登录的请求内容
 */
public class AuthForm {
	private String name;
	private String password;
	private String cc;

	public void setName(String name) { this.name = name; }
	public void setPassword(String password) { this.password = password; }
	public void setCc(String cc) { this.cc = cc; }
}
