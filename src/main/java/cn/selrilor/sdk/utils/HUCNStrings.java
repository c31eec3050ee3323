/*
 * Groups user-facing Chinese text as static constants: CommonStr holds button labels, network and
 * initialization errors, login and registration messages and verification-code text. Recharge
 * holds prompts for checking and installing a payment service component.
 */
package cn.selrilor.sdk.utils;

/**
 * 字符串收集类
 */
public class HUCNStrings {
	/**
	 * 通用字符串收集
	 */
	public static class CommonStr {
		public static final String $取消$ = "取消";
		public static final String $确定$ = "确定";
		public static final String $返回$ = "返回";
		public static final String $关闭$ = "关闭";
		public static final String TIMEOUT = "网络连接超时";
		public static final String NORESPONSE = "远程服务器没有响应";
		public static final String INITFAIL = "初始化失败";
		public static final String RETRY = "重试";
		public static final String LOGINSUCCESS = "登录成功";
		public static final String WELLCOME = "欢迎您回来！";
		public static final String GAMELOGINSUCCESS = "游戏登录成功";
		public static final String REGSUCCESS = "注册成功";
		public static final String GETCODE="获取验证码";
		/**
		 * Begins with the word for seconds, so it reads as a suffix after a number.
		 */
		public static final String CODETIMEOUT="秒重新获取";
	}
	
	/**
	 * 充值字符串
	 */
	public static class Recharge {
		public static final String $支付宝控件安装后请重新充_C13$ = "支付宝控件安装后请重新充值";
		public static final String $正在检测安全支付服务版本$ = "正在检测安全支付服务版本";
		public static final String $安装提示$ = "安装提示";
		/**
		 * Contains embedded newlines, so the text breaks into separate paragraphs.
		 */
		public static final String $为保证您的交易安全需要您_C46$ = "为保证您的交易安全，需要您安装支付宝安全支付服务，才能进行付款。\n\n点击确定，立即安装。";
		public static final String $支付宝控件的安装文件不存在$ = "支付宝控件的安装文件不存在...";
	}
}
