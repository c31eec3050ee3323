/*
 * As a LinkedHashMap, it sends fields in the order they were put.
 */
package cn.selrilor.applib.https;

import java.util.LinkedHashMap;

/**
 * 表单参数，作为 post 的请求体时按表单发送
 */
public class AjaxParams extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = 1L;
}
