/*
 * Adds a forum topic id or download details to the inherited LoginAdv; getSize just returns the
 * inherited image size.
 */
package cn.selrilor.sdk.domain;

import cn.selrilor.sdk.model.LoginAdv;

/**
 * 登录界面广告：图片与大小沿用 LoginAdv，另有论坛帖子或下载信息
 */
public class SDK_LoginAdv extends LoginAdv {
	private Integer topicId;
	private SDK_DownInfo downInfo;

	public long getSize() { return getImageSize(); }
	public Integer getTopicId() { return topicId; }
	public SDK_DownInfo getDownInfo() { return downInfo; }
}
