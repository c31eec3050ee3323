/*
 * Builds a string of length characters, each picked at random from base with repeats allowed; a
 * length of 0 or less gives an empty string.
 */
package cn.selrilor.applib.utils;

import java.util.Random;

public class PublicValidate {

	private static final Random random = new Random();

	/** 从 base 中随机取 length 个字符 */
	public static String getRandomString(String base, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(base.charAt(random.nextInt(base.length())));
		}
		return sb.toString();
	}
}
