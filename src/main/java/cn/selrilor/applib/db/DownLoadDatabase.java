/*
 * Records the byte size of each finished download, keyed by url, in one process-wide helper.
 * getInstance builds a new helper when asked with a different application context. The methods are
 * synchronized so calls from several threads take turns on the one helper, and the database stays
 * open between calls.
 */
package cn.selrilor.applib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载完成的文件及其大小
 */
public class DownLoadDatabase extends SQLiteOpenHelper {

	private static DownLoadDatabase instance;
	private final Context context;

	private DownLoadDatabase(Context context) {
		super(context, "hucn_download.db", null, 1);
		this.context = context;
	}

	public static synchronized DownLoadDatabase getInstance(Context context) {
		// The stored context is already the application context, so comparing it with the caller's
		// application context tells whether the process's application has changed.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new DownLoadDatabase(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE download (url TEXT PRIMARY KEY, total INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized void save(String url, long total) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("total", total);
		getWritableDatabase().replace("download", null, values);
	}

	/** 文件大小，没有记录时为 -1 */
	public synchronized long getTotal(String url) {
		Cursor c = getReadableDatabase().rawQuery("SELECT total FROM download WHERE url = ?", new String[] { url });
		long total = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		return total;
	}

	public synchronized void delete(String url) {
		getWritableDatabase().delete("download", "url = ?", new String[] { url });
	}
}
