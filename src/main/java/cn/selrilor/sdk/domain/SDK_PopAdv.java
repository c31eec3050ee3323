/*
 * A read-only description of one pop-up ad. The type code decides what the ad does, and the other
 * fields carry its image, text, close rules and target. imageUrl is the only field that can be
 * replaced after the object is created.
 */
package cn.selrilor.sdk.domain;

/**
 * 弹出广告。type：1 下载，2 论坛帖子或应用，3 预付费，4 打开应用
 */
public class SDK_PopAdv {
	private int type;
	private String imageUrl;
	private long size;
	private boolean allowClose;
	private String content;
	private SDK_DownInfo downInfo;
	/**
	 * The topic id is an Integer, so it is null when the ad has no topic rather than zero.
	 */
	private Integer topicId;
	private int autoClose;
	private int padding;
	private String submitName;
	private String title;

	public int getType() { return type; }
	public String getImageUrl() { return imageUrl; }
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
	public long getSize() { return size; }
	public boolean isAllowClose() { return allowClose; }
	public String getContent() { return content; }
	public SDK_DownInfo getDownInfo() { return downInfo; }
	public Integer getTopicId() { return topicId; }
	public int getAutoClose() { return autoClose; }
	public int getPadding() { return padding; }
	public String getSubmitName() { return submitName; }
	public String getTitle() { return title; }
}
