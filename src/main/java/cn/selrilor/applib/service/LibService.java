/*
 * Calls the platform's common endpoints through the shared client, building each address from
 * URLs.SERVER at call time, so a server chosen by initServerUrl takes effect.
 */
package cn.selrilor.applib.service;

import com.google.gson.Gson;

import cn.selrilor.applib.constants.URLs;
import cn.selrilor.applib.exception.EdgException;
import cn.selrilor.applib.https.AjaxParams;
import cn.selrilor.applib.json.JsonUtil;

import java.io.IOException;
import java.util.Map;

/**
 * 平台的公共接口
 */
public class LibService extends BaseService {

	/**
	 * 检查帐号是否可用：返回 JSON，name 与所查的不同时帐号已存在，name 是推荐的帐号
	 */
	public String verifyUserName(String name) throws EdgException, IOException {
		AjaxParams params = new AjaxParams();
		params.put("name", name);
		return client.postEncodedEntry(URLs.SERVER + "user/check", params, false);
	}

	/** 本设备登录过的帐号 */
	public String[] getAccountsOfImei() throws EdgException, IOException {
		// Gson turns a JSON array of strings into String[]; an empty reply body gives null rather
		// than an empty array.
		return new Gson().fromJson(client.postEncodedEntry(URLs.SERVER + "user/device", null, false),
				String[].class);
	}

	/** 未读消息数 */
	public int getMessageCount() throws EdgException, IOException {
		Map<String, Object> map = JsonUtil.read2Maps(client.postEncodedEntry(URLs.SERVER + "message/count", null,
				false));
		// Falls back to 0 when the reply is not an object or count is missing or not a number.
		// Gson gives numbers as Double, so {"count":3} reads as 3.0 and intValue makes it 3.
		return map != null && map.get("count") instanceof Number ? ((Number) map.get("count")).intValue() : 0;
	}
}
