/*
 * Device and channel fields are set once by the constructor and never change afterwards.
 */
package cn.selrilor.applib.model;

/**
 * 设备与渠道信息，初始化时发给服务器，会话号也由它得出
 */
public class MobileInfo {
	private String sdkVersion;
	private int apkVersionCode;
	private String appId;
	private String channelId;
	private String channelName;
	private String deviceId;
	/**
	 * Passed through unchanged from the type argument of MobileInfoHelper.getMobileInfo.
	 */
	private byte type;

	/**
	 * Fields without getters, such as appId and deviceId, can still be read by
	 * ReflexHelper.getFieldsInfo, which reads every non-static field.
	 */
	public MobileInfo(String sdkVersion, int apkVersionCode, String appId, String channelId, String channelName,
			String deviceId, byte type) {
		this.sdkVersion = sdkVersion;
		this.apkVersionCode = apkVersionCode;
		this.appId = appId;
		this.channelId = channelId;
		this.channelName = channelName;
		this.deviceId = deviceId;
		this.type = type;
	}

	public String getSDKVersion() { return sdkVersion; }
	public int getApkVersionCode() { return apkVersionCode; }
	public String getChannelId() { return channelId; }
	public String getChannelName() { return channelName; }
}
