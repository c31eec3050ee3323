/*
 * Keeps one row per download url in its own SQLite file, with the name, icon and save path. Each
 * method opens the database, runs one statement and closes the helper again.
 */
package cn.selrilor.applib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载的应用：地址、名称、图标和保存位置
 */
public class AppDatabase extends SQLiteOpenHelper {

	public AppDatabase(Context context) {
		super(context, "hucn_app.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE app (url TEXT PRIMARY KEY, name TEXT, icon TEXT, path TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void save(String url, String name, String icon, String path) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("name", name);
		values.put("icon", icon);
		values.put("path", path);
		// replace overwrites the row of a url saved before, since url is the primary key.
		getWritableDatabase().replace("app", null, values);
		close();
	}

	/** 保存位置，没有记录时为 null */
	public String getInfoByUrl(String url) {
		Cursor c = getReadableDatabase().rawQuery("SELECT path FROM app WHERE url = ?", new String[] { url });
		// Only the first row is read; url is unique, so there is at most one.
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		close();
		return path;
	}

	public void delete(String url) {
		getWritableDatabase().delete("app", "url = ?", new String[] { url });
		close();
	}
}
