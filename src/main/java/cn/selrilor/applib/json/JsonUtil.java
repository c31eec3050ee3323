/*
 * Parses a JSON object string into a Map with Gson, turning any parse failure into null so callers
 * need only a null check.
 */
package cn.selrilor.applib.json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class JsonUtil {

	/**
	 * 解析 JSON 对象，格式错误时返回 null
	 */
	public static Map<String, Object> read2Maps(String json) {
		try {
			return new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {
			}.getType());
		} catch (RuntimeException e) {
			return null;
		}
	}
}
