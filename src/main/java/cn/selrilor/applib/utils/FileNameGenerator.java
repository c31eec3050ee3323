/*
 * Hashes a key's UTF-8 bytes with MD5 into 32 lowercase hex characters, so equal keys always give
 * equal names.
 */
package cn.selrilor.applib.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 由 key（如图片地址）得到固定的文件名：key 的 MD5
 */
public class FileNameGenerator {

	public String generate(String key) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"))) {
				// Masking with 0xff stops negative bytes from sign-extending, so -1 prints as
				// "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
