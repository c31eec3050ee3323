package cn.selrilor.applib.constants;

/**
 * 运行参数
 */
public class HUCNConfig {
	/** 消息查询的间隔（秒），ServerLogin 时按配置设置，最少 60 */
	public static int HEARTRATE = 60;
}
