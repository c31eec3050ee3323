/*
 * A read-only holder, with no setters, for what is needed to download an advertised app and to
 * identify it by package name and version code.
 */
package cn.selrilor.sdk.domain;

/**
 * 广告中的应用下载信息
 */
public class SDK_DownInfo {
	private String url;
	private String name;
	private String iconUrl;
	private String packageName;
	private int versionCode;

	public String getUrl() { return url; }
	public String getName() { return name; }
	public String getIconUrl() { return iconUrl; }
	public String getPackageName() { return packageName; }
	public int getVersionCode() { return versionCode; }
}
