/*
 * Resolves a "hucn" folder under app-specific external storage, falling back to internal files
 * when external storage is unavailable, and offers file checks and size formatting. Each
 * getInstance call builds a new object.
 */
package cn.selrilor.applib.utils;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * 缓存与下载文件的目录
 */
public class FileHelper {

	private final File dir;

	private FileHelper(Context context) {
		File base = context.getExternalFilesDir(null);
		dir = new File(base != null ? base : context.getFilesDir(), "hucn");
	}

	public static FileHelper getInstance(Context context) {
		return new FileHelper(context);
	}

	public String getSaveDirectory() {
		// Called on every request so a removed folder is created again before a path is returned.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public String getImagePath(String fileName) {
		return getSaveDirectory() + File.separator + fileName;
	}

	public boolean deleteFile(File file) {
		return file.delete();
	}

	/** 文件存在，且 size 大于 0 时大小相同 */
	public static boolean isExists(File file, long size) {
		return file.isFile() && (size <= 0 || file.length() == size);
	}

	public static String getFileNameFromUrl(String url) {
		String name = url.replaceAll("[?#].*$", "");
		return name.substring(name.lastIndexOf('/') + 1);
	}

	public static String getAutoFileOrFilesSize(String path) {
		return formatSize(new File(path).length());
	}

	/** 如 512B、1.5KB、2.00MB */
	public static String formatSize(long size) {
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			// 1536 bytes gives "1.5KB"; Locale.US keeps the decimal point a dot in every locale.
			return String.format(Locale.US, "%.1fKB", size / 1024.0);
		}
		return String.format(Locale.US, "%.2fMB", size / 1024.0 / 1024.0);
	}
}
