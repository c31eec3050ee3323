/*
 * Stores accounts that have logged in, one row per account, and lists them in row order. saveInfo
 * writes the account with the padded password text and the recommend flag, getUserInfos returns
 * every row as a User, and delete removes one account.
 */
package cn.selrilor.applib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.selrilor.applib.model.LoginResponse;
import cn.selrilor.applib.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录过的帐号，最近保存的在最后
 */
public class UserInfoDatabase extends SQLiteOpenHelper {

	public UserInfoDatabase(Context context) {
		super(context, "hucn_user.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE user (account TEXT PRIMARY KEY, password TEXT, recommend INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public List<User> getUserInfos() {
		List<User> list = new ArrayList<User>();
		// ORDER BY rowid gives insertion order; since REPLACE deletes the old row and inserts a
		// new one, saving an account again moves it to the end.
		Cursor c = getReadableDatabase().rawQuery("SELECT account, password, recommend FROM user ORDER BY rowid", null);
		while (c.moveToNext()) {
			User user = new User();
			user.setAccount(c.getString(0));
			user.setPassword(c.getString(1));
			user.setRecommend(c.getInt(2));
			list.add(user);
		}
		c.close();
		close();
		return list;
	}

	/**
	 * 保存帐号；密码存为补 0 到 15 位的密码后接 cc，recommend 为 1 时记住密码、可自动登录
	 */
	public void saveInfo(Context context, LoginResponse response, String account, String pwd, int recommend) {
		StringBuilder password = new StringBuilder(pwd);
		// For example, pwd "abc" becomes twelve zeros followed by "abc", 15 characters; a pwd of
		// 15 or more characters is left as it is.
		while (password.length() < 15) {
			password.insert(0, '0');
		}
		if (response != null && response.getCc() != null) {
			password.append(response.getCc());
		}
		ContentValues values = new ContentValues();
		values.put("account", account);
		values.put("password", password.toString());
		values.put("recommend", recommend);
		getWritableDatabase().replace("user", null, values);
		close();
	}

	public void delete(String account) {
		getWritableDatabase().delete("user", "account = ?", new String[] { account });
		close();
	}
}
