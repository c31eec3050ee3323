/*
 * Read-only holder for the game configuration parsed from the init response; there are no setters,
 * and the nested StartLogo carries the launch image's address and byte size.
 */
package cn.selrilor.applib.model;

import cn.selrilor.sdk.domain.SDK_LoginAdv;
import cn.selrilor.sdk.domain.SDK_PopAdv;

import java.util.List;

/**
 * sdk/init 返回的游戏配置
 */
public class AppConfig {
	private long gameId;
	private int forumId;
	private int payType;
	private String serviceQQ;
	private String qqGroup;
	private int pushFrequency;
	private String bbsHost;
	private boolean admin;
	private boolean hideIcon;
	/**
	 * Null when the response omits the list, because Gson leaves absent fields at their defaults.
	 */
	private List<SDK_PopAdv> popAdvList;
	private SDK_LoginAdv loginAdv;
	/**
	 * May be null for the same reason, so callers must check it before reading url or size.
	 */
	private StartLogo startLogo;

	public long getGameId() { return gameId; }
	public int getForumId() { return forumId; }
	public int getPayType() { return payType; }
	public String getServiceQQ() { return serviceQQ; }
	public String getQqGroup() { return qqGroup; }
	public int getPushFrequency() { return pushFrequency; }
	public String getBbsHost() { return bbsHost; }
	public boolean isAdmin() { return admin; }
	public boolean isHideIcon() { return hideIcon; }
	public List<SDK_PopAdv> getPopAdvList() { return popAdvList; }
	public SDK_LoginAdv getLoginAdv() { return loginAdv; }
	public StartLogo getStartLogo() { return startLogo; }

	/** 启动 LOGO 图片 */
	public static class StartLogo {
		private String url;
		private long size;

		public String getUrl() { return url; }
		public long getSize() { return size; }
	}
}
