/*
 * Base address that PageManager puts in front of each page path.
 */
package cn.selrilor.applib.constants;

/**
 * 服务器地址，以 "/" 结尾，接口路径直接拼在后面
 */
public class URLs {
	public static String SERVER = "http://server.example/";
}
