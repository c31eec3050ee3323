/*
 * Exception whose message HUCNDataCenter shows to the player when a task fails.
 */
package cn.selrilor.applib.exception;

/**
 * 服务器返回的错误，message 为服务器给出的提示
 */
public class EdgException extends Exception {
	private static final long serialVersionUID = 1L;

	public EdgException(String message) {
		super(message);
	}
}
