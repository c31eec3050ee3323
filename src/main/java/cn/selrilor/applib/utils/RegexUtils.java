/*
 * Whole-string checks: an empty string fails both because "+" needs at least one character.
 */
package cn.selrilor.applib.utils;

public class RegexUtils {

	/** 字母、数字、下划线 */
	public static boolean isAccount(String s) {
		return s.matches("[A-Za-z0-9_]+");
	}

	public static boolean isNumeric(String s) {
		return s.matches("[0-9]+");
	}
}
