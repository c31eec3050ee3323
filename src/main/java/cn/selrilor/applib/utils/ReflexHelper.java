/*
 * Flattens an object's own non-static fields into name=value pairs joined by "&", such as
 * "a=1&b=null". Inherited fields are left out, and the order follows getDeclaredFields.
 */
package cn.selrilor.applib.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ReflexHelper {

	/** 对象自身的字段（不含静态字段） */
	public static FieldsInfo getFieldsInfo(Object obj) {
		StringBuilder sb = new StringBuilder();
		for (Field f : obj.getClass().getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			f.setAccessible(true);
			try {
				// Values are appended as given without URL encoding, and a null value prints as
				// "null".
				sb.append(sb.length() > 0 ? "&" : "").append(f.getName()).append('=').append(f.get(obj));
			} catch (IllegalAccessException e) {
				L.i(e.toString());
			}
		}
		return new FieldsInfo(sb.toString());
	}

	public static class FieldsInfo {
		private final String paramString;

		FieldsInfo(String paramString) {
			this.paramString = paramString;
		}

		/** name=value&name=value... */
		public String getParamString() {
			return paramString;
		}
	}
}
